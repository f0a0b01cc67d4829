package com.gardato.arnavisensorconfigurator.qr

import com.gardato.arnavisensorconfigurator.BuildConfig
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Twelve hex digits, i.e. six bytes once separators are removed.
 */
private const val MAC_LENGTH = 12

/**
 * Parses the sensor provisioning QR link of the form
 *
 * ```
 * https://<host>/?mac=FFFFFFFFFFFF&tos=<BleDeviceType>
 * ```
 *
 * The link is only accepted for [expectedHost], so a foreign QR is refused.
 */
object QrLink {

    private const val DEFAULT_HOST = BuildConfig.QR_LINK_HOST

    fun parse(raw: String, expectedHost: String = DEFAULT_HOST): QrLinkResult {
        // A non-http(s) or unparsable string yields null and is reported as a failure.
        val url = raw.trim().toHttpUrlOrNull()
            ?: return QrLinkResult.Failure("QR-код не содержит ссылку")

        if (!url.host.equals(expectedHost, ignoreCase = true)) {
            return QrLinkResult.Failure("Чужой QR-код: ${url.host} вместо $expectedHost")
        }

        // mac is checked before tos, so a link missing both reports mac.
        val rawMac = url.queryParameter("mac")
            ?: return QrLinkResult.Failure("В QR-коде нет параметра mac")
        val mac = normalizeMac(rawMac)
            ?: return QrLinkResult.Failure("Неверный MAC-адрес в QR-коде: $rawMac")

        val rawType = url.queryParameter("tos")
            ?: return QrLinkResult.Failure("В QR-коде нет параметра tos")
        // Type is matched by enum constant name, ignoring case, e.g. "tos=abc" matches a constant
        // named ABC.
        val type = BleDeviceType.entries.firstOrNull { it.name.equals(rawType, ignoreCase = true) }
            ?: return QrLinkResult.Failure("Неизвестный тип датчика: $rawType")

        return QrLinkResult.Success(mac, type)
    }

    /**
     * Strips colon/dash/dot/whitespace separators and returns a canonical
     * uppercase `XX:XX:XX:XX:XX:XX` MAC address, or null for malformed input.
     * Accepts both upper- and lowercase hex digits.
     */
    fun normalizeMac(raw: String): String? {
        // Separators may sit anywhere: "aabb.ccdd.eeff" and "aa-bb-cc-dd-ee-ff" both give
        // "AA:BB:CC:DD:EE:FF".
        val hex = raw.filterNot { it == ':' || it == '-' || it == '.' || it.isWhitespace() }
        if (hex.length != MAC_LENGTH || !hex.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return null
        return hex.uppercase().chunked(2).joinToString(":")
    }
}
