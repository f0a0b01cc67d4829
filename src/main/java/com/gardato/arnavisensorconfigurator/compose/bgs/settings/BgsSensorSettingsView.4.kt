/*
 * Renders the settings screen for a BGS sensor from two view-model flows: a shared connection and
 * device state, and a state specific to this screen. Until the device is connected and sensor info
 * has arrived, it shows an error view for the listed failure or idle states and a connecting view
 * for any other state. Once connected, in portrait orientation, it shows the phone layout and
 * routes its edits, focus changes, toggles, authentication and save requests back to the view
 * model. Two remembered flags gate the authentication and save dialogs. Preview functions build
 * the screen against a view model obtained from the hosting activity.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.settings

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.state.BgsSensorSharedState

/**
 * Every input except the view model has a no-op default, so callers may wire only the navigation
 * they need. onServiceClick is accepted but not passed on by this body.
 */
@Suppress("KotlinConstantConditions")
@Composable
fun BgsSensorSettingsView(
    viewModel: BgsSharedViewModel,
    onMainClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new emission recomposes the screen. Being delegated properties, these two values cannot be
    // smart-cast, which is why null checks below are repeated with the elvis operator.
    val sharedUiState by viewModel.bgsSensorSharedFlow.collectAsStateWithLifecycle()
    val settingsUiState by viewModel.bgsSensorSettingsViewState.collectAsStateWithLifecycle()

    val localConfiguration = LocalConfiguration.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Plain remember keeps these dialog flags across recompositions but not across a configuration
    // change, so a rotation or activity recreation resets both dialogs to closed.
    val isShowAuthDialog = remember { mutableStateOf(false) }
    val isShowSaveSettingsDialog = remember { mutableStateOf(false) }

    // Both conditions matter: a CONNECTED device whose bgsSensorInfo is still null takes this
    // branch and, because CONNECTED is not in the list below, shows the connecting view.
    if (
        sharedUiState.connectionState != BleDeviceConnectionState.CONNECTED
        ||
        sharedUiState.bgsSensorInfo == null
    ) {
        // Any state not named here, such as CONNECTING, falls through to the connecting view, so
        // adding a new connection state defaults it to "connecting" unless it is listed.
        if (sharedUiState.connectionState == BleDeviceConnectionState.NONE
            ||
            sharedUiState.connectionState == BleDeviceConnectionState.INVALID_DEVICE
            ||
            sharedUiState.connectionState == BleDeviceConnectionState.DISCONNECTED
            ||
            sharedUiState.connectionState == BleDeviceConnectionState.CANCELLED_BY_USER
            ||
            sharedUiState.connectionState == BleDeviceConnectionState.TIME_OUT
            ||
            sharedUiState.connectionState == BleDeviceConnectionState.SERVICE_IS_BLOCKED
            ||
            sharedUiState.connectionState == BleDeviceConnectionState.ERROR
        ) {
            BgsSensorConfigViewError(
                connectionState = sharedUiState.connectionState,
                messageError = sharedUiState.messageError,
            )
        } else {
            //connecting
            BgsSensorConfigViewConnecting()
        }
    } else {
        // Only ORIENTATION_PORTRAIT produces content; every other orientation value takes the
        // empty else branch and renders nothing.
        when (localConfiguration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // Each elvis fallback hands the phone view a default-constructed object, so it
                // never receives null even though the delegated state cannot be smart-cast after
                // the check above.
                BgsSensorConfigViewPhone(
                    isLoading = settingsUiState.isLoading,
                    isWorking = settingsUiState.isWorking,

                    isPasswordConfirmed = sharedUiState.isPasswordConfirmed,
                    bgsSensorInfo = sharedUiState.bgsSensorInfo ?: BgsSensorInfo(),
                    bgsSensorSettingsFactoryData = sharedUiState.bgsSensorFactoryData ?: BgsSensorFactoryData(),
                    bgsSensorSettingsData = sharedUiState.bgsSensorSettingsData ?: BgsSensorSettingsData(),
                    bgsSensorAnOutRecData = sharedUiState.bgsSensorAnOutRecData ?: BgsSensorAnOutRecData(),

                    latValue = settingsUiState.latRawValue,
                    lonValue = settingsUiState.lonRawValue,
                    isAltEnabled = settingsUiState.isAltEnabled,
                    onLatKeyboardAction = {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    },
                    onLatTextChange = { newValue ->
                        viewModel.setLatRawValue(newValue)
                    },
                    onLatFocusChange = { focusState ->
                        // Clamp the latitude to [-90, 90] once the field loses focus
                        if (!focusState.isFocused) {
                            // The value reads the raw text when focus is lost. For example, "95.5"
                            // becomes 90.0, "-12.3" stays -12.3, and both "" and "abc" become 0.0
                            // because an empty or unparsable string leaves the default. The
                            // normalized text, such as "90.0", is written back before the number
                            // is reported.
                            var newValue = 0.0
                            if (settingsUiState.latRawValue.isNotEmpty()) {
                                settingsUiState.latRawValue.toDoubleOrNull()?.let { newValue = it }
                                if (newValue > 90.0) {
                                    newValue = 90.0
                                }
                                if (newValue < -90.0) {
                                    newValue = -90.0
                                }
                            }
                            viewModel.setLatRawValue(newValue.toString())
                            viewModel.onLatValueChanged(newValue)
                        }
                    },
                    onLonKeyboardAction = {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    },
                    onLonTextChange = { newValue ->
                        viewModel.setLonRawValue(newValue)
                    },
                    onLonFocusChange = { focusState ->
                        // Clamp the longitude to [-180, 180] once the field loses focus
                        if (!focusState.isFocused) {
                            // This is the same rule as latitude with a wider range. "200" becomes
                            // 180.0, "-181" becomes -180.0, and empty or unparsable text becomes
                            // 0.0, which then replaces the field text as "0.0".
                            var newValue = 0.0
                            if (settingsUiState.lonRawValue.isNotEmpty()) {
                                settingsUiState.lonRawValue.toDoubleOrNull()?.let { newValue = it }
                                if (newValue > 180.0) {
                                    newValue = 180.0
                                }
                                if (newValue < -180.0) {
                                    newValue = -180.0
                                }
                            }
                            viewModel.setLonRawValue(newValue.toString())
                            viewModel.onLonValueChanged(newValue)
                        }
                    },

                    onPeriodChanged = { newValue ->
                        viewModel.onPeriodChanged(
                            newValue = newValue
                        )
                    },

                    onCheckedChanged = { checked ->
                        viewModel.onCheckAltChanged(
                            isChecked = checked
                        )
                    },

                    onSaveSettingsRequest = {
                        focusManager.clearFocus()
                        isShowSaveSettingsDialog.value = true
                    },

                    onPasswordCheck = {
                        if (sharedUiState.isPasswordConfirmed != true) {
                            // Because the check is `!= true`, a null isPasswordConfirmed counts as
                            // unconfirmed and also opens the dialog. An already confirmed password
                            // makes this a no-op.
                            isShowAuthDialog.value = true
                        }
                    },

                    onBackButtonClick = {
                        onBackClick()
                    },

                    onMainButtonClick = {
                        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
                            // The connection state is read when the button is clicked, not when
                            // the screen was composed. CONNECTING routes to the back callback and
                            // any other state routes to the main callback.
                            onBackClick()
                        } else {
                            onMainClick()
                        }
                    }
                )


                // The dialog is hidden before viewModel.auth runs, so it closes whatever the
                // authentication result is. Dismissing it only clears the flag.
                if (isShowAuthDialog.value) {
                    BgsSensorSettingsAuthDialog(
                        onDismissAuthDialog = {
                            isShowAuthDialog.value = false
                        },
                        onConfirmAuthDialog = { password ->
                            isShowAuthDialog.value = false
                            viewModel.auth(password)
                        }
                    )
                }

                // Settings are saved only through this confirmation. The request that opens this
                // dialog first clears focus, which fires the latitude and longitude focus-loss
                // handlers, so any pending text is clamped and sent to the view model before the
                // user confirms.
                if (isShowSaveSettingsDialog.value) {
                    BgsSensorSettingsSaveDataDialog(
                        onDismissSaveDialog = {
                            isShowSaveSettingsDialog.value = false
                        },
                        onConfirmSaveDialog = {
                            isShowSaveSettingsDialog.value = false
                            viewModel.saveSettings()
                        }
                    )
                }
            }

            else -> {

            }
        }
    }
}

