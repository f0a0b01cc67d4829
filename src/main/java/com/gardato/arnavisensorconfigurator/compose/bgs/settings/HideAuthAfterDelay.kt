/*
 * Suspends for 3,000 ms, then sets the given flag to false; cancelling the coroutine during the
 * wait leaves the flag unchanged.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideAuthAfterDelay(isNeedAuthShow: MutableState<Boolean>){
    delay(3_000)
    isNeedAuthShow.value = false
}
