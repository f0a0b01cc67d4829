/*
 * Preview content that renders BasSensorNavigationView with a BasSharedViewModel built on a new
 * Application.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.navigation

import android.app.Application

import androidx.compose.runtime.Composable

import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel

object ComposableSingletonsBasSensorNavigationView {
  /**
   * Each composition of this lambda constructs a fresh view model.
   */
  @JvmField
  val preview: @Composable() () -> Unit = {
    BasSensorNavigationView(
      viewModel = BasSharedViewModel(Application())
    )
  }
}
