package com.gardato.arnavisensorconfigurator.update

import android.app.Activity
import kotlinx.coroutines.flow.Flow

/**
 * Contract between the update controller and the active update channel.
 */
interface UpdateProvider {

    /** Checks whether an update is available. */
    suspend fun checkForUpdate(): UpdateCheckResult

    /** Launches the update flow; progress is streamed on [events]. */
    fun startUpdate(activity: Activity, mode: UpdateMode)

    /** Stream of progress/outcome events. */
    val events: Flow<UpdateEvent>

    /**
     * Forwards a host-`Activity` [Activity.onActivityResult] to the provider.
     * Returning `true` means the result was consumed by this provider.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean = false

    /** Completes an update whose staged state is ready; a no-op by default. */
    fun completeUpdate() = Unit

    /** Releases resources held by the provider. */
    fun release()
}
