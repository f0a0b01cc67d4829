/*
 * Runs a timed Bluetooth LE device search and exposes its progress as one read-only state flow. At
 * creation it starts copying every device list from the scanner into the state's items. Starting a
 * search clears the list, sets a 60-second countdown, marks the state as searching and starts
 * scanning. When the countdown ends it calls stopSearching. That cancels the timer, clears the
 * flag and stops the scanner.
 */
package com.gardato.arnavisensorconfigurator.compose.findDevice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.gardato.arnavisensorconfigurator.service.BleScanner
import com.gardato.arnavisensorconfigurator.state.FindDeviceViewState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FindDeviceViewModel(application: Application) : AndroidViewModel(application) {
    private val bleScanner = BleScanner(application)
    private var timerJob: Job? = null

    private val _uiState = MutableStateFlow(FindDeviceViewState())
    val uiState: StateFlow<FindDeviceViewState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Each emission replaces items with the scanner's whole latest list.
            bleScanner.bleDevices.collect { devices ->
                _uiState.update { it.copy(items = devices) }
            }
        }
    }

    fun onRefreshClick() {
        clearDevicesList()
        // A null timerJob makes this false, so a refresh before any countdown only starts the
        // timer. A finished countdown has stopped the scan, so it is restarted here. While a
        // countdown is running, only the countdown is reset.
        if(timerJob?.isCompleted == true){
            _uiState.update { it.copy(isSearching = true) }
            bleScanner.startScanning()
        }
        timer()
    }

    fun startSearching(){
        clearDevicesList()
        timer()
        _uiState.update { it.copy(isSearching = true) }
        bleScanner.startScanning()
    }

    fun stopSearching(){
        // Cancelling first means a countdown stopped by the user never reaches its own
        // stopSearching call.
        timerJob?.cancel()
        _uiState.update { it.copy(isSearching = false) }
        bleScanner.stopScanning()
    }

    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
        bleScanner.stopScanning()
    }

    // Counts down from startTime to 0 once per second, then stops the search.
    private fun timer(){
        val startTime = 60
        // Cancelling first leaves a single countdown writing secondsLeft.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            _uiState.update { it.copy(secondsLeft = startTime) }
            // secondsLeft reads 60 at once, then 59 down to 0 once per second, so searching stops
            // after 60 seconds.
            for (i in startTime - 1 downTo 0){
                delay(1000)
                _uiState.update { it.copy(secondsLeft = i) }
            }
            // Reached only when the loop runs to the end, because cancellation throws out of delay
            // first.
            stopSearching()
        }
    }

    private fun clearDevicesList(){
        bleScanner.clearDevices()
    }
}
