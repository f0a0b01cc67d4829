/*
 * Hosts the HLS sensor screens in a NavHost keyed by string routes, passing one HlsSharedViewModel
 * to every screen so connection and sensor data persist while the user moves between them.
 * "deviceMain" is the start destination and stays at the bottom of the back stack. Sibling screens
 * replace one another by popping the current entry before navigating, so the stack holds at most
 * main plus one other screen. The screens' own back callbacks call the caller's onBackClick to
 * leave the whole flow, and a one-time effect connects to the supplied device.
 */
package com.gardato.arnavisensorconfigurator.compose.hls.navigation

import android.Manifest
import android.bluetooth.BluetoothDevice
import androidx.activity.compose.BackHandler
import androidx.annotation.RequiresPermission
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.gardato.arnavisensorconfigurator.compose.firmware.SensorFirmwareView
import com.gardato.arnavisensorconfigurator.compose.hls.main.HlsSensorMainView
import com.gardato.arnavisensorconfigurator.compose.hls.settings.HlsSensorSettingsView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.FuelTableSensorNavigationBarView
import com.gardato.arnavisensorconfigurator.compose.service.FuelTableSensorServiceView
import com.gardato.arnavisensorconfigurator.compose.table.FuelTableSensorTableView
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * HLS Sensor Navigation View
 */
@RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN])
@Composable
fun HlsSensorNavigationView(
    viewModel: HlsSharedViewModel = viewModel(),
    device:BluetoothDevice? = null,
    onBackClick: () -> Unit = {}
) {
    // Remembered so the same controller, and its back stack, survives recomposition; every route
    // lambda below navigates through this one instance.
    val navController = rememberNavController()

    // Enter and exit transitions are None, so screens swap without animation.
    NavHost(
        navController = navController,
        startDestination = "deviceMain",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None }
    ) {
        // Main Screen
        composable("deviceMain") {
            // Screens opened from main are pushed on top of it, giving [main, X]; the back
            // callback does not pop but hands control to the caller.
            HlsSensorMainView(
                viewModel = viewModel,
                onBackClick = {
                    onBackClick()
                },
                onSettingsClick = {
                    navController.navigate("deviceSettings")
                },
                onTableClick = {
                    navController.navigate("deviceTable")
                },
                onServiceClick = {
                    navController.navigate("deviceService")
                }
            )
        }

        // Settings Screen
        composable("deviceSettings") {
            // Each sibling link pops first, then navigates: from [main, settings], choosing
            // service gives [main] and then [main, service], so siblings never pile up.
            HlsSensorSettingsView(
                viewModel = viewModel,
                onMainClick = {
                    navController.popBackStack("deviceMain", inclusive = false)
                },
                onServiceClick = {
                    navController.popBackStack()
                    navController.navigate("deviceService")
                },
                onTableClick = {
                    navController.popBackStack()
                    navController.navigate("deviceTable")
                },
                onBackClick = {
                    onBackClick()
                }
            )
        }

        // Service Screen
        composable("deviceService") {
            // Uses the same swap pattern as settings, plus a firmware route that replaces service
            // rather than stacking on it.
            FuelTableSensorServiceView(
                viewModel = viewModel,
                onMainClick = {
                    navController.popBackStack("deviceMain", inclusive = false)
                },
                onSettingsClick = {
                    navController.popBackStack()
                    navController.navigate("deviceSettings")
                },
                onTableClick = {
                    navController.popBackStack()
                    navController.navigate("deviceTable")
                },
                onBackClick = {
                    onBackClick()
                },
                onFirmwareClick = {
                    navController.popBackStack()
                    navController.navigate("deviceFirmware")
                }
            )
        }

        // Firmware Screen
        composable("deviceFirmware") {
            // Receives the firmware UI state and method references from the shared view model
            // instead of the whole view model, and a navigation bar passed in as a slot.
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
                    FuelTableSensorNavigationBarView(
                        selectedIndex = 3,
                        onMainClick = {
                            navController.popBackStack("deviceMain", inclusive = false)
                        },
                        onSettingsClick = {
                            navController.popBackStack()
                            navController.navigate("deviceSettings")
                        },
                        onTableClick = {
                            navController.popBackStack()
                            navController.navigate("deviceTable")
                        }
                    )
                }
            )
        }

        // Table Graph Screen
        composable("deviceTable") {
            // The table screen uses the same swap pattern, and main is reached by popping back to
            // the start entry.
            FuelTableSensorTableView(
                viewModel = viewModel,
                onMainClick = {
                    navController.popBackStack("deviceMain", inclusive = false)
                },
                onSettingsClick = {
                    navController.popBackStack()
                    navController.navigate("deviceSettings")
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
    }

    // Auto-connect to the provided device
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once when this view enters composition and not on
        // recomposition, so a different device passed later is not connected; with a null device
        // nothing connects.
        device?.let {
            viewModel.connect(it)
        }
    }

    // Back handler is registered but disabled
    BackHandler(enabled = false) {
        // With enabled = false this block never runs; system back is left to the NavHost, which
        // pops its own back stack.
        onBackClick()
    }
}

/**
 * Preview composable for Hls Sensor Navigation View
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
fun HlsSensorNavigationViewPreview() {
    // The preview renders only the app theme with empty content.
    ArnaviSensorConfiguratorTheme {
    }
}
