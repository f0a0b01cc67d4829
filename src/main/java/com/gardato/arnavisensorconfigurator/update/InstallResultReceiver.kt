/*
 * Turns the status extra of the install-result broadcast into one InstallEvents event per
 * callback. When user approval is pending, it also launches the system confirmation activity
 * carried in the intent. Events are emitted only to current collectors, so a UI that is not
 * collecting at that moment misses them.
 */
package com.gardato.arnavisensorconfigurator.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Receives [PackageInstaller] commit callbacks and routes them to [InstallEvents].
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored without emitting anything.
        if (intent.action != ApkInstaller.ACTION_INSTALL_RESULT) return

        // A missing status defaults to STATUS_FAILURE, which lands in the generic failure branch
        // below.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Start the system confirmation dialog so the user can approve; without it the
                // session cannot complete.
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // A receiver's context is not an activity, so NEW_TASK is required for
                    // startActivity to succeed.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirm)
                    InstallEvents.emit(InstallEvents.Event.AwaitingUserAction)
                } else {
                    InstallEvents.emit(
                        InstallEvents.Event.Failed("Система не передала диалог подтверждения"),
                    )
                }
            }

            PackageInstaller.STATUS_SUCCESS ->
                InstallEvents.emit(InstallEvents.Event.Success)

            PackageInstaller.STATUS_FAILURE_ABORTED ->
                InstallEvents.emit(InstallEvents.Event.Aborted)

            else -> {
                // Without a system message, the fallback text includes the numeric status, e.g.
                // code 4 for an invalid package.
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Ошибка установки (код $status)"
                Log.w(TAG, "Install failed: status=$status message=$message")
                InstallEvents.emit(InstallEvents.Event.Failed(message))
            }
        }
    }

    companion object {
        private const val TAG = "InstallResultReceiver"
    }
}
