/*
 * Passes install-session outcomes from the result receiver to any collectors through one
 * process-wide flow.
 */
package com.gardato.arnavisensorconfigurator.update

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Async broadcast of install-session events. Emitted by [InstallResultReceiver] when the
 * [android.content.pm.PackageInstaller] callback fires.
 */
object InstallEvents {

    sealed interface Event {
        data object Success : Event
        data object Aborted : Event
        data object AwaitingUserAction : Event
        data class Failed(val message: String) : Event
    }

    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 16)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    fun emit(event: Event) {
        // tryEmit never suspends, and its result is ignored: with no collector the event is lost
        // because replay is zero, and with slow collectors it is dropped once 16 events are
        // buffered.
        _events.tryEmit(event)
    }
}
