/*
 * Pairs an axis's list of scale values with its maximum value.
 */
package com.gardato.arnavisensorconfigurator.compose.chart

data class GraphAxis(
    val scale: List<Float>,
    val max: Float
)
