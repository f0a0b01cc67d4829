package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualAngle

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/** Press handler that deliberately ignores presses. */
internal suspend fun PressGestureScope.handleAnglePress(offset: Offset) {
}
