/*
 * Holds scan results, a searching flag and a countdown starting at 60 seconds.
 */
package com.gardato.arnavisensorconfigurator.state

import com.gardato.arnavisensorconfigurator.data.BleDevice

data class FindDeviceViewState(
    val items: List<BleDevice> = emptyList(),
    val isSearching: Boolean = false,
    val secondsLeft: Int = 60
)
