package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucket

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/**
 * The offset is ignored, and no release or cancel is awaited.
 */
suspend fun PressGestureScope.BasSensorSettingsManualBucketPressGesture(offset: Offset) {
    // Consumes the press without any further action.
}
