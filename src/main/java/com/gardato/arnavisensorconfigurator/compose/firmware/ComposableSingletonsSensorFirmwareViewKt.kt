/*
 * Keeps the firmware screen's composable lambdas as shared values. One is the file button's label,
 * with its text color and a 15sp size. The other is an empty composable.
 */
package com.gardato.arnavisensorconfigurator.compose.firmware

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R

object ComposableSingletonsSensorFirmwareViewKt {
  // Content of the file selection button.
  val chooseFileButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0444\u0430\u0439\u043b",
      color = colorResource(R.color.text1),
      fontSize = 15.sp
    )
  }

  /**
   * Draws nothing, for any slot that needs a composable but should show no content.
   */
  val emptyContent: @Composable () -> Unit = {}
}
