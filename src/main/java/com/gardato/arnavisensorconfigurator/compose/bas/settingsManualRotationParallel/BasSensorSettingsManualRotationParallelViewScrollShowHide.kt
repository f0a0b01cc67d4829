/*
 * Plays a scroll hint: it marks the flag as shown, then scrolls down and back, suspending the
 * caller for both animations plus half a second.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationParallel

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun scrollShowHide(
    isHaveScrollShowed: MutableState<Boolean>, scrollState: ScrollState
) { // scroll show/hide
    isHaveScrollShowed.value = true
    // The offset is in pixels and is capped at the scroll range, so short content moves less than
    // 100.
    scrollState.animateScrollTo(100)
    delay(500)
    scrollState.animateScrollTo(0)
}
