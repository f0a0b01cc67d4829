/*
 * Builds the fuel table screen and the handlers its table content calls. The composable collects
 * shared and table state from the view model with lifecycle awareness and keeps local UI state:
 * focus requesters, chart visibility, a comment-focus flag and an initialization flag. It passes
 * all of this to FuelTableSensorScaffoldContent inside a Scaffold. The internal functions are the
 * actions that content wires to its fields and buttons: most clear focus first and then call view
 * model mutators, and several then call saveTableDataToLocalStorage so the stored table tracks
 * each edit. Focus handlers do nothing until a LaunchedEffect sets the initialization flag, and
 * the connecting and chart overlays are layered over the Scaffold in the enclosing Box.
 */
package com.gardato.arnavisensorconfigurator.compose.table

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.gardato.arnavisensorconfigurator.compose.chart.LineGraphScreen
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.FuelTableSensorNavigationBarView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.FuelTableSensorScreenModel
import com.gardato.arnavisensorconfigurator.state.FuelSensorSharedState
import com.gardato.arnavisensorconfigurator.state.FuelTableViewState
import android.content.Context
import android.widget.Toast

// Fuel table screen: scaffold with navigation bar and table content,
// the device connection overlay, the chart panel and back handling.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun FuelTableSensorTableView(
    viewModel: FuelTableSensorScreenModel,
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
) {
    // Both flows are collected as State objects rather than values, so the helper functions below
    // read the current value when they run, not a snapshot from composition.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()
    val tableUiState = viewModel.tableUiState.collectAsStateWithLifecycle()
    val scrollState = rememberScrollState()
    val stepTextFieldFocusRequester = remember { FocusRequester() }
    val commentFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Mirrors whether the comment field has focus; only onCommentFocusChanged writes it.
    val isCommentTextFiledFocused = remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val isShowChart = remember {
        mutableStateOf(false)
    }
    // Stays false through the first composition, so focus callbacks fired while fields are first
    // laid out are ignored by onStepFocusChanged and onCommentFocusChanged.
    val isInitialized = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Scaffold(
            topBar = { ComposableSingletons.topBarTitle() },
            bottomBar = {
                FuelTableSensorNavigationBarView(
                    selectedIndex = 2,
                    onMainClick = onMainClick,
                    onSettingsClick = onSettingsClick,
                    onServiceClick = onServiceClick
                )
            },
        ) {
            // The trailing it is the Scaffold's content padding, passed last so the content can
            // keep clear of the top and bottom bars.
            FuelTableSensorScaffoldContent(focusManager,
                scrollState,
                sharedUiState,
                viewModel,
                stepTextFieldFocusRequester,
                keyboardController,
                tableUiState,
                isInitialized,
                isShowChart,
                commentFocusRequester,
                isCommentTextFiledFocused,
                context,
                it)
        }
        // Drawn after the Scaffold in the same Box, so the connection view sits on top of the
        // table while the state is CONNECTING and disappears when the state changes.
        if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
            val isRequestServices = sharedUiState.value.isRequestServices
            DeviceConnectionView(
                isRequestServices,
                onBackClick = {
                    onBackClickAction(onBackClick)
                }
            )
        }
        // The chart panel is drawn after the Scaffold inside the Box, so it covers the whole
        // screen on a white background. Tapping anywhere on it passes the flag to hideChart.
        if(isShowChart.value) {
            val rows = tableUiState.value.rows
            // level and litres are taken from the same rows in the same order, so the two lists
            // always have equal length and index i of each describes row i.
            val level = rows.map { it.level }
            val litres = rows.map { it.litres }

            Column(
                modifier = Modifier
                    .background(Color.White)
                    .fillMaxSize()
                    .padding(start = 5.dp, top = 15.dp, end = 15.dp, bottom = 5.dp)
                    .clickable {
                        hideChart(isShowChart)
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LineGraphScreen(level, litres)
            }
        }
    }
    // Keyed on Unit, this runs once each time the screen enters composition; the flag is set
    // before loading so focus changes caused by the loaded data are already handled.
    LaunchedEffect(Unit) {
            isInitialized.value = true
        viewModel.loadTableDataFromLocalStorage()
    }
    // While this screen is composed, system back goes to onSystemBack instead of the default back
    // action.
    BackHandler {
        onSystemBack(onBackClick, onMainClick, sharedUiState)
    }
}

/**
 * Calls the view model to move the step selection to the end, then requests focus on the step
 * field.
 */
internal fun setStepToEndAndFocus(
    viewModel: FuelTableSensorScreenModel,
    stepTextFieldFocusRequester: FocusRequester
) {
    // The selection is updated before focus is requested.
    viewModel.setFuelTableRawStepSelectionToEnd()
    stepTextFieldFocusRequester.requestFocus()
}

