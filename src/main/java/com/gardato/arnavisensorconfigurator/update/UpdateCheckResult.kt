/*
 * Represents the outcome of one update check as one of three cases: up to date, a newer build with
 * its install options, or a failure.
 */
package com.gardato.arnavisensorconfigurator.update

sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult
    data class Available(
        val versionCode: Long,
        val versionName: String,
        val mandatory: Boolean,
        val allowedModes: Set<UpdateMode>,
        val releaseNotes: Map<String, String> = emptyMap()
    ) : UpdateCheckResult
    data class Error(val cause: Throwable) : UpdateCheckResult
}
