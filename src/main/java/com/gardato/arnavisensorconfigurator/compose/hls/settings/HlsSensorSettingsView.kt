/*
 * Builds the settings screen of the HLS sensor in Compose, driven by the shared view model's two
 * state flows and a set of local boolean flags, one per dialog. The flags are handed to the top
 * bar and to hlsContent; each dialog is composed only while its flag is true. The dialog's confirm
 * handler first clears that flag and then calls the view model. Result flags coming back from the
 * view model (password, save, command sent, counter validation, settings received) are watched by
 * keyed effects, which show a toast and then ask the view model to clear the flag. The empty, full
 * and calibrate commands need a fixed order: record the command, checkpoint the settings, then
 * send. When settings are next received, the checkpoint is compared with the new data to decide
 * whether to report success.
 */
package com.gardato.arnavisensorconfigurator.compose.hls.settings

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.CounterDialogView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.FuelTableSensorNavigationBarView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.enums.SensorCommands
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel
import com.gardato.arnavisensorconfigurator.state.HlsSensorSharedState
import kotlinx.coroutines.launch

// HlsSensorSettingsView gathers the shared UI state and local dialog flags, lays out the scaffold
// with its top and bottom bars, shows the dialogs in turn, and runs the effects that react to
// settings, commands and validation.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HlsSensorSettingsView(
    viewModel: HlsSharedViewModel,
    onMainClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
    onTableClick: () -> Unit = {},
    onBackClick: () -> Unit = {}
) {
    // The State objects are kept alongside the delegated values because the helpers take them and
    // read .value when they run, not a value captured at composition time.
    val sharedUiStateDelegate = viewModel.sharedUiState.collectAsStateWithLifecycle()
    val sharedUiState by sharedUiStateDelegate
    val settingsUiStateDelegate = viewModel.settingsUiState.collectAsStateWithLifecycle()
    val settingsUiState by settingsUiStateDelegate

    val coroutineScope = rememberCoroutineScope()
    // Starts true and is shared with hlsContent and the delayed auth-hint effect below.
    val isNeedAuthShow = remember { mutableStateOf(true) }

    // Set from the lock icon in the top bar; cleared by both auth dialog callbacks.
    val isShowAuthDialog = remember { mutableStateOf(false) }

    val isShowSaveSettingsDialog = remember { mutableStateOf(false) }
    val isShowClosedProtocolWarning = remember { mutableStateOf(false) }
    val isShowSetEmptyDialog = remember { mutableStateOf(false) }
    val isShowSetFullDialog = remember { mutableStateOf(false) }
    val isShowAutoCalibrateDialog = remember { mutableStateOf(false) }
    val isShowLevelFilterCounterDialog = remember { mutableStateOf(false) }

    val context = LocalContext.current
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        // The Scaffold's padding is forwarded to hlsContent so content is not hidden under the top
        // and bottom bars.
        Scaffold(
            topBar = {
                hlsTopBar(sharedUiStateDelegate, isShowAuthDialog)
            },
            bottomBar = {
                hlsBottomBar(onMainClick, onServiceClick, onTableClick)
            }
        ) { padding ->

            hlsContent(
                focusManager = focusManager,
                isNeedAuthShow = isNeedAuthShow,
                viewModel = viewModel,
                sharedUiState = sharedUiStateDelegate,
                settingsUiState = settingsUiStateDelegate,
                isShowClosedProtocolWarning = isShowClosedProtocolWarning,
                isShowLevelFilterCounterDialog = isShowLevelFilterCounterDialog,
                keyboardController = keyboardController,
                focusRequester = focusRequester,
                isShowSaveSettingsDialog = isShowSaveSettingsDialog,
                isShowSetEmptyDialog = isShowSetEmptyDialog,
                isShowSetFullDialog = isShowSetFullDialog,
                isShowAutoCalibrateDialog = isShowAutoCalibrateDialog,
                isShowAuthDialog = isShowAuthDialog,
                innerPadding = padding
            )

        }

    }

    //Connecting loader
    if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
        // Shown only while the connection state is CONNECTING, with isRequestServices passed
        // through as isSecondStep. Its back action leaves the screen through onBackClick.
        DeviceConnectionView(
            isSecondStep = sharedUiState.isRequestServices,
            onBackClick = {
                onDeviceConnectionBack(
                    onBackClick,
                )
            }
        )

    }

    /**
     * Dialogs
     */

    if (isShowLevelFilterCounterDialog.value) {
        // Lets the user pick the level filter from 0 to 20, starting at the value currently held
        // in settingsUiState. Confirming passes the chosen number to the view model.
        CounterDialogView(
            min = 0,
            max = 20,
            onConfirmEvent = { onLevelFilterChanged(viewModel, isShowLevelFilterCounterDialog, it) },
            onCloseEvent = { onLevelFilterDismiss(isShowLevelFilterCounterDialog) },
            selectedValue = settingsUiState.levelFilterValue
        )
    }

    // The entered password string is handed to onAuthSubmit, which closes the dialog before
    // authenticating.
    if (isShowAuthDialog.value) {
        AuthDialogView(
            onConfirmEvent = { onAuthSubmit(isShowAuthDialog, viewModel, it) },
            onCloseEvent = { onAuthDismiss(isShowAuthDialog) }
        )
    }


    // Warns that the closed data type keeps the sensor off the scan screen. The protocol only
    // changes if the user confirms.
    if (isShowClosedProtocolWarning.value){
        ConfirmDialogView(
            text = "Тип данных \"Закрытый\" предназначен для работы в режиме коннекта " +
                    "с устройством. Датчик не будет отображаться на экране сканирования. " +
                    "Активировать тип данных \"Закрытый\"?",
            onConfirmEvent = { onClosedProtocolConfirm(isShowClosedProtocolWarning, viewModel) },
            onCloseEvent = { onClosedProtocolDismiss(isShowClosedProtocolWarning) }
        )
    }

    // The save, set-empty, set-full and calibrate dialogs are all text-less ConfirmDialogView
    // instances. Only their flag and their handlers differ.
    if (isShowSaveSettingsDialog.value) {
        ConfirmDialogView(
            onConfirmEvent = { onSaveSettingsConfirm(isShowSaveSettingsDialog, viewModel) },
            onCloseEvent = { onSaveSettingsDismiss(isShowSaveSettingsDialog) }
        )
    }
    if (isShowSetEmptyDialog.value) {
        ConfirmDialogView(
            onConfirmEvent = { onSetEmptyConfirm(isShowSetEmptyDialog, viewModel) },
            onCloseEvent = { onSetEmptyDismiss(isShowSetEmptyDialog) }
        )
    }

    if (isShowSetFullDialog.value) {
        ConfirmDialogView(
            onConfirmEvent = { onSetFullConfirm(isShowSetFullDialog, viewModel) },
            onCloseEvent = { onSetFullDismiss(isShowSetFullDialog) }
        )
    }

    if (isShowAutoCalibrateDialog.value) {
        ConfirmDialogView(
            onConfirmEvent = { onAutoCalibrateConfirm(isShowAutoCalibrateDialog, viewModel) },
            onCloseEvent = { onAutoCalibrateDismiss(isShowAutoCalibrateDialog) }
        )
    }

    //Password prompt
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this check runs once, on first composition, against the
        // state at that moment. Later password changes do not re-trigger it. The work is launched
        // in the remembered scope rather than the effect's own scope.
        if (sharedUiState.isPasswordConfirmed != true && isNeedAuthShow.value) {
            coroutineScope.launch {
                hideNeedAuthAfterDelay(isNeedAuthShow)
            }
        }
    }


    //Settings V1 received
    LaunchedEffect(sharedUiState.isSettingsReceived) {
        // A key change to true re-reads the V1 settings. The effect reruns only when
        // isSettingsReceived changes value, so a repeated true without an intervening change does
        // not re-read.
        if (sharedUiState.isSettingsReceived == true) {
            viewModel.readSettingsV1()
            // lastUsedCommand is non-null only after one of the command confirm handlers below has
            // set it, so ordinary settings reads skip this block.
            if (sharedUiState.lastUsedCommand != null) {
                // A success toast is shown only if the freshly read data differs from the
                // checkpoint taken just before the command was sent. Example: confirming "set
                // empty" records SET_EMPTY_STATUS and checkpoints, and the next received settings
                // that differ produce the toast.
                if (viewModel.isLastCheckpointSettingsDataChanged()) {
                    when (sharedUiState.lastUsedCommand) {

                        SensorCommands.SET_EMPTY_STATUS -> {
                            Toast.makeText(
                                context,
                                "Команда \"Установить пустой\" выполнена",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        SensorCommands.SET_FULL_STATUS -> {
                            Toast.makeText(
                                context,
                                "Команда \"Установить полный\" выполнена",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        SensorCommands.CALIBRATE_WITHOUT_FUEL -> {
                            Toast.makeText(
                                context,
                                "Команда \"Откалибровать без топлива\" выполнена",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        else -> {
                            //Nothing
                        }
                    }
                }

                // Both the command and the checkpoint are cleared whether or not anything changed,
                // so a later unrelated settings read cannot produce a stale toast.
                viewModel.setLastUsedCommand(null)
                viewModel.clearLastCheckpointSettingsData()
            }
        }
    }

    //Settings V2 received
    LaunchedEffect(sharedUiState.isSettingsV2Received) {
        if (sharedUiState.isSettingsV2Received == true) {
            // V2 settings are only read here; no command bookkeeping applies to them.
            viewModel.readSettingsV2()
        }
    }

    //Password confirmed
    LaunchedEffect(sharedUiState.passwordConfirmedPopupStatus) {
        // Tri-state flag: true and false each show a toast and then clear it through the view
        // model, while null does nothing.
        when (sharedUiState.passwordConfirmedPopupStatus) {
            true -> {
                Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }

            false -> {
                Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }

            else -> {
                //Nothing
            }
        }
    }

    //Counter validation
    LaunchedEffect(sharedUiState.counterValidationError) {
        // Raised when the empty counter is not below the full counter. Only true triggers the
        // toast, after which the flag is cleared.
        if (sharedUiState.counterValidationError == true) {
            Toast.makeText(
                context,
                "Значение пустого счетчика должно быть меньше чем значение полного",
                Toast.LENGTH_SHORT
            ).show()
            viewModel.clearCounterValidationError()
        }

    }

    //Settings Updated
    LaunchedEffect(sharedUiState.isSettingsUpdated) {
        // Same tri-state pattern as the password popup: either outcome is toasted once and then
        // cleared.
        when (sharedUiState.isSettingsUpdated) {
            true -> {
                Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                viewModel.clearSettingsUpdatedFlag()
            }

            false -> {
                Toast.makeText(context, "Не удалось сохранить настройки", Toast.LENGTH_SHORT)
                    .show()
                viewModel.clearSettingsUpdatedFlag()
            }

            else -> {
                //Nothing
            }
        }
    }

    //Command sent status
    LaunchedEffect(sharedUiState.isCommandSent) {
        // Reports whether sending a command succeeded, independently of the later
        // settings-received check that confirms the command took effect.
        when (sharedUiState.isCommandSent) {
            true -> {
                Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }

            false -> {
                Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT)
                    .show()
                viewModel.clearCommandSentFlag()
            }

            else -> {
                //Nothing
            }
        }
    }

    // Intercepts system back for the whole screen and routes it through handleBackPress.
    BackHandler {
        handleBackPress(
            onBackClick = onBackClick,
            onMainClick = onMainClick,
            sharedUiState = sharedUiStateDelegate
        )
    }

}

/**
 * Top bar with a lock or unlock icon at the start and the screen title centred.
 */
@Composable
private fun hlsTopBar(
    sharedUiState: State<HlsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Button(
            onClick = {},
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, disabledContainerColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp)
        ) {
            // Chooses the unlocked icon only when isPasswordConfirmed is exactly true; null counts
            // as locked.
            val confirmed = sharedUiState.value.isPasswordConfirmed == true

            // Tapping the lock icon asks for the password until it has been confirmed
            val onClick = remember(sharedUiState) {
                { if (sharedUiState.value.isPasswordConfirmed != true) isShowAuthDialog.value = true }
            }
            // The click is attached to the image, not to the surrounding button, so the remembered
            // onClick above is what opens the auth dialog.
            Image(
                painter = painterResource(if (confirmed) R.drawable.settings_unlocked else R.drawable.settings_locked),
                contentDescription = null,
                modifier = Modifier.clickable(onClick = onClick)
            )
        }
        Text(
            text = "НАСТРОЙКИ",
            color = colorResource(R.color.text1),
            fontSize = 18.sp,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

/**
 * Navigation bar with index 1 selected, the settings tab of this screen's navigation.
 */
@Composable
private fun hlsBottomBar(
    onMainClick: () -> Unit,
    onServiceClick: () -> Unit,
    onTableClick: () -> Unit
) {
    FuelTableSensorNavigationBarView(
        selectedIndex = 1,
        onMainClick = onMainClick,
        onServiceClick = onServiceClick,
        onTableClick = onTableClick
    )
}

// Plain back from the connection overlay.
private fun onDeviceConnectionBack(onBackClick: () -> Unit) {
    onBackClick()
}

/**
 * Decides where system back goes, reading the connection state at the moment of the press.
 */
private fun handleBackPress(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<HlsSensorSharedState>
) {
    // While connecting, back behaves like the connection overlay's back; otherwise it switches to
    // the main tab instead of leaving.
    if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) onBackClick.invoke() else onMainClick.invoke()
}

/**
 * Passes the value chosen in the counter dialog to the view model and then closes the dialog.
 */
private fun onLevelFilterChanged(
    sharedViewModel: HlsSharedViewModel,
    isShowLevelFilterCounterDialog: MutableState<Boolean>,
    selectedValue: Int
) {
    sharedViewModel.onLevelFilterValueChanged(selectedValue)
    isShowLevelFilterCounterDialog.value = false
}

private fun onLevelFilterDismiss(isShowLevelFilterCounterDialog: MutableState<Boolean>) {
    isShowLevelFilterCounterDialog.value = false
}

private fun onAuthDismiss(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

/**
 * Closes the dialog before starting auth. The result comes back later through
 * passwordConfirmedPopupStatus and its toast effect.
 */
private fun onAuthSubmit(
    isShowAuthDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel,
    password: String
) {
    isShowAuthDialog.value = false
    sharedViewModel.auth(password)
}

/**
 * Runs only after the closed-type warning is confirmed, and selects protocol index 0 in the view
 * model.
 */
private fun onClosedProtocolConfirm(
    isShowClosedProtocolWarning: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    isShowClosedProtocolWarning.value = false
    sharedViewModel.onProtocolSelectedChanged(0)
}

private fun onClosedProtocolDismiss(isShowClosedProtocolWarning: MutableState<Boolean>) {
    isShowClosedProtocolWarning.value = false
}

/**
 * Closes the confirmation and asks the view model to save. Success or failure is reported by the
 * isSettingsUpdated effect.
 */
private fun onSaveSettingsConfirm(
    isShowSaveSettingsDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    isShowSaveSettingsDialog.value = false
    sharedViewModel.saveSettings()
}

private fun onSaveSettingsDismiss(isShowSaveSettingsDialog: MutableState<Boolean>) {
    isShowSaveSettingsDialog.value = false
}

/**
 * The command is recorded and the settings are checkpointed before sending. If the order were
 * reversed, a settings-received event arriving after the send could be compared against data
 * already changed by the command, or find no command to report.
 */
private fun onSetEmptyConfirm(
    isShowSetEmptyDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    isShowSetEmptyDialog.value = false
    sharedViewModel.setLastUsedCommand(SensorCommands.SET_EMPTY_STATUS)
    sharedViewModel.checkpointSettingsData()
    sharedViewModel.sendEmptyStatusCommand()
}

private fun onSetEmptyDismiss(isShowSetEmptyDialog: MutableState<Boolean>) {
    isShowSetEmptyDialog.value = false
}

/**
 * Same record, checkpoint and send order as set-empty, tagged SET_FULL_STATUS, so the
 * settings-received effect shows the matching toast.
 */
private fun onSetFullConfirm(
    isShowSetFullDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    isShowSetFullDialog.value = false
    sharedViewModel.setLastUsedCommand(SensorCommands.SET_FULL_STATUS)
    sharedViewModel.checkpointSettingsData()
    sharedViewModel.sendFullStatusCommand()
}

private fun onSetFullDismiss(isShowSetFullDialog: MutableState<Boolean>) {
    isShowSetFullDialog.value = false
}

/**
 * Same order again, tagged CALIBRATE_WITHOUT_FUEL, so the settings-received effect shows the
 * calibration toast.
 */
private fun onAutoCalibrateConfirm(
    isShowAutoCalibrateDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    isShowAutoCalibrateDialog.value = false
    sharedViewModel.setLastUsedCommand(SensorCommands.CALIBRATE_WITHOUT_FUEL)
    sharedViewModel.checkpointSettingsData()
    sharedViewModel.sendCalibrateWithoutFuelCommand()
}

private fun onAutoCalibrateDismiss(isShowAutoCalibrateDialog: MutableState<Boolean>) {
    isShowAutoCalibrateDialog.value = false
}
