/*
 * Hosts the screens of one BLS sensor session in a Compose NavHost and gives every screen the same
 * BlsSharedViewModel, so state changed on one screen is seen by the others. The flow starts at
 * "deviceMain", which pushes the other routes. The settings, service, table and firmware screens
 * switch tabs by popping their own route and then navigating, so the target takes the place of the
 * current entry. On first composition the view model connects to the given device, if there is
 * one. System back and each screen's own back handler call onBackClick and leave the whole flow
 * rather than stepping back through routes.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.navigation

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
import com.gardato.arnavisensorconfigurator.compose.bls.main.BlsSensorMainView
import com.gardato.arnavisensorconfigurator.compose.bls.settings.BlsSensorSettingsView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.FuelTableSensorNavigationBarView
import com.gardato.arnavisensorconfigurator.compose.service.FuelTableSensorServiceView
import com.gardato.arnavisensorconfigurator.compose.table.FuelTableSensorTableView
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

@Composable
fun BlsSensorNavigationView(
    viewModel: BlsSharedViewModel = viewModel(),
    device: BluetoothDevice? = null,
    onBackClick: () -> Unit = {}
) {
    // Remembered across recompositions; every route lambda below shares this one controller and
    // back stack.
    val navController = rememberNavController()
    
    // With None transitions, switching tabs swaps screens without animation.
    NavHost(
        navController = navController,
        startDestination = "deviceMain",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None }
    ) {
        // The main screen is the only route whose tab clicks navigate without popping first, so
        // its entry stays under the pushed screen.
        composable("deviceMain") {
            BlsSensorMainView(
                viewModel = viewModel,
                onBackClick = onBackClick,
                onSettingsClick = { navController.navigate("deviceSettings") },
                onTableClick = { navController.navigate("deviceTable") },
                onServiceClick = { navController.navigate("deviceService") }
            )
        }
        
        // Every tab click here pops this route before navigating, so settings is removed rather
        // than left beneath the new screen.
        composable("deviceSettings") {
            BlsSensorSettingsView(
                viewModel = viewModel,
                onMainClick = { 
                    navController.popBackStack()
                    navController.navigate("deviceMain") 
                },
                onServiceClick = { 
                    navController.popBackStack()
                    navController.navigate("deviceService") 
                },
                onTableClick = { 
                    navController.popBackStack()
                    navController.navigate("deviceTable") 
                },
                onBackClick = onBackClick
            )
        }
        
        composable("deviceService") {
            FuelTableSensorServiceView(
                viewModel = viewModel,
                onMainClick = { 
                    navController.popBackStack()
                    navController.navigate("deviceMain") 
                },
                onSettingsClick = { 
                    navController.popBackStack()
                    navController.navigate("deviceSettings") 
                },
                onTableClick = { 
                    navController.popBackStack()
                    navController.navigate("deviceTable") 
                },
                onBackClick = onBackClick,
                onFirmwareClick = {
                    navController.popBackStack()
                    navController.navigate("deviceFirmware")
                }
            )
        }
        
        composable("deviceFirmware") {
            // Read from the shared view model each time this route composes, so the firmware
            // screen shows the current OTA state.
            val firmwareUiState = viewModel.firmwareUiState

            // Method references let the firmware screen run OTA commands on the shared view model
            // without holding the view model itself.
            com.gardato.arnavisensorconfigurator.compose.firmware.SensorFirmwareView(
                firmwareUiState = firmwareUiState,
                onGetCurrentImageInfo = viewModel::getCurrentImageInfo,
                onSetFirmwareMode = viewModel::setFirmwareMode,
                onStartOTALoading = viewModel::startOTALoading,
                onDismissOTAErrorMessage = viewModel::dismissOTAErrorMessage,
                onClearOTACurrentCommand = viewModel::clearOTACurrentCommand,
                onClearCommandSentFlag = { viewModel.clearCommandSentFlag() },
                onBackClick = {
                    navController.popBackStack()
                    navController.navigate("deviceService")
                }
            ) {
                // Passed as the firmware view's trailing content, and this bar gets handlers only
                // for main, settings and table.
                FuelTableSensorNavigationBarView(
                    selectedIndex = 3,
                    onMainClick = {
                        navController.popBackStack()
                        navController.navigate("deviceMain")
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
        }
        
        composable("deviceTable") {
            FuelTableSensorTableView(
                viewModel = viewModel,
                onMainClick = { 
                    navController.popBackStack()
                    navController.navigate("deviceMain") 
                },
                onSettingsClick = { 
                    navController.popBackStack()
                    navController.navigate("deviceSettings") 
                },
                onServiceClick = { 
                    navController.popBackStack()
                    navController.navigate("deviceService") 
                },
                onBackClick = onBackClick
            )
        }
    }

    // Keyed on Unit, so this runs once when the view enters composition. A device passed later
    // does not trigger a connect, and a null device never connects.
    LaunchedEffect(Unit) {
        if (device != null) {
            viewModel.connect(device)
        }
    }
    
    // System back press is routed to onBackClick
    BackHandler {
        // Leaves the flow as the screens' back buttons do, not by popping a route.
        onBackClick()
    }
}

@Preview(widthDp = 414, heightDp = 896, name = "iPhone XR - BLS Navigation")
@Composable
fun BlsSensorNavigationViewPreview() {
    // Uses the default viewModel() and a null device, so the preview renders the main route
    // without connecting.
    ArnaviSensorConfiguratorTheme {
        BlsSensorNavigationView()
    }
}
