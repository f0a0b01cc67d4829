/*
 * Sends sensor statistics and fuel calibration tables to the statistics server. Each public method
 * maps fields of its data object onto named string parameters of StatisticApi.sendData and passes
 * that call builder to send. send runs the call synchronously and only logs failures, so callers
 * get Unit whether or not anything arrived. The sensor methods also attach the app version, OS,
 * device model and the user's location as read at call time. Because execute blocks until a
 * response or timeout, these methods must run on a thread that may block.
 */
package com.gardato.arnavisensorconfigurator.service

import android.util.Log
import com.gardato.arnavisensorconfigurator.data.FuelTableRowData
import com.gardato.arnavisensorconfigurator.data.StatisticBasData
import com.gardato.arnavisensorconfigurator.data.StatisticBgsData
import com.gardato.arnavisensorconfigurator.data.StatisticBlsData
import com.gardato.arnavisensorconfigurator.data.StatisticBrsData
import com.gardato.arnavisensorconfigurator.data.StatisticBtsData
import com.gardato.arnavisensorconfigurator.data.StatisticHlsData
import com.gardato.arnavisensorconfigurator.interfaces.StatisticApi
import retrofit2.Call

object AnalyticsDataService {
    /**
     * Built once, when the object is first used, so the base URL read from
     * AppInfoService.apiServerUrl at that moment stays fixed for the rest of the process.
     */
    private val httpClient = com.gardato.arnavisensorconfigurator.service.HttpClient()
    private val client = httpClient.getHttpClient()

    // Executes the request synchronously; nothing is sent in debug builds.
    private fun send(label: String, buildCall: (StatisticApi) -> Call<Void?>?) {
        // The debug check comes before the API proxy is created and before the call builder lambda
        // runs, so debug builds never open a connection.
        if (com.gardato.arnavisensorconfigurator.service.AppInfoService.isDebug) {
            Log.i(com.gardato.arnavisensorconfigurator.service.AppInfoService.applicationId, "AnalyticsDataService: $label canceled in debug mode")
            return
        }
        // A new proxy is created for every send, while the Retrofit instance is shared.
        val api = client.create(StatisticApi::class.java)
        try {
            // If buildCall returns null, res stays null, and the next check treats that as a
            // failure.
            val res = buildCall(api)?.execute()
            // A null response and any non-2xx status both end here, and nothing is retried.
            if (res?.isSuccessful != true) {
                Log.e(com.gardato.arnavisensorconfigurator.service.AppInfoService.applicationId, "AnalyticsDataService: Failed to send data")
            }
        } catch (e: Exception) {
            // Exceptions from building or executing the call, timeouts included, stop here and
            // never reach the caller. A null message is logged as "null".
            val msg = e.message
            Log.e(com.gardato.arnavisensorconfigurator.service.AppInfoService.applicationId, "AnalyticsDataService: Failed to send data: $msg")
        }
    }

    /**
     * Relay sensor: its value field is sent as sensorState. Every field goes through toString, so
     * the server receives Kotlin's default text form of it. The location is "latitude,longitude",
     * e.g. 55.75 and 37.62 give "55.75,37.62".
     */
    fun sendSensorBrsData(data: StatisticBrsData) =
        send("sendSensorBrsData") { api ->
            api.sendData(
                mac = clearMacAddress(data.mac),
                battery = data.bat.toString(),
                fw = data.fw.toString(),
                appVersion = com.gardato.arnavisensorconfigurator.service.AppInfoService.appVersion,
                os = com.gardato.arnavisensorconfigurator.service.AppInfoService.osVersion,
                model = com.gardato.arnavisensorconfigurator.service.AppInfoService.modelVersion,
                location = "${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.latitude},${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.longitude}",
                sp = data.protocolFlag.toString(),
                sensorState = data.value.toString(),
                wr = data.workTime.toString(),
                rs = data.resetCount.toString(),
                cc = data.connectionsCount.toString(),
                pc = data.passwordsCount.toString()
            )
        }

    /**
     * For BAS, state goes to sensorState, angle to tBasThr, filterValue to value, rawCounter to
     * correction, detectionMode to workLevel and error to code. revo and temp keep their own
     * names.
     */
    fun sendSensorBasData(data: StatisticBasData) =
        send("sendSensorBasData") { api ->
            api.sendData(
                mac = clearMacAddress(data.mac),
                battery = data.bat.toString(),
                fw = data.fw.toString(),
                appVersion = com.gardato.arnavisensorconfigurator.service.AppInfoService.appVersion,
                os = com.gardato.arnavisensorconfigurator.service.AppInfoService.osVersion,
                model = com.gardato.arnavisensorconfigurator.service.AppInfoService.modelVersion,
                location = "${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.latitude},${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.longitude}",
                sp = data.protocolFlag.toString(),
                sensorState = data.state.toString(),
                temp = data.temp.toString(),
                tBasThr = data.angle.toString(),
                revo = data.revo.toString(),
                wr = data.workTime.toString(),
                rs = data.resetCount.toString(),
                cc = data.connectionsCount.toString(),
                pc = data.passwordsCount.toString(),
                value = data.filterValue.toString(),
                correction = data.rawCounter.toString(),
                workLevel = data.detectionMode.toString(),
                code = data.error.toString()
            )
        }

