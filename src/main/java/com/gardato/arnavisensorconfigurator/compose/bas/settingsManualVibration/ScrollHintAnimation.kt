/*
 * Hints that the content scrolls by marking the hint as shown, then scrolling down 100 pixels and
 * back to the top.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualVibration

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun scrollHintAnimation(
    isHaveScrollShowed: MutableState<Boolean>,
    scrollState: ScrollState
) {
    //scroll hint animation
    isHaveScrollShowed.value = true
    scrollState.animateScrollTo(100)
    // Each animateScrollTo suspends until it finishes, so this pause holds the shifted view
    // briefly before it returns.
    delay(500)
    scrollState.animateScrollTo(0)
}
