package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucketTilt

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/**
 * The offset is ignored, and no release or cancel is awaited.
 */
suspend fun PressGestureScope.BasSensorSettingsManualBucketTiltPressGesture(offset: Offset) {
    // Consumes the press without any further action.
}
