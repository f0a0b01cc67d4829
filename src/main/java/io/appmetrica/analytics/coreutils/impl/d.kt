/*
 * Looks up the installer package name recorded for packageName and returns it as a nullable
 * String, using the R-specific helper on API 30 and later and the older PackageManager call below
 * that.
 */
package io.appmetrica.analytics.coreutils.impl

import android.content.Context
import android.os.Build
import io.appmetrica.analytics.coreutils.internal.AndroidUtils
import io.appmetrica.analytics.coreutils.internal.services.SafePackageManagerHelperForR

class d(val context: Context, val packageName: String) : Function0<String?> {

    override operator fun invoke(): String? {
        val packageManager = context.packageManager
        return if (AndroidUtils.isApiAchieved(Build.VERSION_CODES.R)) {
            SafePackageManagerHelperForR.extractPackageInstaller(packageManager, packageName)
        } else {
            // getInstallerPackageName is deprecated from API 30, so the warning is suppressed only
            // in this pre-R branch.
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(packageName)
        }
    }
}
