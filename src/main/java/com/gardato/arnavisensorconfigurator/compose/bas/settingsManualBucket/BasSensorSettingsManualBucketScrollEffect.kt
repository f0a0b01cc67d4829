package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.BasSensorSettingsManualBucketScrollEffect(
    isHaveScrollShowed: androidx.compose.runtime.MutableState<Boolean>,
    scrollState: androidx.compose.foundation.ScrollState
) {
    // Set before scrolling, so the hint counts as shown even if cancelled mid-animation.
    isHaveScrollShowed.value = true
    // Scrolls down a little, waits, then scrolls back to the top.
    scrollState.animateScrollTo(100)
    delay(500)
    scrollState.animateScrollTo(0)
}
