/*
 * Two identical composable lambdas that render the perpendicular rotation settings view with
 * default arguments, kept as object fields so each is built once.
 */
@file:Suppress("ktlint:standard:property-naming")

package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationPerpendicular

import androidx.compose.runtime.Composable

object ComposableSingletonsBasSensorSettingsManualRotationPerpendicularViewKt {
    internal val preview1 = @Composable {
        BasSensorSettingsManualRotationPerpendicularView()
    }

    internal val preview2 = @Composable {
        BasSensorSettingsManualRotationPerpendicularView()
    }
}
