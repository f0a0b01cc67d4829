/*
 * Unit tests of QrLink.parse. They cover the accepted link forms, which yield a normalised MAC and
 * device type. They also check the Failure message produced for each kind of rejected code.
 */
package com.gardato.arnavisensorconfigurator.qr

import com.gardato.arnavisensorconfigurator.BuildConfig
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import org.junit.Assert.assertEquals
import org.junit.Test

class QrLinkTest {
    /**
     * Taken from the build configuration, so the tests follow whatever host the build accepts.
     */
    private val host = BuildConfig.QR_LINK_HOST

    @Test
    fun linksForTheConfiguredHostGiveMacAndType() {
        assertEquals(QrLinkResult.Success("C4:7F:51:00:00:01", BleDeviceType.BLS),
            QrLink.parse("https://$host/?mac=C47F51000001&tos=BLS"))
        // Separators and case in the MAC, case of host and type, http and surrounding blanks are accepted.
        assertEquals(QrLinkResult.Success("AA:BB:CC:DD:EE:FF", BleDeviceType.HLS),
            QrLink.parse("  http://${host.uppercase()}/?mac=aa-bb-cc-dd-ee-ff&tos=hls\n"))
    }

    @Test
    fun otherCodesAreRefusedWithTheirReason() {
        // Cases: a foreign host, text with no link, a missing mac, 11 hex digits, a non-hex digit,
        // a missing tos and an unknown type. The code is passed as the assertion message, so a
        // failure names the input.
        mapOf(
            "https://qr.elsewhere.example/?mac=C47F51000001&tos=BLS" to "Чужой QR-код: qr.elsewhere.example вместо $host",
            "C47F51000001" to "QR-код не содержит ссылку",
            "https://$host/?tos=BLS" to "В QR-коде нет параметра mac",
            "https://$host/?mac=C47F5100000&tos=BLS" to "Неверный MAC-адрес в QR-коде: C47F5100000",
            "https://$host/?mac=C47F5100000G&tos=BLS" to "Неверный MAC-адрес в QR-коде: C47F5100000G",
            "https://$host/?mac=C47F51000001" to "В QR-коде нет параметра tos",
            "https://$host/?mac=C47F51000001&tos=XYZ" to "Неизвестный тип датчика: XYZ",
        ).forEach { (code, message) -> assertEquals(code, QrLinkResult.Failure(message), QrLink.parse(code)) }
    }
}
