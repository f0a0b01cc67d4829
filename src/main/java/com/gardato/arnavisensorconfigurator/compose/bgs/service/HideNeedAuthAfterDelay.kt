package com.gardato.arnavisensorconfigurator.compose.bgs.service

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the authentication prompt after three seconds.
internal suspend fun hideNeedAuthAfterDelay(isNeedAuthShow: MutableState<Boolean>) {
    // If the coroutine is cancelled during the delay, the flag stays set.
    delay(3000)
    isNeedAuthShow.value = false
}
