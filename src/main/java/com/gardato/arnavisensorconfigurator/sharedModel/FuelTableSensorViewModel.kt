/*
 * Base for fuel table sensor view models. It passes its constructor arguments unchanged to
 * BaseSensorSharedViewModel. It also fixes the OTA erase and end commands to the second variants
 * of OTACommandUtilService.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import android.app.Application

import com.gardato.arnavisensorconfigurator.service.SensorCharacteristics
import com.gardato.arnavisensorconfigurator.state.HasOtaState

abstract class FuelTableSensorViewModel<S : HasOtaState<S>>(
    application: Application,
    characteristics: SensorCharacteristics,
    otaLogTag: String,
) : BaseSensorSharedViewModel<S>(
    application = application,
    characteristics = characteristics,
    otaLogTag = otaLogTag
) {
    /**
     * Both arguments go unchanged to getEraseCommand2.
     */
    override fun otaEraseCommand(startAddress: Int, nBlocks: Int) = OTACommandUtilService.getEraseCommand2(startAddress, nBlocks)
    override fun otaEndCommand() = OTACommandUtilService.getEndCommand2()
}
