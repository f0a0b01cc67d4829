package com.gardato.arnavisensorconfigurator.compose.bas.service

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the auth prompt again after three seconds.
suspend fun hideAuthAfterDelay(isNeedAuthShow: MutableState<Boolean>) {
    // Cancelling the coroutine during this wait leaves the prompt flag true.
    delay(3000)
    isNeedAuthShow.value = false
}
