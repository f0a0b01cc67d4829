/*
 * Suspending pointer-input helper that runs Compose tap detection with only an empty press
 * handler, so presses do nothing.
 */
package com.gardato.arnavisensorconfigurator.compose.firmware

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSensorTaps() {
    detectTapGestures(
        onPress = { }
    )
}
