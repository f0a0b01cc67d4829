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
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.gardato.arnavisensorconfigurator.compose.chart.LineGraphScreen
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.FuelTableSensorNavigationBarView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.FuelTableSensorScreenModel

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
    // The State holders themselves are passed on, so their values are read inside
    // FuelTableContent. Collection pauses while the lifecycle is below STARTED.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()
    val tableUiState = viewModel.tableUiState.collectAsStateWithLifecycle()
    val scrollState = rememberScrollState()
    val stepTextFieldFocusRequester = remember { FocusRequester() }
    val commentFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val isCommentTextFiledFocused = remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val isShowChart = remember {
        mutableStateOf(false)
    }
    val isInitialized = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Scaffold(
            topBar = { },
            bottomBar = {
                FuelTableSensorNavigationBarView(
                    selectedIndex = 2,
                    onMainClick = onMainClick,
                    onSettingsClick = onSettingsClick,
                    onServiceClick = onServiceClick
                )
            },
        ) {
            // it is the Scaffold's inner padding, so the content stays clear of the bottom bar.
            FuelTableContent(focusManager,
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
        // The connection overlay is shown only while CONNECTING and, being drawn after the
        // Scaffold, sits above the table content.
        if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
            val isRequestServices = sharedUiState.value.isRequestServices
            DeviceConnectionView(
                isRequestServices,
                onClick = {
                    deviceRetryClick(onBackClick)
                }
            )
        }
        // The chart panel is drawn after the Scaffold inside the Box, so it covers the whole
        // screen on a white background. Tapping anywhere on it passes the flag to showChart.
        if(isShowChart.value) {
            val rows = tableUiState.value.rows
            // level and litres are mapped from the same rows, so both lists have equal length and
            // pair up by index.
            val level = rows.map { it.level }
            val litres = rows.map { it.litres }

            Column(
                modifier = Modifier
                    .background(Color.White)
                    .fillMaxSize()
                    .padding(start = 5.dp, top = 15.dp, end = 15.dp, bottom = 5.dp)
                    .clickable {
                        showChart(isShowChart)
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LineGraphScreen(level, litres)
            }
        }
    }
    // With the Unit key, this runs once when the screen enters composition, not on recomposition.
    // It runs again only if the screen leaves and re-enters.
    LaunchedEffect(Unit) {
            isInitialized.value = true
        viewModel.loadTableDataFromLocalStorage()
    }
    // While this screen is composed, system back goes to handleBack instead of the default back
    // action.
    BackHandler {
        handleBack(onBackClick, onMainClick, sharedUiState)
    }
}
