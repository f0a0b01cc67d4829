/*
 * Compose effect cleanup: on disposal it turns firmware mode off first, then clears the current
 * OTA command.
 */
package com.gardato.arnavisensorconfigurator.compose.firmware

import androidx.compose.runtime.DisposableEffectResult

internal class FirmwareModeDisposable(
    private val onSetFirmwareMode: (Boolean) -> Unit,
    private val onClearOTACurrentCommand: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onSetFirmwareMode(false)
        onClearOTACurrentCommand()
    }
}
