/*
 * Empty suspend press handler in the PressGestureScope.(Offset) form that onPress in tap detection
 * expects.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationPerpendicular

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

private suspend fun PressGestureScope.onPressNoOp(offset: Offset) { // blank
}