internal fun updateStepRawValue(
    viewModel: FuelTableSensorScreenModel,
    newValue: TextFieldValue
) {
    viewModel.setFuelTableRawStep(newValue)
}

/**
 * Hiding the keyboard and clearing focus also triggers the focus-loss handlers, so an IME action
 * on the step or comment field leads to a save.
 */
internal fun hideKeyboardAndClearFocus(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    keyboardActionScope: KeyboardActionScope
) {
    keyboardController?.hide()
    focusManager.clearFocus()
}

// When the step field loses focus, the entered step is clamped to 1..100 and saved.
internal fun onStepFocusChanged(
    isInitialized: MutableState<Boolean>,
    viewModel: FuelTableSensorScreenModel,
    tableUiState: State<FuelTableViewState>,
    focusState: FocusState
) {
    // Runs only when the field loses focus after initialization; gaining focus returns early.
    // Examples: "250" becomes 100, "0" or "-5" becomes 1, and "abc" or "" becomes 1.
    if (!isInitialized.value || focusState.isFocused) return

    val rawStep = tableUiState.value.stepRaw.text
    var step = 1

    if (rawStep.isNotEmpty()) {
        step = rawStep.toIntOrNull() ?: 1
        if (step > 100) step = 100
        if (step < 1) step = 1
    }

    // The raw text is rewritten with the clamped number, so the field shows "100" rather than
    // "250" once it loses focus.
    viewModel.setFuelTableRawStep(TextFieldValue(step.toString()))
    viewModel.setFuelTableStep(step)
    viewModel.saveTableDataToLocalStorage()
}

internal fun onAddRowClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel
) {
    // Clearing focus first lets a pending step or comment edit commit through its focus handler
    // before the row change is saved.
    focusManager.clearFocus()
    viewModel.addFuelTableRow()
    viewModel.saveTableDataToLocalStorage()
}

internal fun onRemoveRowClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel
) {
    focusManager.clearFocus()
    viewModel.removeLastFuelTableRow()
    viewModel.saveTableDataToLocalStorage()
}

internal fun onClearTableClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel
) {
    focusManager.clearFocus()
    viewModel.clearFuelTable()
    viewModel.saveTableDataToLocalStorage()
}

internal fun onShowChartClick(
    focusManager: FocusManager,
    isShowChart: MutableState<Boolean>,
    tableUiState: State<FuelTableViewState>
) {
    focusManager.clearFocus()
    // A line needs at least two points, so with zero or one row the tap only clears focus and the
    // chart stays hidden.
    if (tableUiState.value.rows.size >= 2) {
        isShowChart.value = true
    }
}

internal fun updateFuelTableComment(
    viewModel: FuelTableSensorScreenModel,
    comment: String
) {
    // Only updates the view model; saving happens later, when the comment field loses focus.
    viewModel.setFuelTableComment(comment)
}

internal fun onCommentFocusChanged(
    isInitialized: MutableState<Boolean>,
    isCommentTextFiledFocused: MutableState<Boolean>,
    viewModel: FuelTableSensorScreenModel,
    focusState: FocusState
) {
    if (!isInitialized.value) return
    // Tracks both gain and loss, but saves only on loss, so typing does not save after each
    // keystroke.
    isCommentTextFiledFocused.value = focusState.isFocused
    if (!focusState.isFocused) {
        viewModel.saveTableDataToLocalStorage()
    }
}

internal fun onSaveTableClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel,
    context: Context
) {
    focusManager.clearFocus()
    viewModel.saveFuelTableDataToDownloads(context)
    // The toast is shown right after the save call returns.
    Toast.makeText(
        context,
        "Таблица сохранена в папке Downloads",
        Toast.LENGTH_LONG
    ).show()
}

internal fun onShareTableClick(
    focusManager: FocusManager,
    viewModel: FuelTableSensorScreenModel,
    context: Context
) {
    focusManager.clearFocus()
    // The context is passed through to the view model for sharing.
    viewModel.shareFuelTableData(context)
}

private fun onBackClickAction(onBackClick: () -> Unit) {
    onBackClick()
}

private fun hideChart(isShowChart: MutableState<Boolean>) {
    isShowChart.value = false
}

private fun onSystemBack(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<FuelSensorSharedState>
) {
    val state = sharedUiState.value
    // While connecting, system back acts like the overlay's back button; otherwise it switches to
    // the main tab through onMainClick rather than leaving the screen.
    if (state.connectionState == BleDeviceConnectionState.CONNECTING) {
        onBackClick()
    } else {
        onMainClick()
    }
}
