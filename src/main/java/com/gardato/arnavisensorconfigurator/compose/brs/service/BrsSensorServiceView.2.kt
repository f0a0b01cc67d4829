package com.gardato.arnavisensorconfigurator.compose.brs.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

// Handlers for the service screen: dialog and navigation actions gated on password
// confirmation, the dialog close and submit handlers, and the preview composables.

private fun showRestartDialogIfConfirmed(
    isShowRestartDialog: MutableState<Boolean>,
    sharedUiState: State<BrsSensorSharedState>
) {
    // isPasswordConfirmed is nullable, and comparing with == true treats null the same as false,
    // so the restart dialog stays hidden.
    if (sharedState(sharedUiState).isPasswordConfirmed == true) {
        isShowRestartDialog.value = true
    }
}

private fun showPasswordChangeDialogIfConfirmed(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    sharedUiState: State<BrsSensorSharedState>
) {
    // Same gate as the restart dialog: null or false leaves the password change dialog closed.
    if (sharedState(sharedUiState).isPasswordConfirmed == true) {
        isShowPasswordChangeDialog.value = true
    }
}

private fun firmwareClickIfConfirmed(
    onFirmwareClick: () -> Unit,
    sharedUiState: State<BrsSensorSharedState>
) {
    // An unconfirmed tap is ignored here and does not open the auth dialog.
    if (sharedState(sharedUiState).isPasswordConfirmed == true) {
        onFirmwareClick()
    }
}

private fun showAuthDialogIfNotConfirmed(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiState: State<BrsSensorSharedState>
) {
    // Uses != true, so a null confirmation state also opens the auth dialog. This is the exact
    // complement of the == true checks in the other handlers.
    if (sharedState(sharedUiState).isPasswordConfirmed != true) {
        isShowAuthDialog.value = true
    }
}

private fun hideAuthDialog(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

private fun submitAuth(
    isShowAuthDialog: MutableState<Boolean>,
    viewModel: BrsSharedViewModel,
    password: String
) {
    // The dialog is hidden before the password is handed to the view model, so it closes whatever
    // auth then does.
    isShowAuthDialog.value = false
    viewModel.auth(password)
}

private fun confirmRestart(
    isShowRestartDialog: MutableState<Boolean>,
    viewModel: BrsSharedViewModel
) {
    isShowRestartDialog.value = false
    // The restart command is sent only from this confirm path. hideRestartDialog closes the dialog
    // without sending anything.
    viewModel.restartCommand()
}

private fun hideRestartDialog(isShowRestartDialog: MutableState<Boolean>) {
    isShowRestartDialog.value = false
}

private fun hidePasswordChangeDialog(isShowPasswordChangeDialog: MutableState<Boolean>) {
    isShowPasswordChangeDialog.value = false
}

private fun submitPasswordChange(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    viewModel: BrsSharedViewModel,
    password: String
) {
    isShowPasswordChangeDialog.value = false
    viewModel.changePassword(password)
}

private fun invokeBackClick(onBackClick: () -> Unit) {
    onBackClick()
}

// While still connecting, go back; otherwise return to the main screen.
private fun backOrMainClick(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<BrsSensorSharedState>
) {
    if (sharedState(sharedUiState).connectionState == BleDeviceConnectionState.CONNECTING) {
        onBackClick()
    } else {
        onMainClick()
    }
}

@Composable
@Preview
fun BrsSensorServiceViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BrsSensorServiceView()
    }
}

@Composable
@Preview
fun BrsSensorServiceViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BrsSensorServiceView()
    }
}

@Composable
@Preview
fun BrsSensorServiceViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        BrsSensorServiceView()
    }
}
