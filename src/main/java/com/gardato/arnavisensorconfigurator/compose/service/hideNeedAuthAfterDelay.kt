package com.gardato.arnavisensorconfigurator.compose.service

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the auth prompt again after three seconds.
internal suspend fun hideNeedAuthAfterDelay(isNeedAuthShow: MutableState<Boolean>) {
    // The delay is cancellable. If the coroutine is cancelled during the wait, the flag is never
    // reset and the prompt stays shown.
    delay(3000L)
    isNeedAuthShow.value = false
}
