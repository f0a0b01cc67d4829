/*
 * Hosts a Bluetooth sensor's main, settings, service and firmware screens in one navigation graph.
 * Every screen gets the same BtsSharedViewModel from the caller, so state changed on one screen is
 * seen by the others. Moving between sibling screens pops the current entry before pushing the
 * next, which keeps the back stack shallow. When a device is given, a connection starts on first
 * composition, and system back leaves through onBackClick instead of moving between screens.
 */
package com.gardato.arnavisensorconfigurator.compose.bts.navigation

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
import com.gardato.arnavisensorconfigurator.compose.bts.main.BtsSensorMainView
import com.gardato.arnavisensorconfigurator.compose.bts.service.BtsSensorServiceView
import com.gardato.arnavisensorconfigurator.compose.bts.settings.BtsSensorSettingsView
import com.gardato.arnavisensorconfigurator.compose.firmware.SensorFirmwareView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * viewModel() resolves to the instance owned by the nearest ViewModelStoreOwner. A null device
 * skips the connection attempt, which is what the preview relies on.
 */
@Composable
fun BtsSensorNavigationView(
    viewModel: BtsSharedViewModel = viewModel(),
    device: BluetoothDevice? = null,
    onBackClick: () -> Unit = {},
) {
    val navController = rememberNavController()

    // With both transitions set to None, switching screens happens instantly with no animation.
    NavHost(
        navController = navController,
        startDestination = "deviceMain",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
    ) {
        composable(route = "deviceMain") {
            BtsSensorMainView(viewModel,
                onBackClick = { onBackClick() },
                onSettingsClick = { navController.navigate("deviceSettings") },
                onServiceClick = { navController.navigate("deviceService") },
            )
        }

        // Pop-then-navigate replaces the top entry. From main, opening settings gives [deviceMain,
        // deviceSettings]. Choosing Services then pops settings and pushes service, giving
        // [deviceMain, deviceService].
        composable(route = "deviceSettings") {
            BtsSensorSettingsView(viewModel = viewModel,
                onMainClick = {
                    navController.popBackStack()
                    navController.navigate("deviceMain")
                },
                onServicesClick = {
                    navController.popBackStack()
                    navController.navigate("deviceService")
                },
                onBackClick = {
                    onBackClick()
                },
            )
        }

        // Firmware is reachable only from this screen. Its back action returns here by replacing
        // the firmware entry.
        composable(route = "deviceService") {
            BtsSensorServiceView(viewModel = viewModel,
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
                },
            )
        }

        // The firmware screen receives the view model's state and individual callbacks, not the
        // view model itself.
        composable(route = "deviceFirmware") {
            SensorFirmwareView(
                firmwareUiState = viewModel.firmwareUiState,
                onGetCurrentImageInfo = { viewModel.getCurrentImageInfo() },
                onSetFirmwareMode = { imageMode ->
                    viewModel.setFirmwareMode(imageMode)
                },
                onStartOTALoading = viewModel::startOTALoading,
                onDismissOTAErrorMessage = { viewModel.dismissOTAErrorMessage() },
                onClearOTACurrentCommand = { viewModel.clearOTACurrentCommand() },
                onClearCommandSentFlag = { viewModel.clearCommandSentFlag() },
                onBackClick = {
                    navController.popBackStack()
                    navController.navigate("deviceService")
                },
            ) {
                // This trailing content supplies the navigation bar for the firmware screen, with
                // handlers for main and settings only.
                SensorNavigationBarView(2,
                    onMainClick = {
                        navController.popBackStack()
                        navController.navigate("deviceMain")
                    },
                    onSettingsClick = {
                        navController.popBackStack()
                        navController.navigate("deviceSettings")
                    },
                )
            }
        }
    }

    // The Unit key makes this run once when the composable enters composition, not on
    // recomposition. Passing a different device later does not reconnect.
    LaunchedEffect(Unit) {
        if (device != null) {
            viewModel.connect(device)
        }
    }

    // It is composed after the NavHost, so it is registered later and receives system back before
    // the graph's own handling.
    BackHandler(
        onBack = { onBackClick() },
    )
}

/**
 * Uses the default view model and a null device, so no connection is attempted.
 */
@Preview(showBackground = true)
@Composable
fun BtsSensorNavigationViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BtsSensorNavigationView(
            onBackClick = {},
        )
    }
}
