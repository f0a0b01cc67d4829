package com.gardato.arnavisensorconfigurator.data

/**
 * Direction to scroll to bring a training-mode element into view.
 */
enum class TrainingModeScrollDirection { NONE, UP, DOWN }
