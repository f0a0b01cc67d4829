/*
 * Holds stored composable lambdas that call BasSensorSettingsManualBucketView with no arguments.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucket

import androidx.compose.runtime.Composable

internal object ComposableSingletonsBasSensorSettingsManualBucketViewKt {
  internal val preview1: @Composable () -> Unit = {
    BasSensorSettingsManualBucketView()
  }
  /**
   * Body matches preview1, so either lambda draws the same view.
   */
  internal val preview2: @Composable () -> Unit = {
    BasSensorSettingsManualBucketView()
  }
}
