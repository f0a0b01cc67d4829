/*
 * Private helpers that carry the fuel table screen's UI events (step and comment edits, focus
 * changes, row, clear, chart, save, share and navigation clicks) into FuelTableSensorScreenModel,
 * plus three previews of FuelTableSensorTableView at different sizes. Most click handlers clear
 * focus first and then change the model, and each handler that edits the table ends by calling
 * saveTableDataToLocalStorage. The step and comment fields are written to the model on every
 * keystroke but are only persisted when they lose focus. Shared state arrives from the caller as
 * MutableState flags: isInitialized blocks the focus handlers until it is true, isShowChart is
 * toggled by onShowChartClick and hideChart, and isCommentTextFiledFocused mirrors the comment
 * field's focus.
 */
package com.gardato.arnavisensorconfigurator.compose.table

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.FuelTableSensorScreenModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * The selection is moved to the end of the raw step text before focus is requested, so the field
 * has that selection in place when it gains focus.
 */
private fun setStepToEndAndFocus(
    viewModel: FuelTableSensorScreenModel,
    stepTextFieldFocusRequester: FocusRequester
) {
    viewModel.setFuelTableRawStepSelectionToEnd()
    stepTextFieldFocusRequester.requestFocus()
}

/**
 * Stores the raw text as typed, with no parsing or limits, so the field can briefly hold values
 * like "" or "250"; onStepFocusChanged turns it into a valid step.
 */
private fun updateStepRawValue(
    viewModel: FuelTableSensorScreenModel,
    newValue: TextFieldValue
) {
    viewModel.setFuelTableRawStep(newValue)
}

/**
 * Hides the soft keyboard if there is a controller, then clears focus; a focused step or comment
 * field loses focus here, which is the event the focus-change handlers below react to.
 */
private fun hideKeyboardAndClearFocus(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    keyboardActionScope: KeyboardActionScope
) {
    keyboardController?.hide()
    focusManager.clearFocus()
}

// When the step field loses focus, the entered step is clamped to 1..100 and saved.
private fun onStepFocusChanged(
    isInitialized: MutableState<Boolean>,
    viewModel: FuelTableSensorScreenModel,
    tableUiState: State<FuelTableViewState>,
    focusState: FocusState
) {
    // Nothing happens before the screen sets isInitialized, or when the field gains focus; only
    // losing focus commits the step.
    if (!isInitialized.value || focusState.isFocused) return

    val rawStep = tableUiState.value.stepRaw.text
    // Empty text keeps this default of 1; unparseable text such as "abc" also falls back to 1
    // through toIntOrNull.
    var step = 1

    if (rawStep.isNotEmpty()) {
        step = rawStep.toIntOrNull() ?: 1
        // Worked cases: "250" becomes 100, "0" or "-5" becomes 1, "42" stays 42.
        if (step > 100) step = 100
        if (step < 1) step = 1
    }

    // The raw text is rewritten with the clamped value, so a field left showing "250" now shows
    // "100" and matches the stored step.
    viewModel.setFuelTableRawStep(TextFieldValue(step.toString()))
    // The step is set before the save, so the saved data holds the clamped value.
    viewModel.setFuelTableStep(step)
    viewModel.saveTableDataToLocalStorage()
}

private fun onAddRowClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel
) {
    // Focus is cleared before the table changes, so a field being edited loses focus (and its
    // focus handler runs) before the row is added.
    focusManager.clearFocus()
    viewModel.addFuelTableRow()
    viewModel.saveTableDataToLocalStorage()
}

private fun onRemoveRowClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel
) {
    focusManager.clearFocus()
    // Only the last row is removed, and the shortened table is saved right away.
    viewModel.removeLastFuelTableRow()
    viewModel.saveTableDataToLocalStorage()
}

private fun onClearTableClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel
) {
    focusManager.clearFocus()
    // The cleared table is persisted as well, so the saved copy is emptied too.
    viewModel.clearFuelTable()
    viewModel.saveTableDataToLocalStorage()
}

