package com.gardato.arnavisensorconfigurator.compose.bts.service

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the authorization prompt three seconds after it was shown.
internal suspend fun hideServiceAuthAfterDelay(isNeedAuthShow: MutableState<Boolean>) {
    // The delay is in milliseconds. If the coroutine is cancelled during the wait, the prompt
    // stays shown.
    delay(3000)
    isNeedAuthShow.value = false
}
