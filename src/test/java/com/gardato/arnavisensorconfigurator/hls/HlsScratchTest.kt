package com.gardato.arnavisensorconfigurator.hls

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.enums.SensorCommands
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HlsScratchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(what: String, ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timeout: $what")
            Thread.sleep(20)
        }
    }

    @After fun off() = SimulatedSensors.uninstall()

    @Test
    fun vm() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothAdapter.getDefaultAdapter().enable()
        SimulatedSensors.install(app, BleDeviceType.HLS)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SimulatedSensors.ADDRESSES[BleDeviceType.HLS])
        val vm = HlsSharedViewModel(app)
        vm.connect(device)
        waitFor("info") { vm.sharedUiState.value.isInfoReceived == true && vm.sharedUiState.value.isSettingsReceived == true }
        vm.readSettingsV1(); vm.readSettingsV2()
        vm.auth("00000000")
        waitFor("auth") { vm.sharedUiState.value.isPasswordConfirmed == true }
        vm.onNetAddressValueChanged(17)
        vm.saveSettings()
        val seen = mutableListOf<String>()
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            val w = vm.bleDeviceConnection?.characteristicWriteStatus?.value
            shadowOf(Looper.getMainLooper()).idle()
            val s = vm.sharedUiState.value
            val e = "w=${w?.uuid?.toString()?.take(8)}/${w?.status} upd=${s.isSettingsUpdated} recv=${s.isSettingsReceived}"
            if (seen.lastOrNull() != e) seen += e
            Thread.sleep(2)
        }
        println("SEQ " + seen.joinToString(" | ") + " sensorEmpty=${SimulatedSensors.hls.emptyCounter}")
    }
}
