/*
 * Ends a Compose disposable effect by unregistering the given Bluetooth/location receiver from the
 * context. It then stops the device search, unless the view model is null.
 */
package com.gardato.arnavisensorconfigurator.compose.findDevice

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.gardato.arnavisensorconfigurator.receiver.BluetoothLocationReceiver

class ReceiverDisposable(
    private val context: Context,
    private val receiver: BluetoothLocationReceiver,
    private val viewModel: FindDeviceViewModel?
): DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
        viewModel?.stopSearching()
    }
}
