/*
 * Holds a preview composable that renders HlsSensorNavigationView backed by an HlsSharedViewModel
 * built on a directly constructed Application.
 */
package com.gardato.arnavisensorconfigurator.compose.hls.navigation

import android.app.Application
import androidx.compose.runtime.Composable
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel

internal object ComposableSingletonsHlsSensorNavigationViewKt {
  val preview:  @Composable () -> Unit  = {
      HlsSensorNavigationView(viewModel = HlsSharedViewModel(application = Application()))
  }
}
