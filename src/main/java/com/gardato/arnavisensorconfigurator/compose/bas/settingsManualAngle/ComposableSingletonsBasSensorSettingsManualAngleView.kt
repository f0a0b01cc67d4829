package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualAngle

import androidx.compose.runtime.Composable

/** Composable lambdas rendering the angle settings view with default arguments. */
object ComposableSingletonsBasSensorSettingsManualAngleView {
    internal val angleViewLambda: @Composable () -> Unit = @Composable {
        BasSensorSettingsManualAngleView()
    }

    /**
     * Same as angleViewLambda; both use only default arguments.
     */
    internal val angleViewSecondLambda: @Composable () -> Unit = @Composable {
        BasSensorSettingsManualAngleView()
    }
}
