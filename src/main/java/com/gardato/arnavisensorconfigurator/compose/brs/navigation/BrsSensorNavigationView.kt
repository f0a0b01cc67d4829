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

/**
 * Every destination gets the same viewModel instance, so connection and firmware state carry over
 * when switching between screens.
 */
@Composable
fun BrsSensorNavigationView(
    viewModel: BrsSharedViewModel = viewModel(),
    device: BluetoothDevice? = null,
    onBackClick: () -> Unit = {}
) {
    val navController = rememberNavController()

    NavHost(
        navController = navController,
        startDestination = "deviceMain",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None }
    ) {
        composable("deviceMain") {
            BrsSensorMainView(
                vm = viewModel,
                onDeviceSelected = { onBackClick() },
                onSettingsClick = { navController.navigate("deviceSettings") },
                onServiceClick = { navController.navigate("deviceService") }
            )
        }

        composable("deviceSettings") {
            BrsSensorSettingsView(
                sharedVM = viewModel,
                onHomeClick = {
                    navController.popBackStack()
                    navController.navigate("deviceMain")
                },
                onServiceClick = {
                    navController.popBackStack()
                    navController.navigate("deviceService")
                },
                onDisconnectClick = { onBackClick() }
            )
        }

        composable("deviceService") {
            BrsSensorServiceView(
                vm = viewModel,
                onHomeClick = {
                    navController.popBackStack()
                    navController.navigate("deviceMain")
                },
                onSettingsClick = {
                    navController.popBackStack()
                    navController.navigate("deviceSettings")
                },
                onDisconnectClick = { onBackClick() },
                onFirmwareClick = {
                    navController.popBackStack()
                    navController.navigate("deviceFirmware")
                }
            )
        }

        composable("deviceFirmware") {
            val firmwareUiState = viewModel.firmwareUiState

            SensorFirmwareView(
                firmwareUiState = firmwareUiState,
                sendBrsSensorCommand = viewModel::getCurrentImageInfo,
                setBrsSensorMode = viewModel::setFirmwareMode,
                startOTALoading = viewModel::startOTALoading,
                dismissOTAErrorMessage = viewModel::dismissOTAErrorMessage,
                clearOTACurrentCommand = viewModel::clearOTACurrentCommand,
                clearCommandSentFlag = viewModel::clearCommandSentFlag,
                onBackClick = {
                    navController.popBackStack()
                    navController.navigate("deviceService")
                },
                bottomNavigationBar = {
                    SensorNavigationBarView(
                        currentTab = 2,
                        onHomeClick = {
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

    // Keyed on Unit so the connect runs once when this view enters composition, not on every
    // recomposition. A null device, as in the preview, skips connecting.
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
        // No device is passed here, so the preview never tries to connect.
        BrsSensorNavigationView()
    }
}
