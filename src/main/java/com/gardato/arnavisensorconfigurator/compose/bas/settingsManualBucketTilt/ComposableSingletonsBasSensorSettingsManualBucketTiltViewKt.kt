/*
 * Holds stored composable lambdas that call BasSensorSettingsManualBucketTiltView with no
 * arguments.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucketTilt

import androidx.compose.runtime.Composable

internal object ComposableSingletonsBasSensorSettingsManualBucketTiltViewKt {
  internal val preview1: @Composable () -> Unit = {
    BasSensorSettingsManualBucketTiltView()
  }
  /**
   * Body matches preview1, so either lambda draws the same view.
   */
  internal val preview2: @Composable () -> Unit = {
    BasSensorSettingsManualBucketTiltView()
  }
}
