/*
 * Holds composable lambdas kept as single shared instances: two 15sp text labels for row content,
 * and two preview bodies that render BasSensorMainManualView. Each preview builds a one-entry
 * element list in ANGLE mode and passes it with the mode to the view.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.mainManual

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.data.BasManualType
import com.gardato.arnavisensorconfigurator.data.TrainingModeDescriptionTrianglePosition
import com.gardato.arnavisensorconfigurator.data.TrainingModeElement

object ComposableSingletonsBasSensorMainManualView {
  /**
   * Drawn in the blue color resource; the RowScope receiver lets it be passed as row-based
   * content, such as a button body.
   */
  @JvmField
  val backButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text(
      "Назад",
      color = colorResource(R.color.blue),
      fontSize = 15.sp
    )
  }

  /**
   * Matches the back label in size and differs only in its text and in using the text1 color
   * resource.
   */
  @JvmField
  val nextButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text(
      "Далее",
      color = colorResource(R.color.text1),
      fontSize = 15.sp
    )
  }

  /**
   * The single pair, keyed "item1", highlights a 200x200 area whose position is (100, 100), with
   * the description triangle at top center.
   */
  @JvmField
  val preview1: @Composable() () -> Unit = {
    val type = BasManualType.ANGLE
    val elements = mutableListOf("item1" to TrainingModeElement(highlightPosition = Offset(100.0f,
        100.0f), highlightSize = IntSize(200, 200), description = "Description",
        descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_CENTER))
    BasSensorMainManualView(manualMode = type, elements = elements)
  }

  /**
   * Same content as preview1, built from its own list.
   */
  @JvmField
  val preview2: @Composable() () -> Unit = {
    val type = BasManualType.ANGLE
    val elements = mutableListOf("item1" to TrainingModeElement(highlightPosition = Offset(100.0f,
        100.0f), highlightSize = IntSize(200, 200), description = "Description",
        descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_CENTER))
    BasSensorMainManualView(manualMode = type, elements = elements)
  }
}
