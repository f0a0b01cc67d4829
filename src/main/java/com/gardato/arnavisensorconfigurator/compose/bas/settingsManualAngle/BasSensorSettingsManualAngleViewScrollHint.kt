package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualAngle

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Scrolls down briefly and back to hint that the content is scrollable. */
internal suspend fun revealScrollHint(
    isHaveScrollShowed: MutableState<Boolean>,
    scrollState: ScrollState
) {
    // Set before scrolling so the flag stays set even if the animation is cancelled.
    isHaveScrollShowed.value = true
    // Pixels; the scroll state limits the target to its maximum.
    scrollState.animateScrollTo(100)
    delay(500)
    scrollState.animateScrollTo(0)
}
