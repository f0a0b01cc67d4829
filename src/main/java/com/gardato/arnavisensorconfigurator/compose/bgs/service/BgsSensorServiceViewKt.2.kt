package com.gardato.arnavisensorconfigurator.compose.bgs.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

// Click and dialog handlers of the BGS sensor service screen, plus the preview composables.

internal fun showRestartIfConfirmed(
    isShowRestartDialog: MutableState<Boolean>,
    sharedUiState: State<BgsSensorSharedState>
) {
    // The restart dialog is shown only if the password has been confirmed
    if (sharedUiState.value.isPasswordConfirmed == true) {
        isShowRestartDialog.value = true
    }
}

internal fun showPasswordChangeIfConfirmed(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    sharedUiState: State<BgsSensorSharedState>
) {
    // The password change dialog is shown only if the password has been confirmed
    if (sharedUiState.value.isPasswordConfirmed == true) {
        isShowPasswordChangeDialog.value = true
    }
}

internal fun runFirmwareIfConfirmed(
    onFirmwareClick: () -> Unit,
    sharedUiState: State<BgsSensorSharedState>
) {
    // The firmware callback runs only if the password has been confirmed
    if (sharedUiState.value.isPasswordConfirmed == true) {
        onFirmwareClick()
    }
}

/**
 * isPasswordConfirmed is compared with true, so anything but true, null included, counts as
 * unconfirmed. This guard and the three above are exact opposites, so a click opens either the
 * auth dialog or the protected action, never both.
 */
internal fun showAuthIfNotConfirmed(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiState: State<BgsSensorSharedState>
) {
    // We show an auth dialog only if password has not been confirmed yet
    if (sharedUiState.value.isPasswordConfirmed != true) {
        isShowAuthDialog.value = true
    }
}

internal fun hideAuthDialog(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

internal fun authenticate(
    isShowAuthDialog: MutableState<Boolean>,
    viewModel: BgsSharedViewModel,
    password: String
) {
    // The dialog closes before auth is requested, so it stays closed whatever the result. Nothing
    // here reopens it on a wrong password.
    isShowAuthDialog.value = false
    viewModel.auth(password)
}

internal fun restartAndHide(
    isShowRestartDialog: MutableState<Boolean>,
    viewModel: BgsSharedViewModel
) {
    // The dialog is hidden before the restart command is sent, so it is already closed even if the
    // command throws.
    isShowRestartDialog.value = false
    viewModel.restartCommand()
}

internal fun hideRestartDialog(isShowRestartDialog: MutableState<Boolean>) {
    isShowRestartDialog.value = false
}

internal fun hidePasswordChangeDialog(isShowPasswordChangeDialog: MutableState<Boolean>) {
    isShowPasswordChangeDialog.value = false
}

internal fun changePasswordAndHide(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    viewModel: BgsSharedViewModel,
    password: String
) {
    // The new password is handed to the view model only after the dialog is closed, so it cannot
    // be submitted twice from the same dialog.
    isShowPasswordChangeDialog.value = false
    viewModel.changePassword(password)
}

internal fun navigateBackOrMain(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<BgsSensorSharedState>
) {
    // Only CONNECTING leads back. Every other connection state goes to the main screen.
    if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
        // While connecting, navigate back
        onBackClick()
    } else {
        // Otherwise, go to the main screen
        onMainClick()
    }
}

/**
 * Each preview renders twice, at default size and at font scale 3.0, to check the layout with very
 * large text.
 */
@Preview(name = "BgsSensorServiceViewPreview")
@Preview(name = "BgsSensorServiceViewPreview (big)", fontScale = 3.0f)
@Composable
fun BgsSensorServiceViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorServiceView(
            onBackClick = {},
            onMainClick = {},
            onFirmwareClick = {}
        )
    }
}

@Preview(name = "BgsSensorServiceViewPreview")
@Preview(name = "BgsSensorServiceViewPreview (big)", fontScale = 3.0f)
@Composable
fun BgsSensorServiceViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorServiceView(
            onBackClick = {},
            onMainClick = {},
            onFirmwareClick = {}
        )
    }
}

@Preview(name = "BgsSensorServiceViewPreview")
@Preview(name = "BgsSensorServiceViewPreview (big)", fontScale = 3.0f)
@Composable
fun BgsSensorServiceViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorServiceView(
            onBackClick = {},
            onMainClick = {},
            onFirmwareClick = {}
        )
    }
}
