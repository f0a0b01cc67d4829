/*
 * Holds two composable lambdas that each render the parallel rotation settings view with its
 * default arguments; as object fields, each lambda is created once and then reused.
 */
@file:Suppress("ktlint:standard:property-naming")

package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationParallel

import androidx.compose.runtime.Composable

object ComposableSingletonsBasSensorSettingsManualRotationParallelViewKt {
    internal val preview1 = @Composable {
        BasSensorSettingsManualRotationParallelView()
    }

    internal val preview2 = @Composable {
        BasSensorSettingsManualRotationParallelView()
    }
}
