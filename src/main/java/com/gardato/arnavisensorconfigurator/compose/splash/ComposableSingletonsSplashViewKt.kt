package com.gardato.arnavisensorconfigurator.compose.splash

import androidx.compose.runtime.Composable

/**
 * Holds one shared lambda that renders SplashView with no arguments.
 */
internal object `ComposableSingletons$SplashViewKt` {
    /**
     * Defined in SplashView.kt
     */
    val `lambda$-965876822`: @Composable () -> Unit = {
        SplashView()
    }
}
