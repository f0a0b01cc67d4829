/*
 * Holds three composable lambdas that each render BrsSensorServiceView with a BrsSharedViewModel
 * built on a new Application object. All three have the same body.
 */
@file:Suppress("ktlint")

package com.gardato.arnavisensorconfigurator.compose.brs.service

import android.app.Application
import androidx.compose.runtime.Composable
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel

internal object ComposableSingletonsBrsSensorServiceViewKt {
  internal
  /**
   * The view model is created inline and not remembered, so every composition of this lambda makes
   * a fresh one.
   */
  val serviceViewPreview1: @Composable () -> Unit = {
    BrsSensorServiceView(
      viewModel = BrsSharedViewModel(Application())
    )
  }

  internal
  val serviceViewPreview2: @Composable () -> Unit = {
    BrsSensorServiceView(
      viewModel = BrsSharedViewModel(Application())
    )
  }

  internal
  val serviceViewPreview3: @Composable () -> Unit = {
    BrsSensorServiceView(
      viewModel = BrsSharedViewModel(Application())
    )
  }
}
