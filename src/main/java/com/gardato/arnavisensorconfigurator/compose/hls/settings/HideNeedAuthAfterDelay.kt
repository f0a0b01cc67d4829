/*
 * Suspends three seconds, then hides the need-auth prompt by clearing the given state flag.
 */
package com.gardato.arnavisensorconfigurator.compose.hls.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal  suspend  fun hideNeedAuthAfterDelay(
    isNeedAuthShow: MutableState<Boolean>
) {
    delay(3000L)
    isNeedAuthShow.value = false
}
