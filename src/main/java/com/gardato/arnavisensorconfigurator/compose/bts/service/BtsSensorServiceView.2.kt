package com.gardato.arnavisensorconfigurator.compose.bts.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSensorSharedState
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

// Click handlers: protected actions run only once the password has been confirmed.
private fun showAuthIfNotConfirmed(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiStateDelegate: State<BtsSensorSharedState>
) {
    // Null counts as unconfirmed here too, so the auth dialog opens until the confirmation flag is
    // exactly true.
    if (sharedUiStateDelegate.value.isPasswordConfirmed != true) {
        isShowAuthDialog.value = true
    }
}

fun showRestartIfConfirmed(
    isShowRestartDialog: MutableState<Boolean>,
    sharedUiStateDelegate: State<BtsSensorSharedState>
) {
    // Unlike the auth check, a null or false flag silently ignores the click, so no restart dialog
    // opens.
    if (sharedUiStateDelegate.value.isPasswordConfirmed == true) {
        isShowRestartDialog.value = true
    }
}

fun showPasswordChangeIfConfirmed(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    sharedUiStateDelegate: State<BtsSensorSharedState>
) {
    if (sharedUiStateDelegate.value.isPasswordConfirmed == true) {
        isShowPasswordChangeDialog.value = true

    }
}

fun firmwareClickIfConfirmed(
    onFirmwareClick: () -> Unit,
    sharedUiStateDelegate: State<BtsSensorSharedState>
) {
    // The callback runs only when confirmation is exactly true; null or false drops the click.
    if (sharedUiStateDelegate.value.isPasswordConfirmed == true) {
        onFirmwareClick()
    }
}

fun dismissAuth(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

fun authSubmit(
    isShowAuthDialog: MutableState<Boolean>,
    viewModel: BtsSharedViewModel,
    password: String,
) {
    // The dialog closes before the request is sent, so the outcome comes back only through the
    // shared state.
    isShowAuthDialog.value = false
    viewModel.auth(password = password)
}

fun restartConfirm(isShowRestartDialog: MutableState<Boolean>, viewModel: BtsSharedViewModel) {
    isShowRestartDialog.value = false
    viewModel.restartCommand()
}

fun dismissRestart(isShowRestartDialog: MutableState<Boolean>) {
    isShowRestartDialog.value = false
}

fun dismissPasswordChange(isShowPasswordChangeDialog: MutableState<Boolean>) {
    isShowPasswordChangeDialog.value = false
}

fun changePasswordSubmit(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    viewModel: BtsSharedViewModel,
    password: String,
) {
    // The dialog closes before the new password is sent, and a blank password is passed through
    // unchecked.
    isShowPasswordChangeDialog.value = false
    viewModel.changePassword(password = password)
}

fun backClick(onBackClick: () -> Unit) {
    onBackClick()
}

// While still connecting, "main" behaves like "back".
fun mainClick(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiStateDelegate: State<BtsSensorSharedState>
) {
    // Only CONNECTING routes to back; every other connection state, including disconnected, goes
    // to main.
    if (sharedUiStateDelegate.value.connectionState == BleDeviceConnectionState.CONNECTING) {
        onBackClick()
    } else {
        onMainClick()
    }
}

/**
 * All three previews render the same view at different widths, relying on its default arguments.
 */
@Composable
@Preview(
    name = "small",
    showBackground = true,
    widthDp = 320,
    heightDp = 480,
    showSystemUi = false
)
fun BtsSensorServiceViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BtsSensorServiceView()
    }
}

@Composable
@Preview(
    name = "big",
    showBackground = true,
    widthDp = 700,
    heightDp = 1024,
    showSystemUi = false
)
fun BtsSensorServiceViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        BtsSensorServiceView()
    }
}

@Composable
@Preview(
    name = "xBig",
    showBackground = true,
    widthDp = 1200,
    heightDp = 1024,
    showSystemUi = false
)
fun BtsSensorServiceViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BtsSensorServiceView()
    }
}
