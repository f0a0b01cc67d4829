package com.gardato.arnavisensorconfigurator.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.io.IOException

/**
 * Installs a verified update APK through a [PackageInstaller] session.
 *
 * The outcome of a committed session is delivered asynchronously to [InstallResultReceiver] via
 * the [ACTION_INSTALL_RESULT] broadcast; this class fires the session and returns. The receiver
 * publishes into [InstallEvents].
 */
object ApkInstaller {

    const val ACTION_INSTALL_RESULT =
        "com.gardato.arnavisensorconfigurator.update.INSTALL_RESULT"

    @Throws(IOException::class)
    fun install(context: Context, apkFile: File) {
        val pm = context.packageManager
        val installer = pm.packageInstaller

        // Declares this app's own package as the one being installed, so the session is tied to an
        // update of this app.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(context.packageName) }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apkFile.length()).use { out ->
                apkFile.inputStream().use { input -> input.copyTo(out) }
                // Flushes the written APK bytes to storage before the session is committed.
                session.fsync(out)
            }

            val callback = Intent(context, InstallResultReceiver::class.java).apply {
                action = ACTION_INSTALL_RESULT
            }
            // Using sessionId as the request code keeps each session's PendingIntent separate.
            // FLAG_MUTABLE is needed because the installer adds the status extras to the intent.
            val pending = PendingIntent.getBroadcast(
                context,
                sessionId,
                callback,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )

            // Returns at once. The result arrives later at InstallResultReceiver, and the session
            // is closed when use ends.
            session.commit(pending.intentSender)
        }
    }
}