/**
 * Each preview casts LocalContext to AppCompatActivity to obtain the view model. The cast throws
 * if the preview context is not an AppCompatActivity.
 */
@Preview(
    name = "phone",
    device = Devices.PIXEL_4,
)
@Composable
fun BgsSensorSettingsViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorSettingsView(
            viewModel = bgsSharedViewModel(
                owner = LocalContext.current as AppCompatActivity,
                macAddress = "NN:NN:NN:NN:NN:NN"
            ),
            onMainClick = {},
            onServiceClick = {},
            onBackClick = {},
        )
    }
}

/**
 * This is the same screen on an automotive device profile at 720 dp width. What appears depends on
 * the orientation the tool reports, since only portrait renders the layout.
 */
@Preview(
    name = "small",
    device = Devices.AUTOMOTIVE_1024p,
    widthDp = 720,
)
@Composable
fun BgsSensorSettingsViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorSettingsView(
            viewModel = bgsSharedViewModel(
                owner = LocalContext.current as AppCompatActivity,
                macAddress = "NN:NN:NN:NN:NN:NN"
            ),
            onMainClick = {},
            onServiceClick = {},
            onBackClick = {},
        )
    }
}

/**
 * This is the automotive profile at 1280 dp width, with the same orientation dependence as the
 * preview above.
 */
