/*
 * Gates service-screen actions on the shared password flag and drives dialog visibility through
 * Compose MutableState booleans. Restart, password change and firmware run only when
 * isPasswordConfirmed equals true; any other value opens the auth dialog instead. Confirming a
 * dialog first hides it, then forwards the entered value or command to FuelTableSensorScreenModel,
 * while cancelling only hides it. The previews render the view at three screen heights.
 */
package com.gardato.arnavisensorconfigurator.compose.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import android.app.Application
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel
import com.gardato.arnavisensorconfigurator.state.FuelSensorSharedState
import com.gardato.arnavisensorconfigurator.sharedModel.FuelTableSensorScreenModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

// Dialog and button handlers of the service screen that check the password state,
// the auth and password-change actions, and the preview functions.
internal fun showRestartDialogIfConfirmed(isShowRestartDialog: MutableState<Boolean>, sharedUiState: State<FuelSensorSharedState>) {
    // Comparing with true means any other value, false included, leaves the dialog closed.
    if (sharedUiState.value.isPasswordConfirmed == true) {
        isShowRestartDialog.value = true
    }
}

internal fun showPasswordChangeDialogIfConfirmed(isShowPasswordChangeDialog: MutableState<Boolean>, sharedUiState: State<FuelSensorSharedState>) {
    if (sharedUiState.value.isPasswordConfirmed == true) {
        isShowPasswordChangeDialog.value = true
    }
}

/**
 * Unlike the other gated handlers, this invokes the callback directly instead of opening a dialog.
 */
private fun onFirmwareClickIfConfirmed(onFirmwareClick: () -> Unit, sharedUiState: State<FuelSensorSharedState>) {
    if (sharedUiState.value.isPasswordConfirmed == true) {
        onFirmwareClick()
    }
}

internal fun showAuthDialogIfNotConfirmed(isShowAuthDialog: MutableState<Boolean>, sharedUiState: State<FuelSensorSharedState>) {
    // This test is the exact opposite of the one in the gated handlers, so for any flag value
    // either the auth dialog or the protected actions can open, never both.
    if (sharedUiState.value.isPasswordConfirmed != true) {
        isShowAuthDialog.value = true
    }
}

internal fun hideAuthDialog(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

internal fun authenticate(
    isShowAuthDialog: MutableState<Boolean>,
    viewModel: FuelTableSensorScreenModel,
    password: String
) {
    // The dialog is closed before the request is sent, so it stays closed whatever auth later
    // does.
    isShowAuthDialog.value = false
    viewModel.auth(password)
}

internal fun restartCommand(isShowRestartDialog: MutableState<Boolean>, viewModel: FuelTableSensorScreenModel) {
    isShowRestartDialog.value = false
    viewModel.restartCommand()
}

internal fun hideRestartDialog(isShowRestartDialog: MutableState<Boolean>) {
    isShowRestartDialog.value = false
}

internal fun hidePasswordChangeDialog(isShowPasswordChangeDialog: MutableState<Boolean>) {
    isShowPasswordChangeDialog.value = false
}

internal fun changePasswordConfirmed(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    viewModel: FuelTableSensorScreenModel,
    password: String
) {
    // The same order as authenticate: hide first, then send the new password.
    isShowPasswordChangeDialog.value = false
    viewModel.changePassword(password)
}

internal fun goBack(onBackClick: () -> Unit) {
    onBackClick()
}

// While connecting, goes back; otherwise returns to the main screen.
internal fun onSystemBack(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<FuelSensorSharedState>
) {
    // Only the CONNECTING state leads to onBackClick; every other connection state calls
    // onMainClick.
    if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
        onBackClick()
    } else {
        onMainClick()
    }
}

@Composable
@Preview(
    name = "Main Preview",
    device = "spec:width=411dp,height=891dp,dpi=420",
)
fun FuelTableSensorServiceViewPreview() = ArnaviSensorConfiguratorTheme {
    // Each preview builds its view model on a new Application instance that is not attached to a
    // running app.
    FuelTableSensorServiceView(BlsSharedViewModel(Application()))
}

@Composable
@Preview(
    name = "Small Preview",
    device = "spec:width=411dp,height=195dp,dpi=100",
)
/**
 * A 195dp height at 100 dpi shows the layout on a very short screen.
 */
fun FuelTableSensorServiceViewSmallPreview() = ArnaviSensorConfiguratorTheme {
    FuelTableSensorServiceView(BlsSharedViewModel(Application()))
}

@Composable
@Preview(
    name = "Big Preview",
    device = "spec:width=411dp,height=2914dp,dpi=420",
)
/**
 * The 2914dp height gives the layout a very tall canvas.
 */
fun FuelTableSensorServiceViewBigPreview() = ArnaviSensorConfiguratorTheme {
    FuelTableSensorServiceView(BlsSharedViewModel(Application()))

}