    /**
     * For BLS, level is the sensorState, countFullFuel goes to value, countEmpty to approxi,
     * periodCount to avgCyc and filterLevel to workLevel.
     */
    fun sendSensorBlsData(data: StatisticBlsData) =
        send("sendSensorBlsData") { api ->
            api.sendData(
                mac = clearMacAddress(data.mac),
                battery = data.bat.toString(),
                fw = data.fw.toString(),
                appVersion = com.gardato.arnavisensorconfigurator.service.AppInfoService.appVersion,
                os = com.gardato.arnavisensorconfigurator.service.AppInfoService.osVersion,
                model = com.gardato.arnavisensorconfigurator.service.AppInfoService.modelVersion,
                location = "${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.latitude},${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.longitude}",
                sp = data.protocolFlag.toString(),
                sensorState = data.level.toString(),
                temp = data.temp.toString(),
                wr = data.workTime.toString(),
                rs = data.resetCount.toString(),
                cc = data.connectionsCount.toString(),
                pc = data.passwordsCount.toString(),
                value = data.countFullFuel.toString(),
                approxi = data.countEmpty.toString(),
                avgCyc = data.periodCount.toString(),
                correction = data.rawCounter.toString(),
                workLevel = data.filterLevel.toString(),
                code = data.error.toString()
            )
        }

    /**
     * BGS passes no sp, sensorState or temp arguments. Only the counters, rawCounter and error are
     * added to the common fields.
     */
    fun sendSensorBgsData(data: StatisticBgsData) =
        send("sendSensorBgsData") { api ->
            api.sendData(
                mac = clearMacAddress(data.mac),
                battery = data.bat.toString(),
                fw = data.fw.toString(),
                appVersion = com.gardato.arnavisensorconfigurator.service.AppInfoService.appVersion,
                os = com.gardato.arnavisensorconfigurator.service.AppInfoService.osVersion,
                model = com.gardato.arnavisensorconfigurator.service.AppInfoService.modelVersion,
                location = "${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.latitude},${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.longitude}",
                wr = data.workTime.toString(),
                rs = data.resetCount.toString(),
                cc = data.connectionsCount.toString(),
                pc = data.passwordsCount.toString(),
                correction = data.rawCounter.toString(),
                code = data.error.toString()
            )
        }

    /**
     * HLS uses the same field-to-parameter mapping as BLS, field for field.
     */
    fun sendSensorHlsData(data: StatisticHlsData) =
        send("sendSensorHlsData") { api ->
            api.sendData(
                mac = clearMacAddress(data.mac),
                battery = data.bat.toString(),
                fw = data.fw.toString(),
                appVersion = com.gardato.arnavisensorconfigurator.service.AppInfoService.appVersion,
                os = com.gardato.arnavisensorconfigurator.service.AppInfoService.osVersion,
                model = com.gardato.arnavisensorconfigurator.service.AppInfoService.modelVersion,
                location = "${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.latitude},${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.longitude}",
                sp = data.protocolFlag.toString(),
                sensorState = data.level.toString(),
                temp = data.temp.toString(),
                wr = data.workTime.toString(),
                rs = data.resetCount.toString(),
                cc = data.connectionsCount.toString(),
                pc = data.passwordsCount.toString(),
                value = data.countFullFuel.toString(),
                approxi = data.countEmpty.toString(),
                avgCyc = data.periodCount.toString(),
                correction = data.rawCounter.toString(),
                workLevel = data.filterLevel.toString(),
                code = data.error.toString()
            )
        }

    /**
     * BTS puts the temperature into sensorState, not temp, and like BGS passes no value, approxi
     * or workLevel.
     */
    fun sendSensorBtsData(data: StatisticBtsData) =
        send("sendSensorBtsData") { api ->
            api.sendData(
                mac = clearMacAddress(data.mac),
                battery = data.bat.toString(),
                fw = data.fw.toString(),
                appVersion = com.gardato.arnavisensorconfigurator.service.AppInfoService.appVersion,
                os = com.gardato.arnavisensorconfigurator.service.AppInfoService.osVersion,
                model = com.gardato.arnavisensorconfigurator.service.AppInfoService.modelVersion,
                location = "${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.latitude},${com.gardato.arnavisensorconfigurator.service.UserLocationService.userLocation.longitude}",
                sp = data.protocolFlag.toString(),
                sensorState = data.temp.toString(),
                wr = data.workTime.toString(),
                rs = data.resetCount.toString(),
                cc = data.connectionsCount.toString(),
                pc = data.passwordsCount.toString(),
                correction = data.rawCounter.toString(),
                code = data.error.toString()
            )
        }

    // The new password itself stays on the phone; the server hears only which sensor changed it.
    fun sendSensorNewPassword(sensorMac: String, newPassword: String) =
        send("sendSensorNewPassword") { api ->
            api.sendData(mac = clearMacAddress(sensorMac))
        }

    /**
     * Fuel tables are sent without the device, app and location fields, and the comment text goes
     * into support unchanged.
     */
    fun sendFuelTableData(sensorMac: String, items: List<FuelTableRowData>, comment: String) =
        send("sendFuelTableData") { api ->
            var listLevel = ""
            // The two strings grow in step, so the i-th level and the i-th volume always come from
            // the same row, in list order.
            var listVolume = ""
            for (row in items) {
                // The separator is added once listLevel holds text. For example, levels 0 and 100
                // with volumes 0 and 50 give "0,100" and "0,50", and an empty list sends two empty
                // strings.
                if (listLevel.isNotEmpty()) {
                    listLevel += ","
                    listVolume += ","
                }
                // String concatenation appends each value's toString form.
                listLevel += row.level
                listVolume += row.litres
            }
            api.sendData(
                mac = clearMacAddress(sensorMac),
                fuelTabLevels = listLevel,
                fuelTabValue = listVolume,
                support = comment
            )
        }

    /**
     * Only colons are removed, e.g. "AA:BB:CC:00:11:22" becomes "AABBCC001122". Dashes or other
     * separators pass through.
     */
    private fun clearMacAddress(address: String): String = address.replace(":", "")
}