@Preview(
    name = "big",
    device = Devices.AUTOMOTIVE_1024p,
    widthDp = 1280,
)
@Composable
fun BgsSensorSettingsViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorSettingsView(
            viewModel = bgsSharedViewModel(
                owner = LocalContext.current as AppCompatActivity,
                macAddress = "NN:NN:NN:NN:NN:NN"
            ),
            onMainClick = {},
            onServiceClick = {},
            onBackClick = {},
        )
    }
}

/**
 * The bar holds four items, and "Настройка Датчика" is permanently marked selected. Only the first
 * item and the fourth item forward their clicks; the two middle items have empty handlers.
 */
@Composable
private fun BgsSensorsBottomBar(
    onMainClick: () -> Unit,
    onServiceClick: () -> Unit
) {
    NavigationBar(
        modifier = Modifier,
    ) {
        NavigationBarItem(
            icon = { Icon(Icons.Default.Home, contentDescription = "") },
            label = { Text("Главное") },
            selected = false,
            onClick = { onMainClick() }
        )

        NavigationBarItem(
            icon = { Icon(Icons.Default.Settings, contentDescription = "") },
            label = { Text("Сервис") },
            selected = false,
            onClick = { }
        )

        NavigationBarItem(
            icon = { Icon(Icons.Default.Settings, contentDescription = "") },
            label = { Text("Настройка Датчика") },
            selected = true,
            onClick = { }
        )

        NavigationBarItem(
            icon = { Icon(Icons.Default.Settings, contentDescription = "") },
            label = { Text("Сервис Датчика") },
            selected = false,
            onClick = { onServiceClick() }
        )

    }

}

/**
 * The action image writes true into the caller-owned MutableState, so passing the screen's
 * isShowAuthDialog opens the authentication dialog. Unlike onPasswordCheck, this path does not
 * check whether the password is already confirmed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BgsSensorsTopBar(
    sharedUiState: BgsSensorSharedState,
    isShowAuthDialog: MutableState<Boolean>
) {
    MediumTopAppBar(
        modifier = Modifier,
        title = { Text( "Axis Smart BGS") },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.onPrimary,
            titleContentColor = MaterialTheme.colorScheme.primary
        ),
        actions = {
            Image(
                modifier = Modifier
                    .size(44.dp)
                    .clickable {
                        isShowAuthDialog.value = true
                    },
                painter = painterResource(id = R.drawable.alphanumeric_ru_64_col),
                contentDescription = ""
            )
        }
    )

}
