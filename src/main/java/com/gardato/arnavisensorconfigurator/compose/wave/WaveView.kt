/*
 * Paints a green band whose top edge is a sine wave that scrolls sideways without end. An infinite
 * transition moves a phase linearly from 0 to 2π every 2000 ms and then restarts. The Canvas reads
 * that phase, so it rebuilds the path on each frame. The path takes one point per pixel across the
 * width, then runs down to the bottom corners and closes, so the fill covers everything below the
 * curve.
 */
package com.gardato.arnavisensorconfigurator.compose.wave

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.tooling.preview.Preview

import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.Green1

import kotlin.math.sin

@Composable
fun WaveView(
) {
    val infiniteTransition = rememberInfiniteTransition(label = "")

    // Animate phase for horizontal movement
    val wavePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 2 * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing)
        ),
        label = ""
    )
    Canvas(modifier = Modifier.fillMaxSize()) {
        val wavePath = Path()

        val waveAmplitude = 15f
        // At 0.009 radians per pixel, one full cycle spans about 698 pixels.
        val waveFrequency = 0.009f

        val width = size.width
        val height = size.height

        wavePath.moveTo(0f, height / 2)
        for (x in 0..width.toInt()) {
            // Canvas y grows downward, so with amplitude 15 the edge stays within 15 pixels of
            // mid-height; at x = 0 with phase 0 it sits exactly at height / 2.
            val y = height / 2 + waveAmplitude * sin(x * waveFrequency + wavePhase)
            wavePath.lineTo(x.toFloat(), y)
        }
        wavePath.lineTo(width, height) // bottom-right
        wavePath.lineTo(0f, height)    // bottom-left
        wavePath.close()

        clipRect(
            left = 0f,
            top = 0f,
            right = width,
            bottom = height,
            clipOp = ClipOp.Intersect
        ) {
            drawPath(wavePath, color = Green1)
        }
    }
}

@Preview(showBackground = true)
@Composable
fun WaveViewPreview() {
    ArnaviSensorConfiguratorTheme {
        WaveView()
    }
}
