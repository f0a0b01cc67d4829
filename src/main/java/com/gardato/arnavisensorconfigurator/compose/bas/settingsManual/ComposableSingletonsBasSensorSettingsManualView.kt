/*
 * Defines composable lambdas that render the manual screen with sample data. The two view lambdas
 * each build a one-element list holding one highlighted element with a description, and pass it to
 * BasSensorSettingsManualView in ANGLE mode. They differ only in where the highlight sits, its
 * size and the corner its triangle points from. A third lambda draws a fixed blue text label at 15
 * sp.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManual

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

/** Composable lambdas for the settings manual screen. */
object ComposableSingletonsBasSensorSettingsManualView {
    /**
     * The highlight is a 200 by 200 square at (100, 100), and the description's triangle points
     * from the top right.
     */
    internal val topRightElementLambda: @Composable () -> Unit = @Composable {
        // List(1) ignores its index, so a larger size would repeat the same "item1" key.
        val trainingModeElements = List(1) {
            "item1" to TrainingModeElement(
                highlightPosition = Offset(100f, 100f),
                highlightSize = IntSize(
                    height = 200, width = 200
                ),
                description = "Description",
                descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            )
        }

        BasSensorSettingsManualView(
            manualMode = BasManualType.ANGLE,
            elements = trainingModeElements,
        )
    }
    /**
     * The highlight is placed lower, at (100, 800), and is 400 wide by 200 high; its triangle is
     * at the bottom right.
     */
    internal val bottomRightElementLambda: @Composable () -> Unit = @Composable {
        val trainingModeElements = List(1) {
            "item1" to TrainingModeElement(
                highlightPosition = Offset(100f, 800f),
                highlightSize = IntSize(
                    height = 200, width = 400
                ),
                description = "Description ",
                descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
            )
        }

        BasSensorSettingsManualView(
            manualMode = BasManualType.ANGLE,
            elements = trainingModeElements,
        )
    }
    /**
     * Because of the RowScope receiver, this lambda can only be called from a Row-scoped content
     * slot.
     */
    internal val buttonTextLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = "Назад",
            color = colorResource(R.color.blue),
            fontSize = 15.sp
        )
    }
}
