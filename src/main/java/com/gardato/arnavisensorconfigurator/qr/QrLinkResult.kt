/*
 * Outcome of parsing a QR link: either a MAC and sensor type, or an error message.
 */
package com.gardato.arnavisensorconfigurator.qr

import com.gardato.arnavisensorconfigurator.data.BleDeviceType

sealed interface QrLinkResult {
    data class Success(val mac: String, val type: BleDeviceType) : QrLinkResult
    data class Failure(val message: String) : QrLinkResult
}
