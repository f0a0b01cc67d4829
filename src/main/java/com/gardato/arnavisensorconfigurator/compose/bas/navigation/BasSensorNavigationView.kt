/*
 * Hosts the BAS sensor screens in one NavHost whose four routes all share the same
 * BasSharedViewModel, and starts a connection to the given Bluetooth device when the composable
 * first enters composition. Each screen's tab callbacks navigate. Returning to main pops back to
 * "deviceMain". Going to any other tab pops the current entry and pushes the target, so the stack
 * is "deviceMain" plus at most one more screen. Shared UI state collected here decides whether a
 * store-mode warning dialog is drawn over whichever screen is shown. Back actions from the screens
 * go to the caller's onBackClick.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.navigation

import android.bluetooth.BluetoothDevice
import androidx.activity.compose.BackHandler
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.gardato.arnavisensorconfigurator.compose.bas.main.BasSensorMainView
import com.gardato.arnavisensorconfigurator.compose.bas.service.BasSensorServiceView
import com.gardato.arnavisensorconfigurator.compose.bas.settings.BasSensorSettingsView
import com.gardato.arnavisensorconfigurator.compose.dialog.WarningDialogView
import com.gardato.arnavisensorconfigurator.compose.firmware.SensorFirmwareView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * The defaults let the preview call this with no arguments. With a null device, no connection is
 * started, and viewModel() supplies the instance scoped to the nearest ViewModelStoreOwner.
 */
@Composable
fun BasSensorNavigationView(
    viewModel: BasSharedViewModel = viewModel(),
    device: BluetoothDevice? = null,
    onBackClick: () -> Unit = {},
) {
    val navController = rememberNavController()

    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()

    // remember has no keys, so the flag is read once while this composable stays in composition.
    // Later changes inside the view model are not picked up for the dialog condition.
    val isDontShowManualSensor = remember {
        viewModel.isDontShowManualSensor()
    }

    // Held outside the NavHost, so a confirmation survives switching between tabs. Only the main
    // screen's showStoreModeWarning callback clears it, which lets the warning appear again.
    var storeModeConfirmed by remember {
        mutableStateOf(false)
    }

    // The dialog is emitted after the NavHost in this Box, so it is drawn on top of the current
    // screen.
    Box(contentAlignment = Alignment.TopStart) {
        // Transitions are disabled so that switching tabs replaces the screen at once, with no
        // animation.
        NavHost(
            navController = navController,
            startDestination = "deviceMain",
            enterTransition = {
                EnterTransition.None
            },
            exitTransition = {
                ExitTransition.None
            },
        ) {
            composable("deviceMain") { _ ->

                BasSensorMainView(
                    viewModel = viewModel,
                    onBackClick = {
                        onBackClick()
                    },
                    onSettingsClick = {
                        navController.navigate("deviceSettings")
                    },
                    onServiceClick = {
                        navController.navigate("deviceService")
                    },
                    showStoreModeWarning = {
                        storeModeConfirmed = false
                    },
                )
            }

            // onTabService pops settings before pushing service. For example,
            // main→settings→service leaves the stack as [deviceMain, deviceService], not three
            // entries.
            composable("deviceSettings") { _ ->

                BasSensorSettingsView(
                    viewModel = viewModel,
                    onTabMain = {
                        navController.popBackStack("deviceMain", inclusive = false)
                    },
                    onTabService = {
                        navController.popBackStack()
                        navController.navigate("deviceService")
                    },
                    onSettingsBackClick = {
                        onBackClick()
                    },
                )
            }

            // Every route out of service except main replaces the service entry. Firmware is
            // reached only from here.
            composable("deviceService") { _ ->
                BasSensorServiceView(
                    viewModel = viewModel,
                    onMainClick = {
                        navController.popBackStack("deviceMain", inclusive = false)
                    },
                    onSettingsClick = {
                        navController.popBackStack()
                        navController.navigate("deviceSettings")
                    },
                    onFirmwareClick = {
                        navController.popBackStack()
                        navController.navigate("deviceFirmware")
                    },
                    onBackClick = {
                        onBackClick()
                    },
                )
            }

            // The firmware screen gets the view model's state and methods as separate references
            // instead of the view model itself. Its back action swaps firmware for service rather
            // than just popping back to main.
            composable("deviceFirmware") { _ ->
                SensorFirmwareView(
                    firmwareUiState = viewModel.firmwareUiState,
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
                                navController.popBackStack("deviceMain", inclusive = false)
                            },
                            onSettingsClick = {
                                navController.popBackStack()
                                navController.navigate("deviceSettings")
                            },
                        )
                    },
                )
            }
        }
        // Warn once when the sensor is in store mode (detection mode 0)
        if (!sharedUiState.isShowManualSensor &&
            ((isDontShowManualSensor && sharedUiState.isManualSensorShowed) ||
                (!isDontShowManualSensor && !sharedUiState.isManualSensorShowed)) &&
            sharedUiState.detectionModeValue == 0 &&
            !storeModeConfirmed
        ) {
            // Beyond store mode, the dialog needs the manual not showing right now and
            // isDontShowManualSensor equal to isManualSensorShowed. For example, true/true and
            // false/false show it, while true/false does not. Closing it sets storeModeConfirmed,
            // which hides it until the main screen's showStoreModeWarning callback clears the
            // flag.
            WarningDialogView(
                warningText = "Датчик находится в режиме склад. Измерительная часть выключена.",
                onCloseEvent = {
                    storeModeConfirmed = true
                },
            )
        }
    }

    // Keyed on Unit, this runs once per entry into composition, not on recomposition. A null
    // device, as in the preview, skips connect.
    LaunchedEffect(Unit) {
        if (device != null) {
            viewModel.connect(device)
        }
    }

    BackHandler(
        enabled = false,
    ) {
        // Ignore back button click
    }
}

@Preview(
    showBackground = false,
    device = Devices.PIXEL_4_XL,
)
@Composable
fun BasSensorNavigationViewPreview() {
    // The preview passes no device, so it never connects, and the warning stays hidden unless the
    // default state reports detection mode 0.
    ArnaviSensorConfiguratorTheme {
        BasSensorNavigationView()
    }
}
