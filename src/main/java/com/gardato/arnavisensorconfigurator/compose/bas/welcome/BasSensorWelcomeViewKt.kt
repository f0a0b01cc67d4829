@file:JvmName("BasSensorWelcomeViewKt")

package com.gardato.arnavisensorconfigurator.compose.bas.welcome

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

// Fills the canvas with a circle whose diameter is the canvas height.
private fun drawStep1Circle7(color : Color, canvas : DrawScope){
    with(canvas) {
        // With no center given, the circle sits at the canvas center; if the canvas is narrower
        // than it is tall, it spills past the sides.
        drawCircle(
            color = color,
            radius = size.height / 2
        )
    }
}

@PreviewScreenSizes
@Preview(showBackground = true)
@Composable
fun BasSensorWelcomeViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorWelcomeView()
    }
}

/**
 * Renders the view only 380 dp tall, to show its layout in a short viewport.
 */
@Preview(showBackground = true, heightDp = 380)
@Composable
fun BasSensorWelcomeViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorWelcomeView()
    }
}
