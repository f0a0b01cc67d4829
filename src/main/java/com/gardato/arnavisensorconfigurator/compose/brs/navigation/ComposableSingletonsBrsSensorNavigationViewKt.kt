/*
 * Keeps one composable lambda that shows BrsSensorNavigationView with a BrsSharedViewModel created
 * on a new Application object each time it composes.
 */
@file:Suppress("ktlint")

package com.gardato.arnavisensorconfigurator.compose.brs.navigation

import android.app.Application
import androidx.compose.runtime.Composable
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel

internal object ComposableSingletonsBrsSensorNavigationViewKt {
  internal
  val navigationViewPreview: @Composable () -> Unit = {
    BrsSensorNavigationView(
      viewModel = BrsSharedViewModel(Application())
    )
  }
}