private fun onShowChartClick(
    focusManager: FocusManager,
    isShowChart: MutableState<Boolean>,
    tableUiState: State<FuelTableViewState>
) {
    focusManager.clearFocus()
    // A chart needs at least two rows; with zero or one row the click only clears focus and the
    // chart stays hidden.
    if (tableUiState.value.rows.size >= 2) {
        isShowChart.value = true
    }
}

/**
 * Called for each comment edit; unlike the row handlers it does not save, as the save happens in
 * onCommentFocusChanged.
 */
private fun updateFuelTableComment(
    viewModel: FuelTableSensorScreenModel,
    comment: String
) {
    viewModel.setFuelTableComment(comment)
}

private fun onCommentFocusChanged(
    isInitialized: MutableState<Boolean>,
    isCommentTextFiledFocused: MutableState<Boolean>,
    viewModel: FuelTableSensorScreenModel,
    focusState: FocusState
) {
    // Before initialization the focus flag is left untouched and nothing is saved.
    if (!isInitialized.value) return
    // The flag follows the comment field's focus in both directions, so callers can tell when the
    // comment is being edited.
    isCommentTextFiledFocused.value = focusState.isFocused
    // Losing focus is the point at which comment edits reach local storage.
    if (!focusState.isFocused) {
        viewModel.saveTableDataToLocalStorage()
    }
}

private fun onSaveTableClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel,
    context: Context
) {
    // Clearing focus first lets a field being edited lose focus before the export is written.
    focusManager.clearFocus()
    viewModel.saveFuelTableDataToDownloads(context)
    // The long toast ("table saved in the Downloads folder") is shown as soon as
    // saveFuelTableDataToDownloads returns.
    Toast.makeText(
        context,
        "Таблица сохранена в папке Downloads",
        Toast.LENGTH_LONG
    ).show()
}

private fun onShareTableClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel,
    context: Context
) {
    focusManager.clearFocus()
    // Sharing goes through the model with the given context; no toast is shown for this action.
    viewModel.shareFuelTableData(context)
}

private fun onBackClickAction(onBackClick: () -> Unit) {
    // Plain pass-through, so the back action is called the same way as the other handlers.
    onBackClick()
}

private fun hideChart(isShowChart: MutableState<Boolean>) {
    // Counterpart to onShowChartClick: it only resets the flag and leaves the table rows
    // unchanged.
    isShowChart.value = false
}

private fun onConnectionAction(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<FuelSensorSharedState>
) {
    val state = sharedUiState.value
    // Only CONNECTING sends the user back; every other connection state, CONNECTED included, goes
    // to the main screen.
    if (state.connectionState == BleDeviceConnectionState.CONNECTING) {
        onBackClick()
    } else {
        onMainClick()
    }
}

/**
 * Medium preview at 640x820 dp with a fake model seeded with seven rows, step 10 and a CONNECTED
 * state; it has enough rows for onShowChartClick to open the chart.
 */
@Preview(showBackground = true, widthDp = 640, heightDp = 820)
@Composable
fun FuelTableSensorTableViewPreview() {
    ArnaviSensorConfiguratorTheme {
        FuelTableSensorTableView(
            model = FakeFuelTableSensorScreenModel(
                initialSharedState = FuelSensorSharedState(connectionState = BleDeviceConnectionState.CONNECTED),
                initialTableState = FuelTableViewState(
                    rows = mutableStateListOf(
                        FuelTableRow(0.0, 3.0),
                        FuelTableRow(33.0, 215.0),
                        FuelTableRow(66.7, 431.0),
                        FuelTableRow(100.0, 647.0),
                        FuelTableRow(133.4, 863.0),
                        FuelTableRow(166.7, 1080.0),
                        FuelTableRow(200.1, 1300.0)
                    ),
                    step = 10,
                    stepRaw = TextFieldValue("10"),
                    comments = "Опорная таблица для тестирования графика"
                )
            ),
            onBackClick = {},
            onMainClick = {},
            onFirstAction = {},
            onSecondAction = {}
        )
    }
}

/**
 * Narrow 320x640 dp preview with the same seven rows and step, for checking layout on small
 * widths.
 */
