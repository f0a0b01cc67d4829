/*
 * Checks a downloaded update APK against an UpdateManifest before it is installed, returning the
 * first failure found or Ok. The checks run in a fixed order: the file's SHA-256 against the
 * manifest hash, then the APK's signer digests against the installed app's, then those digests
 * against the manifest's trusted list, then the package name, and finally the version code.
 * Fingerprints are compared as lowercase hex with colons and spaces removed, so manifest values
 * written in either style match.
 */
package com.gardato.arnavisensorconfigurator.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object ApkVerifier {

    @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class)
    fun verify(
        context: Context,
        apkFile: File,
        manifest: UpdateManifest,
    ): VerificationResult {
        val fileHash = sha256OfFile(apkFile)
        // fileHash is already lowercase hex from toHexString, so only the manifest side needs
        // normalizing; a manifest value "AB:CD…" therefore matches "abcd…".
        if (fileHash != normalizeFingerprint(manifest.sha256)) {
            return VerificationResult.Failure("Контрольная сумма файла не совпадает (файл повреждён или подменён)")
        }

        val apkCerts = apkSigningCertsSha256(context, apkFile.absolutePath)
            ?: return VerificationResult.Failure("Не удалось прочитать подпись скачанного APK")
        val installedCerts = installedSelfCertsSha256(context)
            ?: return VerificationResult.Failure("Не удалось прочитать подпись установленного приложения")

        // Set equality: the APK must carry exactly the installed app's signer digests, so a
        // partial overlap still fails.
        if (apkCerts != installedCerts) {
            return VerificationResult.Failure("Подпись APK не совпадает с подписью приложения")
        }

        val expected = manifest.signingCertSha256.map(::normalizeFingerprint).toSet()
        // An empty trusted list rejects every APK rather than allowing any signer; each APK digest
        // must be listed, while extra list entries are allowed.
        if (expected.isEmpty() || !expected.containsAll(apkCerts)) {
            return VerificationResult.Failure("Подпись APK отсутствует в списке доверенных")
        }

        val archiveInfo = archivePackageInfo(context, apkFile.absolutePath)
            ?: return VerificationResult.Failure("Не удалось прочитать данные APK")

        if (archiveInfo.packageName != context.packageName) {
            return VerificationResult.Failure("APK принадлежит другому приложению")
        }

        // The comparison is strict, so an APK with the same versionCode as the running build is
        // rejected along with older ones.
        val currentVersion = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        if (archiveInfo.longVersionCode <= currentVersion) {
            return VerificationResult.Failure("Версия APK не новее установленной")
        }

        return VerificationResult.Ok
    }

    /**
     * Example: " AB:cd EF " becomes "abcdef"; other separators, such as dashes, are kept and would
     * make a comparison fail.
     */
    fun normalizeFingerprint(fingerprint: String): String =
        fingerprint.trim()
            .replace(":", "")
            .replace(" ", "")
            .lowercase()

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256OfFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // The file is read in DEFAULT_BUFFER_SIZE chunks so it is never held in memory whole;
            // read returns -1 only at end of stream.
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHexString()
    }

    /**
     * SHA-256 hex fingerprints of every signing certificate on the APK.
     * Requires GET_SIGNING_CERTIFICATES to read [android.content.pm.SigningInfo.apkContentsSigners].
     */
    @Throws(NoSuchAlgorithmException::class)
    fun apkSigningCertsSha256(context: Context, apkPath: String): Set<String>? {
        val info = context.packageManager.getPackageArchiveInfo(
            apkPath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: return null
        return signerDigests(info)
    }

    @Throws(PackageManager.NameNotFoundException::class, NoSuchAlgorithmException::class)
    fun installedSelfCertsSha256(context: Context): Set<String>? {
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        return signerDigests(info)
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun signerDigests(info: PackageInfo): Set<String>? {
        val signingInfo = info.signingInfo ?: return null
        // Missing signing info or an empty signer list yields null, which verify turns into a
        // Failure.
        val signers = signingInfo.apkContentsSigners ?: return null
        if (signers.isEmpty()) {
            return null
        }

        // One MessageDigest is shared across signers; digest(bytes) resets it after each call, so
        // each certificate is hashed independently.
        val digest = MessageDigest.getInstance("SHA-256")
        return signers.map { it.toByteArray() }
            .map { bytes -> digest.digest(bytes).toHexString() }
            .toSet()
    }

    @Suppress("DEPRECATION")
    private fun archivePackageInfo(context: Context, apkPath: String): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(apkPath, 0)

    /**
     * "%02x" pads each byte to two lowercase hex digits and treats it as unsigned, e.g. 0x0A gives
     * "0a" and -1 gives "ff".
     */
    private fun ByteArray.toHexString(): String =
        joinToString(separator = "") { "%02x".format(it) }
}
