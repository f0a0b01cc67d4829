/*
 * Suspends for 3000 ms, then sets the passed state to false.
 */
package com.gardato.arnavisensorconfigurator.compose.brs.service

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideNeedAuthAfterDelay(isNeedAuthShow: MutableState<Boolean>) {
  // If the calling coroutine is cancelled during this delay, the state keeps its current value.
  delay(3000)
  isNeedAuthShow.value = false
}
