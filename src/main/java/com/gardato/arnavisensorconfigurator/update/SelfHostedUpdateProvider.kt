package com.gardato.arnavisensorconfigurator.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log
import com.gardato.arnavisensorconfigurator.BuildConfig
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Self-hosted update provider for the beta channel.
 *
 * Fetches the update manifest for this package, verifies the downloaded APK, then hands it to the
 * system installer.
 *
 * Long-running work (download, verification) is launched on an internal scope and
 * never blocks [checkForUpdate] or UI callers. One download at a time — a second
 * [startUpdate] while one is running is ignored.
 *
 * Events are emitted from a background thread.
 */
class SelfHostedUpdateProvider(private val context: Context) : UpdateProvider {

    /**
     * SupervisorJob keeps a failed update job from cancelling the InstallEvents relay launched in
     * init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The buffer lets tryEmit from non-suspending callers, including download progress, return at
     * once; when it is full, tryEmit drops the event instead of waiting.
     */
    private val _events = MutableSharedFlow<UpdateEvent>(extraBufferCapacity = 64)
    override val events: Flow<UpdateEvent> = _events.asSharedFlow()

    private var manifest: UpdateManifest? = null
    private var updateJob: Job? = null

    init {
        // The installer reports its outcome later, through InstallEvents; relay it to the
        // update events.
        scope.launch {
            InstallEvents.events.collect { event ->
                when (event) {
                    InstallEvents.Event.AwaitingUserAction -> _events.emit(UpdateEvent.AwaitingUserAction)
                    // The downloaded APK is obsolete once the install succeeded, so clean it up
                    // right away.
                    InstallEvents.Event.Success -> {
                        cleanupDownloads()
                        _events.emit(UpdateEvent.Installing)
                    }
                    InstallEvents.Event.Aborted -> _events.emit(UpdateEvent.Cancelled)
                    is InstallEvents.Event.Failed ->
                        _events.emit(UpdateEvent.Failed("Установка не удалась: ${event.message}"))
                }
            }
        }
    }

    override suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            // Opportunistic cleanup of previously downloaded APKs on every check.
            cleanupDownloads()

            val fetched =
                UpdateHttp.fetchManifest(context.packageName, BuildConfig.UPDATE_CHANNEL)

            // Refuse a manifest that points at another package.
            if (fetched.packageName != context.packageName) {
                return@withContext UpdateCheckResult.Error(
                    IOException("Manifest packageName mismatch: ${fetched.packageName}"),
                )
            }
            // The channel is compared case-insensitively, so "Beta" is accepted.
            if (!fetched.channel.equals(BuildConfig.UPDATE_CHANNEL, ignoreCase = true)) {
                return@withContext UpdateCheckResult.Error(
                    IOException("Manifest channel '${fetched.channel}' != '${BuildConfig.UPDATE_CHANNEL}'"),
                )
            }

            val installedCode =
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            // An equal versionCode counts as up to date, so only a strictly higher code is
            // offered.
            if (fetched.versionCode <= installedCode) {
                return@withContext UpdateCheckResult.UpToDate
            }

            // Stored only after every check passed; startUpdate reads this and fails until a check
            // has found an update.
            manifest = fetched
            // Example: installed 40, manifest minSupportedVersionCode 42, not mandatory in the
            // manifest, so mandatory is true because 40 < 42.
            UpdateCheckResult.Available(
                versionCode = fetched.versionCode,
                versionName = fetched.versionName,
                mandatory = fetched.mandatory || installedCode < fetched.minSupportedVersionCode,
                allowedModes = setOf(UpdateMode.FLEXIBLE, UpdateMode.IMMEDIATE),
                releaseNotes = fetched.releaseNotes ?: emptyMap(),
            )
        } catch (e: Exception) {
            Log.w(TAG, "checkForUpdate failed", e)
            UpdateCheckResult.Error(e)
        }
    }

    /**
     * Starts the update flow: download APK → verify → system installer.
     * Returns immediately; the flow resolves asynchronously on the internal scope.
     */
    override fun startUpdate(activity: Activity, mode: UpdateMode) {
        val m = manifest
        if (m == null) {
            _events.tryEmit(UpdateEvent.Failed("Нет данных об обновлении, повторите проверку"))
            return
        }

        // Without the install permission the settings screen is opened and the attempt ends; the
        // user must trigger startUpdate again after granting it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
            _events.tryEmit(
                UpdateEvent.Failed(
                    "Разрешите установку обновлений и нажмите «Обновить» ещё раз",
                ),
            )
            return
        }

        // A second call while a download, verification or install handoff is active returns
        // without any event; the permission check above still runs first.
        if (updateJob?.isActive == true) return
        updateJob = scope.launch {
            try {
                val apk = File(downloadsDir(), "update-${m.versionCode}.apk")
                _events.emit(UpdateEvent.DownloadProgress(0))
                UpdateHttp.downloadApk(m.apkUrl, apk) { percent ->
                    _events.tryEmit(UpdateEvent.DownloadProgress(percent))
                }

                _events.emit(UpdateEvent.Verifying)
                when (val result = ApkVerifier.verify(context, apk, m)) {
                    is VerificationResult.Failure -> {
                        // A rejected APK is removed so it stays on disk only until a later
                        // verification passes.
                        apk.delete()
                        _events.emit(UpdateEvent.Failed("Обновление отклонено: ${result.reason}"))
                    }

                    VerificationResult.Ok -> ApkInstaller.install(context, apk)
                }
            } catch (e: Exception) {
                Log.w(TAG, "startUpdate failed", e)
                _events.emit(UpdateEvent.Failed("Не удалось скачать обновление"))
            }
        }
    }

    override fun release() {
        updateJob?.cancel()
        // Cancelling the scope also stops the install event relay, so the provider emits nothing
        // after release.
        scope.cancel()
    }

    private fun downloadsDir(): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates")

    private fun cleanupDownloads() {
        // Keep the APK while a download, verification, or install handoff is still running.
        if (updateJob?.isActive == true) return
        // listFiles returns null when the directory does not exist, which leaves nothing to
        // delete.
        downloadsDir().listFiles()?.forEach { it.delete() }
    }

    private companion object {
        const val TAG = "SelfHostedUpdate"
    }
}
