/*
 * Waits three seconds, then hides the auth prompt by clearing the flag.
 */
package com.gardato.arnavisensorconfigurator.compose.bts.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideAuthPromptAfterDelay(isNeedAuthShow: MutableState<Boolean>) {
    delay(3000)
    isNeedAuthShow.value = false
}
