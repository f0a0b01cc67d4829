package com.gardato.arnavisensorconfigurator.update

/**
 * A single immutable UI-state value feeding the update surfaces (pre-flight
 * dialog, banner, progress dialog/bar, force-update blocker, error message).
 */
data class UpdateUiState(
    /** A check is in flight (initial presence check). */
    val checking: Boolean = false,
    /**
     * An update is pending, with its mandatory context. Non-null drives the
     * banner + force-update blocker; with [dialogVisible], the pre-flight
     * consent dialog.
     */
    val available: UpdateCheckResult.Available? = null,
    /** The pre-flight consent dialog is showing. */
    val dialogVisible: Boolean = false,
    /**
     * A download is active (latest progress); also the single-flight signal.
     * `null` between updates.
     */
    val progress: UpdateProgress? = null,
    /** A non-fatal message to show. */
    val message: String? = null,
) {
    /** A pull is currently in flight. */
    val updating: Boolean get() = progress != null

    /** Force-update: the available release is mandatory. */
    val forceUpdateRequired: Boolean get() = available?.mandatory == true
}
