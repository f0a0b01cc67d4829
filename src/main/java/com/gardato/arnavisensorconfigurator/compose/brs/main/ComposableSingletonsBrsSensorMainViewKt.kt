/*
 * Holds composable lambdas for the sensor main screen. One is a back-arrow icon for a top bar's
 * row slot, tinted with the text1 color resource. The other three each render BrsSensorMainView
 * with a BrsSharedViewModel built on a new Application object.
 */
@file:Suppress("ktlint")

package com.gardato.arnavisensorconfigurator.compose.brs.main

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel

internal object ComposableSingletonsBrsSensorMainViewKt {
  internal
  /**
   * It takes RowScope as its receiver, so it can only be called inside a row slot; with a null
   * contentDescription, accessibility services give the icon no label.
   */
  val topBarBackIcon: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
         contentDescription = null,
         tint = colorResource(id = R.color.text1)
    )
  }

  internal
  /**
   * The view model is built inline and not remembered, so each composition creates a new one and
   * no state is shared between the three lambdas.
   */
  val mainViewPreview1: @Composable () -> Unit = {
    BrsSensorMainView(
      viewModel = BrsSharedViewModel(Application())
    )
  }

  internal
  val mainViewPreview2: @Composable () -> Unit = {
    BrsSensorMainView(
      viewModel = BrsSharedViewModel(Application())
    )
  }

  internal
  val mainViewPreview3: @Composable () -> Unit = {
    BrsSensorMainView(
      viewModel = BrsSharedViewModel(Application())
    )
  }
}
