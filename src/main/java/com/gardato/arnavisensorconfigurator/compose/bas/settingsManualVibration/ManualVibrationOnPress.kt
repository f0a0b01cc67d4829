package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualVibration

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

// Consumes the press without any further action
suspend fun manualVibrationOnPress(scope: PressGestureScope, offset: Offset){
}
