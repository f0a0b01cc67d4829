/*
 * Clears the keyboard focus whenever a tap lands inside this pointer input area.
 */
package com.gardato.arnavisensorconfigurator.compose.table

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.clearFocusOnTap(focusManager: FocusManager) {
    // Suspends and keeps handling taps until the pointer input is cancelled.
    detectTapGestures(onTap = {
        focusManager.clearFocus()
    })
}
