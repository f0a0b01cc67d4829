package com.gardato.arnavisensorconfigurator.update

import android.app.Activity
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * App-level in-app update state holder. Owns the availability dialog, the
 * FLEXIBLE/IMMEDIATE decision, Activity bridging, and progress.
 *
 * Mandatory → IMMEDIATE; optional → FLEXIBLE.
 */
object UpdateCoordinator {
    private const val TAG = "UpdateCoordinator"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later checks and event
     * collection still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    private var provider: UpdateProvider? = null
    private var eventsJob: Job? = null
    private var startCheckDone = false

    /** One-time wiring; no Activity context stored. */
    fun init(context: Context) {
        if (provider == null) {
            provider = UpdateProviderFactory.create(context.applicationContext)
        }
    }

    /** Automatic check on app start, run once per process, without user messages. */
    fun checkOnAppStart() {
        // The flag is set before checking, so init must come first: a start check made without a
        // provider is not repeated.
        if (startCheckDone) return
        startCheckDone = true
        check(manual = false)
    }

    /** Automatic check, run each time it is called, without user messages. */
    fun checkAutomatically() = check(manual = false)

    /** Manual check, reporting the outcome as a message. */
    fun checkManually() = check(manual = true)

    private fun check(manual: Boolean) {
        // Before init, checks do nothing.
        val p = provider ?: return
        // Skips overlapping checks and checks during an update.
        if (_state.value.checking || _state.value.updating) return
        scope.launch {
            // Clears any earlier message so a stale one is not shown after this check.
            _state.update { it.copy(checking = true, message = null) }
            when (val result = try {
                p.checkForUpdate()
            } catch (e: Exception) {
                UpdateCheckResult.Error(e)
            }) {
                is UpdateCheckResult.Available -> _state.update {
                    // Third flag: the availability dialog is shown only for optional updates.
                    it.copy(false, result, !result.mandatory)
                }
                UpdateCheckResult.UpToDate -> _state.update {
                    it.copy(
                        checking = false,
                        available = null,
                        message = if (manual) "Установлена последняя версия" else null
                    )
                }
                is UpdateCheckResult.Error -> {
                    Log.w(TAG, "Update check failed", result.cause)
                    _state.update {
                        it.copy(
                            checking = false,
                            message = if (manual) "Не удалось проверить обновления" else null
                        )
                    }
                }
            }
        }
    }

    /** Starts the update in the preferred mode, falling back to any allowed one. */
    fun startUpdate(activity: Activity) {
        val p = provider ?: return
        val available = _state.value.available ?: return
        if (_state.value.updating) return
        // Mandatory prefers IMMEDIATE and optional prefers FLEXIBLE. If that mode is not allowed,
        // the first allowed mode is used, and an empty set starts nothing.
        val preferred = if (available.mandatory) UpdateMode.IMMEDIATE else UpdateMode.FLEXIBLE
        val mode = if (preferred in available.allowedModes) {
            preferred
        } else {
            available.allowedModes.firstOrNull() ?: return
        }
        // Cancels the previous collector so each event is handled once even when startUpdate runs
        // again.
        eventsJob?.cancel()
        eventsJob = scope.launch {
            p.events.collect { event -> onEvent(event) }
        }
        // Starting shows until the first event replaces it.
        _state.update { it.copy(progress = UpdateProgress.Starting) }
        p.startUpdate(activity, mode)
    }

    private fun onEvent(event: UpdateEvent) {
        when (event) {
            is UpdateEvent.DownloadProgress ->
                _state.update { it.copy(progress = UpdateProgress.Downloading(event.percent)) }
            UpdateEvent.Verifying ->
                _state.update { it.copy(progress = UpdateProgress.Verifying) }
            UpdateEvent.AwaitingUserAction ->
                _state.update { it.copy(progress = UpdateProgress.AwaitingUserAction) }
            UpdateEvent.ReadyToComplete ->
                _state.update { it.copy(progress = UpdateProgress.ReadyToComplete) }
            UpdateEvent.Installing ->
                _state.update { it.copy(progress = UpdateProgress.Installing) }
            // Cancelling clears progress but keeps available, so the update can be started again.
            UpdateEvent.Cancelled ->
                _state.update { it.copy(progress = null) }
            is UpdateEvent.Failed -> {
                Log.w(TAG, "Update failed: ${event.message}", event.cause)
                _state.update { it.copy(progress = null, message = event.message) }
            }
        }
    }

    fun completeUpdate() {
        provider?.completeUpdate()
    }

    /** Forwards activity results to the provider; true if it handled them. */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean =
        provider?.onActivityResult(requestCode, resultCode) ?: false

    /** Hides the availability dialog; not allowed while an update is forced. */
    fun dismissDialog() {
        if (_state.value.forceUpdateRequired) return
        // Positional copy: keeps checking and available, and sets the dialog flag to false.
        _state.update { it.copy(it.checking, it.available, false) }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun release() {
        eventsJob?.cancel()
        eventsJob = null
        // Later calls become no-ops until init creates a new provider. startCheckDone stays set.
        provider?.release()
        provider = null
    }
}
