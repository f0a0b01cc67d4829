package com.gardato.arnavisensorconfigurator.bts

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BtsScratchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun waitFor(what: String, ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) { println("TIMEOUT $what"); return }
            Thread.sleep(20)
        }
    }
    @After fun off() = SimulatedSensors.uninstall()
    @Test
    fun vm() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothAdapter.getDefaultAdapter().enable()
        SimulatedSensors.install(app, BleDeviceType.BTS)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SimulatedSensors.ADDRESSES[BleDeviceType.BTS])
        val vm = BtsSharedViewModel(app)
        vm.connect(device)
        waitFor("settings") { vm.sharedUiState.value.isSettingsReceived == true && vm.sharedUiState.value.isSettingsV2Supported }
        println("STATE ${vm.sharedUiState.value}")
        vm.readSettings()
        vm.auth("00000000")
        waitFor("auth") { vm.sharedUiState.value.isPasswordConfirmed == true }
        vm.onAdvProtocolSelectedChanged(1); vm.onIBeaconMajorGroupValueChanged(7)
        println("KEYS " + vm.bleDeviceConnection?.characteristicData?.value?.mapValues { it.value.size })
        org.robolectric.shadows.ShadowLog.stream = System.out
        vm.saveSettings()
        waitFor("saved", 5000) { SimulatedSensors.bts.iBeaconMajor == 7 }
        println("V2 " + SimulatedSensors.bts.settingsV2Bytes()!!.joinToString(",") + " KEYS2 " + vm.bleDeviceConnection?.characteristicData?.value?.keys)
        println("SAVED upd=${vm.sharedUiState.value.isSettingsUpdated} major=${SimulatedSensors.bts.iBeaconMajor} proto=${SimulatedSensors.bts.advertisingProtocol} settings=${vm.settingsUiState.value}")
    }
}
