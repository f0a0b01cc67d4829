/*
 * Declares what a fuel table sensor screen can ask of its model: authentication, password changes,
 * restart, clearing one-shot flags, and editing, exporting and locally saving a fuel table.
 * Screens read two state flows, one for shared sensor state and one for the table view.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import android.content.Context

import androidx.compose.ui.text.input.TextFieldValue

import com.gardato.arnavisensorconfigurator.state.FuelSensorSharedState
import com.gardato.arnavisensorconfigurator.state.FuelTableViewState

import kotlinx.coroutines.flow.StateFlow

interface FuelTableSensorScreenModel {
    fun auth(password: String)
    fun changePassword(password: String)
    fun confirmLastPassword()

    fun restartCommand()

    fun clearPasswordConfirmedPopupStatus()
    fun clearSettingsUpdatedFlag()
    fun clearCommandSentFlag()

    fun refreshInfoData()

    fun isDeviceFirmwareSupported(): Boolean

    fun setFuelTableStep(step: Int)
    fun setFuelTableComment(comment: String)

    /**
     * Takes a TextFieldValue rather than a String, so the cursor selection comes along with the
     * text.
     */
    fun setFuelTableRawStep(step: TextFieldValue)
    fun setFuelTableRawStepSelectionToEnd()

    fun addFuelTableRow()
    fun removeLastFuelTableRow()
    fun clearFuelTable()

    fun shareFuelTableData(context: Context)
    fun saveFuelTableDataToDownloads(context: Context)

    fun saveTableDataToLocalStorage()
    fun loadTableDataFromLocalStorage()

    val sharedUiState: StateFlow<FuelSensorSharedState>

    val tableUiState: StateFlow<FuelTableViewState>
}
