package com.gardato.arnavisensorconfigurator.data

/**
 * Where the pointer of a training-mode description sits relative to the highlighted element.
 */
enum class TrainingModeDescriptionTrianglePosition {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT,
    BOTTOM_TRIPLE
}
