package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucket

import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared. Both render the same view.
 */
internal object ComposableSingletonsBasSensorSettingsManualBucketViewKt {
  internal val lambda1434224426: @Composable () -> Unit = {
    BasSensorSettingsManualBucketView()
  }
  internal val lambda_1663566717: @Composable () -> Unit = {
    BasSensorSettingsManualBucketView()
  }
}
