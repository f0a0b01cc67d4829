package com.gardato.arnavisensorconfigurator.compose.bas.mainManual

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

// Presses are accepted without any action.
private suspend fun PressGestureScope.basSensorPressHandler(offset: Offset) {
}
