/*
 * Suspends for 3000 ms and then sets the given state to false; if the coroutine is cancelled
 * during the delay, the state stays as it was.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideAuthAfterDelay(isNeedAuthShow: MutableState<Boolean>) {
    delay(3000)
    isNeedAuthShow.value = false
}
