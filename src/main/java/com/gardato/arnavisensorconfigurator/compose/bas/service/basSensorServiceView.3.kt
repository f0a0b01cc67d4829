package com.gardato.arnavisensorconfigurator.compose.bas.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import org.koin.compose.getKoin

/**
 * Dialog visibility is local UI state; auth, restart and password changes go through the view
 * model, and navigation is left to the callbacks.
 */
@Composable
fun BasSensorServiceView(
    viewModel: BasSharedViewModel,
    onFirmwareClick: () -> Unit,
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    val sharedUiState by viewModel.sharedUiState.collectAsState()
    // remember keeps these flags across recompositions but not when the composable leaves the
    // composition.
    val isShowAuthDialog = remember { mutableStateOf(false) }
    val isShowManualStartDialog = remember { mutableStateOf(false) }
    val isShowPasswordChangeDialog = remember { mutableStateOf(false) }
    val isShowRestartDialog = remember { mutableStateOf(false) }

    fun isPasswordConfirmed(): Boolean {
        // Comparing with true makes null count as unconfirmed, so protected actions stay blocked
        // until it is explicitly true.
        return sharedUiState.isPasswordConfirmed == true
    }

    // Only CONNECTING counts; every other connection state is treated as not reconnecting.
    fun isReconnecting(): Boolean = sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING

    fun showRestartDialogIfPasswordConfirmed() {
        if (isPasswordConfirmed()) {
            isShowRestartDialog.value = true
        }
    }

    fun showPasswordChangeDialogIfConfirmed() {
        if (isPasswordConfirmed()) {
            isShowPasswordChangeDialog.value = true
        }
    }

    // Taps before confirmation are ignored silently, with no prompt.
    fun onFirmwareClickIfConfirmed() {
        if (isPasswordConfirmed()) {
            onFirmwareClick()
        }
    }

    fun showManualStartDialog() {
        isShowManualStartDialog.value = true
    }

    fun showAuthDialogIfNotConfirmed() {
        if (isPasswordConfirmed().not()) {
            isShowAuthDialog.value = true
        }
    }

    fun hideAuthDialog() {
        isShowAuthDialog.value = false
    }

    fun submitAuth(password: String) {
        // The dialog closes before the result is known, whether the password is accepted or not.
        isShowAuthDialog.value = false
        viewModel.auth(password)
    }

    fun ManualStartDialogSubmit(){
        isShowManualStartDialog.value = false
        viewModel.resetManualMode()
        // Mode 0 goes to the main screen; every other value goes to settings.
        val isSilenceDetection = sharedUiState.detectionModeValue == 0
        if (isSilenceDetection) {
            onMainClick()
        } else {
            onSettingsClick()
        }
    }

    fun hideManualStartDialog() {
        isShowManualStartDialog.value = false
    }

    fun restartAndHideDialog() {
        isShowRestartDialog.value = false
        viewModel.restartCommand()
    }

    fun hideRestartDialog() {
        isShowRestartDialog.value = false
    }

    fun hidePasswordChangeDialog() {
        isShowPasswordChangeDialog.value = false
    }

    fun changePasswordAndHide(password: String) {
        isShowPasswordChangeDialog.value = false
        viewModel.changePassword(password)
    }

    // While the device is still connecting, go back instead of to the main screen
    fun onBackOrMain() {
        if (isReconnecting()) {
            onBackClick()
        } else {
            onMainClick()
        }
    }

}

/**
 * The view model comes from Koin, so Koin must already be started for this to render.
 */
@Composable
fun BasSensorServiceViewPreview() {
    ArnaviSensorConfiguratorTheme{
        BasSensorServiceView(
            viewModel = getKoin().get<BasSharedViewModel>(),
            onBackClick = { },
            onMainClick = { },
            onSettingsClick = { },
            onFirmwareClick = { }
        )
    }
}

@Composable
fun BasSensorServiceViewSmallPreview() {
    ArnaviSensorConfiguratorTheme{
        BasSensorServiceView(
            viewModel = getKoin().get<BasSharedViewModel>(),
            onBackClick = { },
            onMainClick = { },
            onSettingsClick = { },
            onFirmwareClick = { }
        )
    }
}

@Composable
fun BasSensorServiceViewBigPreview() {
    ArnaviSensorConfiguratorTheme{
        BasSensorServiceView(
            viewModel = getKoin().get<BasSharedViewModel>(),
            onBackClick = { },
            onMainClick = { },
            onSettingsClick = { },
            onFirmwareClick = { }
        )
    }
}
