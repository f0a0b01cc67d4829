package com.gardato.arnavisensorconfigurator.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.util.Log
import com.gardato.arnavisensorconfigurator.R
import io.appmetrica.analytics.AppMetrica
import java.text.SimpleDateFormat
import java.util.Locale

object UtilsService {

    /**
     * check is location enabled
     */
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider counts, so network-only location reports false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * check is bluetooth enabled
     */
    fun isBluetoothEnabled(context: Context): Boolean {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
        // No adapter means no Bluetooth hardware, reported as disabled.
        if (bluetoothAdapter == null) return false
        return bluetoothAdapter.isEnabled
    }

    /**
     * get remote device by bluetooth address
     * @param context - Context of application
     * @param address - Bluetooth address of the device
     */
    fun getRemoteDevice(context: Context, address: String): BluetoothDevice? {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager? ?: return null
        val bluetoothAdapter = bluetoothManager.adapter ?: return null

        val device : BluetoothDevice?
        try {
            // Throws only for a malformed address; a well-formed one returns a device even if it
            // is out of range.
            device = bluetoothAdapter.getRemoteDevice(address)
        } catch (exception: IllegalArgumentException) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "invalid bluetooth address $address" )
            return null
        }

        return device
    }

    /**
     * Get drawable resource for termometer by value
     */
    fun getTermIconByValue(value: Double): Int {
        return if (value < 0) R.drawable.thermometer_blue else R.drawable.thermometer_orange
    }

    /**
     * Get drawable resource for signal by value
     */
    fun getSigIconByValue(value: Int): Int {
        // Exactly -75 already counts as red.
        return if (value <= -75) R.drawable.signal_level_red else R.drawable.signal_level_green
    }

    /**
     * Get drawable resource for battery by value
     */
    fun getBatIconByValue(value: Int): Int {
        // Bands are 30 and below low, 31 to 75 half, 76 and above full.
        if (value <= 30) return R.drawable.battery_low
        else if (31 <= value && value < 76) return R.drawable.battery_half
        return R.drawable.battery_full
    }

    /**
     * Get % percent value for battery by voltage
     */
    fun getBatPercentByValue(value: Double): Int {
        val minVal = 3.350f
        val maxVal = 3.500f

        // Linear between 3.35 V and 3.5 V, truncated toward zero: 3.425 V gives 50.
        return if (value <= minVal) 0
        else if (value >= maxVal) 100
        else ((value - minVal) / (maxVal - minVal) * 100).toInt()
    }

    /**
     * Returns a string of time in the format - 01д 02ч 10м 28с
     *
     */
    fun timeInSecToFormatString(time: Int): String {
        // 93784 s gives "01д 02ч 03м 04с"; days are not wrapped, so they can run past two digits.
        val seconds = (time % 60)
        val minutes = (time / 60) % 60
        val hours = (time / 3600) % 24
        val days = (time / 86400)

        return java.lang.String.format("%02dд %02dч %02dм %02dс", days, hours, minutes, seconds)
    }

    /**
     * Get current date and time
     */
    fun getCurrentDateTime(): String {
        // Formats in the device time zone and default locale.
        val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault())
        val currentDateTime = System.currentTimeMillis()
        return sdf.format(currentDateTime)
    }

    /**
     * Linear interpolation (mapping)
     */
    fun mapValue(value: Double, fromStart: Double, fromEnd: Double, toStart: Double, toEnd: Double):Double {
        // No clamping: 5 in 0..10 mapped onto 100..200 gives 150, and 15 gives 250. Equal
        // fromStart and fromEnd yield NaN or infinity.
        val div = (value - fromStart) / (fromEnd - fromStart)
        return (div * (toEnd - toStart)) + toStart
    }

    /**
     * Send event to appmetrica
     */
    fun sendEventToAppMetrica(eventName: String, eventValue: String) {
        AppMetrica.reportEvent(eventName, eventValue)
        if (AppInfoService.isDebug) Log.d(AppInfoService.applicationId, "event $eventName with value $eventValue sent to AppMetrica")
    }

    /**
     * Sent event to appmetrica, using map parameters
     */
    fun sendEventToAppMetrica(eventName: String, eventValue: Map<String, Any>) {
        AppMetrica.reportEvent(eventName, eventValue)

        val formattedMap = eventValue.map { entry ->
            "${entry.key}: ${entry.value}"
        }.joinToString(", ")

        Log.d(AppInfoService.applicationId, "event $eventName with parameters $formattedMap sent to AppMetrica")
    }

    /**
     * Get formatted timer for time sec
     * value - time value in seconds
     * return string in format 02м12с
     */
    fun getTimeByValue(value: Int): String {
        val s = (value % 60)
        val m = (value / 60) % 60
        val h = (value / 3600) % 24
        val d = (value / 86400)

        // Examples: 132 s gives "02м12с", 7384 s gives "02ч03м", 93784 s gives "01д02ч".
        if (h == 0 && d == 0) {
            return java.lang.String.format("%02dм%02dс", m, s)
        } else if (d == 0) {
            return java.lang.String.format("%02dч%02dм", h, m)
        }
        return java.lang.String.format("%02dд%02dч", d, h)
    }

    /**
     * Get % percent value
     * current - current value of the measured value
     * total - maximum value of the measured value
     */
    fun getPercentByValue(current: Int, total: Int): Int {
        // Clamped to 0..100: 45 of 60 gives 75, a current above total gives 100, and a
        // non-positive total gives 0.
        return if (total > 0) ((current * 100) / total).coerceIn(0,100) else 0
    }

}
