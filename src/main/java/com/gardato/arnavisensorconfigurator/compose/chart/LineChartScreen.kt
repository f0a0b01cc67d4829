/*
 * Draws a line chart of integer x/y pairs on a Compose Canvas, with tick labels, grid lines,
 * per-point value labels and optional axis titles. LineGraphScreen pairs the two lists into
 * points, builds the x axis with calculateRoundedScale and the y axis with calculateScale, then
 * passes the points and both GraphAxis values to LineGraphCanvas. The canvas maps each point into
 * the plot area by dividing its coordinates by each axis's max.
 */
package com.gardato.arnavisensorconfigurator.compose.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

/**
 * The lists are paired by index with zip, so extra entries in the longer list are dropped. The x
 * axis uses at most six intervals: min(point count, 6).
 */
@Composable
fun LineGraphScreen(
    xArray: List<Int>,
    yArray: List<Int>,
    xAxisLabel: String? = null,
    yAxisLabel: String? = null
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Transform arrays into points
        val graphPoints = xArray.zip(yArray).map { (x, y) ->
            Offset(x.toFloat(), y.toFloat())
        }
        // Build the axis scales
        val xAxis = calculateRoundedScale(graphPoints.maxOf { it.x }, if (graphPoints.size<6) graphPoints.size else 6)
        // The y ticks are evenly spaced from zero up to the largest y value, which is the top of
        // the plot. An empty list throws from maxOf().
        val yAxis = calculateScale(yArray)

        // Draw the graph
        LineGraphCanvas(
            points = graphPoints,
            xAxis = xAxis,
            yAxis = yAxis
        )
        // Labels
        if (xAxisLabel != null) {
            // The x-axis title is centred at the bottom, 16dp above the edge.
            Text(
                text = xAxisLabel,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp),
                style = TextStyle(fontSize = 12.sp)
            )
        }
        if (yAxisLabel != null) {
            // The y-axis title sits at the left middle and is drawn horizontally, not rotated.
            Text(
                text = yAxisLabel,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp),
                style = TextStyle(fontSize = 12.sp)
            )
        }
    }
}

@Composable
fun LineGraphCanvas(
    points: List<Offset>,
    xAxis: GraphAxis,
    yAxis: GraphAxis
) {
    // One Paint is shared by all text. Each drawText sets textSize on its framework paint first.
    val paint: Paint = Paint().apply {
        color = Color.Black
        strokeWidth = 3f
        strokeCap = StrokeCap.Round
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        // 60px is kept on the left and at the bottom for tick labels. The plot area runs from
        // axisPadding to the right edge and from the top down to graphHeight.
        val axisPadding = 60f
        val graphWidth = size.width - axisPadding
        val graphHeight = size.height - axisPadding
        val pointRadius = 5.dp.toPx()

        // Draw axes
        drawLine(
            color = Color.Black,
            start = Offset(axisPadding, graphHeight),
            end = Offset(size.width, graphHeight)
        ) // X-axis
        drawLine(
            color = Color.Black,
            start = Offset(axisPadding, 0f),
            end = Offset(axisPadding, graphHeight)
        ) // Y-axis

        // Draw X-axis labels and grid lines
        for (i in 0 until xAxis.scale.size) {
            // Ticks are evenly spaced across the width. This matches where the data lands, because
            // the rounded x scale has equal steps starting at 0.
            val x = axisPadding + (i * (graphWidth / (xAxis.scale.size - 1)))
            // Every label except the first is shifted 35px left, to sit roughly under its tick.
            // The text baseline is the canvas's bottom edge.
            drawContext.canvas.nativeCanvas.drawText(
                Math.round(xAxis.scale[i]).toString(),
                x - if (i != 0) 35 else 0,
                size.height,
                paint.asFrameworkPaint().apply { textSize = 30f }
            )
            // Grid lines
            if (i > 0) {
                // Index 0 is skipped because that vertical line would lie on the y axis.
                drawLine(
                    color = Color.LightGray,
                    start = Offset(x, 0f),
                    end = Offset(x, graphHeight)
                )
            }
        }

        // Draw Y-axis labels and grid lines
        for (i in 0 until yAxis.scale.size) {
            // Index 0 is at the bottom (graphHeight) and the last tick is at the top (y = 0).
            val y = graphHeight - (i * (graphHeight / (yAxis.scale.size - 1)))
            drawContext.canvas.nativeCanvas.drawText(
                Math.round(yAxis.scale[i]).toString(),
                0f, y, paint.asFrameworkPaint().apply { textSize = 30f }
            )
            // Grid lines
            if (i < yAxis.scale.size - 1) {
                // Every tick except the topmost gets a horizontal grid line, and the bottom one
                // overlaps the x axis.
                drawLine(
                    color = Color.LightGray,
                    start = Offset(axisPadding, y),
                    end = Offset(size.width, y)
                )
            }
        }

        // Draw the graph line and points
        val path = Path().apply {
            // The path starts at the left edge at the height of the first point. The first segment
            // therefore runs from x = axisPadding even when that point's x is not 0.
            moveTo(axisPadding, graphHeight - (points.first().y / yAxis.max * graphHeight))
            // Circles are drawn while the path is being built, so the stroke drawn afterwards
            // covers them.
            points.forEach { point ->
                val x = axisPadding + (point.x / xAxis.max * graphWidth)
                // y is flipped because canvas y grows downward. For example, with max 10 and
                // graphHeight 540, y = 5 maps to 270, and y = 10 maps to 0 (the top).
                val y = graphHeight - (point.y / yAxis.max * graphHeight)
                lineTo(x, y)
                // Draw point
                drawCircle(
                    color = Color.Black,
                    radius = pointRadius,
                    center = Offset(x, y)
                )
                // Points with x or y equal to 0 get no value label. The label is drawn axisPadding
                // to the left of the point and 10px above it.
                if (point.x != 0f && point.y != 0f) {
                    drawContext.canvas.nativeCanvas.drawText(
                        Math.round(point.y).toString(),
                        x - axisPadding, y - 10f,
                        paint.asFrameworkPaint().apply { textSize = 30f }
                    )
                }
            }
        }

        // Draw the path
        drawPath(
            path = path,
            color = Color.Black,
            style = Stroke(
                width = 3.dp.toPx(),
                pathEffect = PathEffect.cornerPathEffect(10f)
            )
        )
    }
}

/**
 * There is one tick per item, evenly spaced from 0 to the largest item. For example, [4, 10, 7]
 * gives ticks 0, 5, 10 and max 10.
 */
fun calculateScale(items: List<Int>): GraphAxis {
    val floatItems = items.map { it.toFloat() }
    val top = floatItems.maxOf { it }
    val intervals = floatItems.indices.map { i -> if (i == 0) 0f else top * i / (floatItems.size - 1) }
    return GraphAxis(
        scale = intervals,
        max = intervals.last()
    )
}

fun calculateRoundedScale(maxValue: Float, maxPoints: Int): GraphAxis {
    // The step is rounded up to a multiple of 100. For example, maxValue 1250 with 6 points gives
    // 1250/600 ≈ 2.08, which rounds up to 3, so the interval is 300.
    val rawInterval = maxValue / (maxPoints * 100)
    val interval = ceil(rawInterval) * 100
    // This yields maxPoints + 1 ticks, here 0, 300, …, 1800. The last tick is at least maxValue,
    // so every point fits within the width.
    val intervals = (0..maxPoints).map { it * interval }
    return GraphAxis(
        scale = intervals,
        max = intervals.last()
    )
}
