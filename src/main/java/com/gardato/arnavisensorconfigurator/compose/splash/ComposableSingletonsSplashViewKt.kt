/*
 * Holds one composable lambda, preview, which renders SplashView with no arguments.
 */
package com.gardato.arnavisensorconfigurator.compose.splash

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSplashViewKt {
    /**
     * Defined in SplashView.kt
     */
    val preview: @Composable () -> Unit = {
        SplashView()
    }
}