@Preview(name = "Fuel Table Sensor Small Preview", showBackground = true, widthDp = 320, heightDp = 640)
@Composable
fun FuelTableSensorTableViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        FuelTableSensorTableView(
            model = FakeFuelTableSensorScreenModel(
                initialSharedState = FuelSensorSharedState(connectionState = BleDeviceConnectionState.CONNECTED),
                initialTableState = FuelTableViewState(
                    rows = mutableStateListOf(
                        FuelTableRow(0.0, 3.0),
                        FuelTableRow(33.0, 215.0),
                        FuelTableRow(66.7, 431.0),
                        FuelTableRow(100.0, 647.0),
                        FuelTableRow(133.4, 863.0),
                        FuelTableRow(166.7, 1080.0),
                        FuelTableRow(200.1, 1300.0)
                    ),
                    step = 10,
                    stepRaw = TextFieldValue("10"),
                    comments = "Таблица с малой шириной экрана"
                )
            ),
            onBackClick = {},
            onMainClick = {},
            onFirstAction = {},
            onSecondAction = {}
        )
    }
}

/**
 * Large 900x1800 dp preview with 41 rows running from 0.0 to 1000.0 in steps of 25, for checking a
 * long, scrolling table.
 */
@Preview(name = "Fuel Table Sensor Big Preview", showBackground = true, widthDp = 900, heightDp = 1800)
@Composable
fun FuelTableSensorTableViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        FuelTableSensorTableView(
            model = FakeFuelTableSensorScreenModel(
                initialSharedState = FuelSensorSharedState(connectionState = BleDeviceConnectionState.CONNECTED),
                initialTableState = FuelTableViewState(
                    rows = mutableStateListOf(
                        FuelTableRow(0.0, 3.0),
                        FuelTableRow(25.0, 162.0),
                        FuelTableRow(50.0, 322.0),
                        FuelTableRow(75.0, 482.0),
                        FuelTableRow(100.0, 671.0),
                        FuelTableRow(125.0, 807.0),
                        FuelTableRow(150.0, 967.0),
                        FuelTableRow(175.0, 1127.0),
                        FuelTableRow(200.0, 1288.0),
                        FuelTableRow(225.0, 1448.0),
                        FuelTableRow(250.0, 1608.0),
                        FuelTableRow(275.0, 1768.0),
                        FuelTableRow(300.0, 1928.0),
                        FuelTableRow(325.0, 2088.0),
                        FuelTableRow(350.0, 2248.0),
                        FuelTableRow(375.0, 2408.0),
                        FuelTableRow(400.0, 2568.0),
                        FuelTableRow(425.0, 2728.0),
                        FuelTableRow(450.0, 2888.0),
                        FuelTableRow(475.0, 3048.0),
                        FuelTableRow(500.0, 3208.0),
                        FuelTableRow(525.0, 3368.0),
                        FuelTableRow(550.0, 3528.0),
                        FuelTableRow(575.0, 3688.0),
                        FuelTableRow(600.0, 3848.0),
                        FuelTableRow(625.0, 4008.0),
                        FuelTableRow(650.0, 4168.0),
                        FuelTableRow(675.0, 4328.0),
                        FuelTableRow(700.0, 4488.0),
                        FuelTableRow(725.0, 4648.0),
                        FuelTableRow(750.0, 4808.0),
                        FuelTableRow(775.0, 4968.0),
                        FuelTableRow(800.0, 5128.0),
                        FuelTableRow(825.0, 5288.0),
                        FuelTableRow(850.0, 5448.0),
                        FuelTableRow(875.0, 5608.0),
                        FuelTableRow(900.0, 5768.0),
                        FuelTableRow(925.0, 5928.0),
                        FuelTableRow(950.0, 6088.0),
                        FuelTableRow(975.0, 6248.0),
                        FuelTableRow(1000.0, 6408.0)
                    ),
                    step = 25,
                    stepRaw = TextFieldValue("25"),
                    comments = "Таблица с маленькой шириной экрана, но большой высотой. Проверяет компактное отображение."
                )
            ),
            onBackClick = {},
            onMainClick = {},
            onFirstAction = {},
            onSecondAction = {}
        )
    }
}
