/*
 * Describes one Retrofit GET request to /ble.php that reports device and sensor readings as query
 * parameters. Every value is passed as an already formatted String. Retrofit leaves out any query
 * parameter whose value is null, so callers set only the fields they have. The returned Call sends
 * nothing until the caller executes or enqueues it.
 */
package com.gardato.arnavisensorconfigurator.interfaces

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface StatisticApi {
    /**
     * Only ver has a non-null default, so a call with no arguments still sends ver=1. The response
     * body is typed Void, so no body is converted.
     */
    @GET("/ble.php")
    fun sendData(
        @Query("ver") ver: String? = "1",
        @Query("mac") mac: String? = null,
        @Query("bat") battery: String? = null,
        @Query("fws") fw: String? = null,
        @Query("mav") appVersion: String? = null,
        @Query("mos") os: String? = null,
        @Query("mpv") model: String? = null,
        @Query("lal") location: String? = null,
        @Query("cdt") sp: String? = null,
        @Query("vo1") sensorState: String? = null,
        @Query("vo2") temp: String? = null,
        @Query("vo3") tBasThr: String? = null,
        @Query("vo4") revo: String? = null,
        @Query("tow") wr: String? = null,
        @Query("cor") rs: String? = null,
        @Query("coc") cc: String? = null,
        @Query("coa") pc: String? = null,
        @Query("cof") value: String? = null,
        @Query("coe") approxi: String? = null,
        @Query("cop") avgCyc: String? = null,
        @Query("cnt") correction: String? = null,
        @Query("vof") workLevel: String? = null,
        @Query("err") code: String? = null,
        @Query("pos") newPassword: String? = null,
        @Query("lov") fuelTabLevels: String? = null,
        @Query("lol") fuelTabValue: String? = null,
        @Query("com") support: String? = null
    ): Call<Void?>?
}
