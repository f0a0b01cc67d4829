/*
 * Shows a Bluetooth sensor's four screens (main, settings, service, firmware) in one navigation
 * graph that shares a single BrsSharedViewModel, so state held there stays the same when screens
 * switch. From settings, service and firmware, switching screens first pops the current entry and
 * then navigates, which replaces the screen instead of stacking it. Every screen's back button and
 * the system back button call the caller's onBackClick, which leaves the whole graph. A device
 * that is passed in is connected once, when the view first enters composition.
 */
package com.gardato.arnavisensorconfigurator.compose.brs.navigation

import android.bluetooth.BluetoothDevice
import androidx.activity.compose.BackHandler
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.gardato.arnavisensorconfigurator.compose.brs.main.BrsSensorMainView
import com.gardato.arnavisensorconfigurator.compose.brs.service.BrsSensorServiceView
import com.gardato.arnavisensorconfigurator.compose.brs.settings.BrsSensorSettingsView
import com.gardato.arnavisensorconfigurator.compose.firmware.SensorFirmwareView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

@Composable
fun BrsSensorNavigationView(
    viewModel: BrsSharedViewModel = viewModel(),
    device: BluetoothDevice? = null,
    onBackClick: () -> Unit = {}
) {
    // The controller is remembered across recompositions, so the back stack and current
    // destination survive redraws.
    val navController = rememberNavController()

    // Transitions are disabled, so a screen switch looks like an instant tab change rather than a
    // slide.
    NavHost(
        navController = navController,
        startDestination = "deviceMain",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None }
    ) {
        composable("deviceMain") {
            // Only the main screen navigates without popping, so settings or service is pushed on
            // top of main.
            BrsSensorMainView(
                viewModel = viewModel,
                onBackClick = { onBackClick() },
                onSettingsClick = { navController.navigate("deviceSettings") },
                onServiceClick = { navController.navigate("deviceService") }
            )
        }

        composable("deviceSettings") {
            BrsSensorSettingsView(
                viewModel = viewModel,
                onMainClick = {
                    navController.popBackStack()
                    navController.navigate("deviceMain")
                },
                onServiceClick = {
                    navController.popBackStack()
                    navController.navigate("deviceService")
                },
                onBackClick = { onBackClick() }
            )
        }

        composable("deviceService") {
            BrsSensorServiceView(
                viewModel = viewModel,
                onMainClick = {
                    navController.popBackStack()
                    navController.navigate("deviceMain")
                },
                onSettingsClick = {
                    navController.popBackStack()
                    navController.navigate("deviceSettings")
                },
                onBackClick = { onBackClick() },
                onFirmwareClick = {
                    navController.popBackStack()
                    navController.navigate("deviceFirmware")
                }
            )
        }

        composable("deviceFirmware") {
            // The firmware screen receives plain state and function references instead of the view
            // model, and calls the shared view model's OTA methods through them.
            val firmwareUiState = viewModel.firmwareUiState

            SensorFirmwareView(
                firmwareUiState = firmwareUiState,
                onGetCurrentImageInfo = viewModel::getCurrentImageInfo,
                onSetFirmwareMode = viewModel::setFirmwareMode,
                onStartOTALoading = viewModel::startOTALoading,
                onDismissOTAErrorMessage = viewModel::dismissOTAErrorMessage,
                onClearOTACurrentCommand = viewModel::clearOTACurrentCommand,
                onClearCommandSentFlag = viewModel::clearCommandSentFlag,
                onBackClick = {
                    navController.popBackStack()
                    navController.navigate("deviceService")
                },
                navigationBar = {
                    SensorNavigationBarView(
                        selectedIndex = 2,
                        onMainClick = {
                            navController.popBackStack()
                            navController.navigate("deviceMain")
                        },
                        onSettingsClick = {
                            navController.popBackStack()
                            navController.navigate("deviceSettings")
                        }
                    )
                }
            )
        }
    }

    // The Unit key runs this once per entry into composition, not on each recomposition. A null
    // device, as in the preview, skips connecting.
    LaunchedEffect(Unit) {
        device?.let {
            viewModel.connect(it)
        }
    }

    // Handle back navigation
    BackHandler {
        onBackClick()
    }

}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun BrsSensorNavigationViewPreview() {
    ArnaviSensorConfiguratorTheme {
        // Default arguments are used here: viewModel() supplies the model and no device is
        // connected.
        BrsSensorNavigationView()
    }
}
