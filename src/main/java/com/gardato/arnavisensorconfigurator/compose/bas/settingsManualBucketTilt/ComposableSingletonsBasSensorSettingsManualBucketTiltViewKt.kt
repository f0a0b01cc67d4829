package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucketTilt

import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared. Both render the same tilt view.
 */
internal object ComposableSingletonsBasSensorSettingsManualBucketTiltViewKt {
  internal val lambda_436054365: @Composable () -> Unit = {
    BasSensorSettingsManualBucketTiltView()
  }
  internal val lambda1461799498: @Composable () -> Unit = {
    BasSensorSettingsManualBucketTiltView()
  }
}
