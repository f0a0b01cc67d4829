/*
 * Hosts the BGs sensor's screen graph of main, settings, service and firmware pages, handing every
 * page the same shared view model so they all act on one connection and one set of state. Page
 * switches inside the graph go through a single remembered nav controller; only the firmware page
 * is given view-model method references rather than the model itself. When first composed it
 * starts a connection if a device was supplied, and it swallows the system back button, so leaving
 * the graph happens only through the pages' own back callbacks.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.navigation

import android.bluetooth.BluetoothDevice
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.gardato.arnavisensorconfigurator.compose.bgs.main.BgsSensorMainView
import com.gardato.arnavisensorconfigurator.compose.bgs.service.BgsSensorServiceView
import com.gardato.arnavisensorconfigurator.compose.bgs.settings.BgsSensorSettingsView
import com.gardato.arnavisensorconfigurator.compose.firmware.SensorFirmwareView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * BGs sensor navigation view with BLE connection management
 */
@Composable
fun BgsSensorNavigationView(
    viewModel: BgsSharedViewModel = viewModel(),
    device: BluetoothDevice? = null,
    onBackClick: () -> Unit = {}
) {
    // Remembered across recompositions; every navigation lambda below captures this one
    // controller, so they all act on the same back stack.
    val navController = rememberNavController()

    Box(
        modifier = androidx.compose.ui.Modifier,
        contentAlignment = androidx.compose.ui.Alignment.TopStart
    ) {
        // Both transitions are None, so pages swap instantly with no animation.
        NavHost(
            navController = navController,
            startDestination = "deviceMain",
            enterTransition = { androidx.compose.animation.EnterTransition.None },
            exitTransition = { androidx.compose.animation.ExitTransition.None }
        ) {
            // Start destination; from here settings and service are pushed on top with plain
            // navigate, and back leaves the whole graph through the caller's callback.
            composable("deviceMain") {
                BgsSensorMainView(
                    viewModel = viewModel,
                    onBackClick = { onBackClick() },
                    onSettingsClick = {
                        navController.navigate("deviceSettings")
                    },
                    onServiceClick = {
                        navController.navigate("deviceService")
                    }
                )
            }

            composable("deviceSettings") {
                // Sibling switches pop the current page before navigating, replacing the top entry
                // instead of stacking it; for example [main, settings] pops to [main], then
                // navigating to main gives [main, main].
                BgsSensorSettingsView(
                    viewModel = viewModel,
                    onMainClick = {
                        navController.popBackStack()
                        navController.navigate("deviceMain")
                    },
                    onServiceClick = {
                        navController.popBackStack()
                        navController.navigate("deviceService")
                    },
                    onBackClick = {
                        onBackClick()
                    }
                )
            }

            composable("deviceService") {
                // Only the service page offers the route to firmware, and it too replaces itself
                // rather than pushing.
                BgsSensorServiceView(
                    viewModel = viewModel,
                    onMainClick = {
                        navController.popBackStack()
                        navController.navigate("deviceMain")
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
                    }
                )
            }

            composable("deviceFirmware") {
                // Read on each composition of this destination and passed down whole, while the
                // actions go as bound view-model references so the firmware page never holds the
                // model.
                val firmwareState = viewModel.firmwareUiState

                // Its back action does not pop to the previous entry but replaces firmware with
                // the service page, and its navigation bar offers main and settings by the same
                // pop-then-navigate pattern.
                SensorFirmwareView(
                    firmwareUiState = firmwareState,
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
    }

    // Connect to device when navigation starts
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once when this view enters composition; a null device
        // skips connecting, and a different device passed later does not trigger a new connect.
        device?.let {
            viewModel.connect(it)
        }
    }

    // Consume the system back button
    BackHandler {
        // Back navigation is handled by individual views
    }
}


/**
 * Renders only a themed text label, with no view model, navigation graph or device.
 */
@Composable
fun BgsSensorNavigationViewPreview() {
    ArnaviSensorConfiguratorTheme {
        // Preview without a ViewModel
        Text("BGs Navigation Preview - Main View")
    }
}
