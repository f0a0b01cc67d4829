package com.gardato.arnavisensorconfigurator.compose.hls.settings

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.CounterDialogView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.enums.SensorCommands
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel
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
    // Collection pauses while the lifecycle is below STARTED, so the effects below do not fire in
    // the background.
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()
    val settingsUiState by viewModel.settingsUiState.collectAsStateWithLifecycle()

    val coroutineScope = rememberCoroutineScope()
    // Starts true so the password prompt can be scheduled on first entry. The content may change
    // it.
    val isNeedAuthShow = remember { mutableStateOf(true) }

    val isShowAuthDialog = remember { mutableStateOf(false) }

    val isShowSaveSettingsDialog = remember { mutableStateOf(false) }
    val isShowClosedProtocolWarning = remember { mutableStateOf(false) }
    val isShowSetEmptyDialog = remember { mutableStateOf(false) }
    val isShowSetFullDialog = remember { mutableStateOf(false) }
    val isShowAutoCalibrateDialog = remember { mutableStateOf(false) }
    val isShowLevelFilterCounterDialog = remember { mutableStateOf(false) }

    val context = LocalContext.current
    // The requester is remembered so the content receives the same instance on every
    // recomposition.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        Scaffold(
            topBar = {
                hlsTopBar(sharedUiState, isShowAuthDialog)
            },
            bottomBar = {
                hlsBottomBar(onMainClick, onServiceClick, onTableClick)
            }
        ) { padding ->

            hlsContent(
                focusManager = focusManager,
                isNeedAuthShow = isNeedAuthShow,
                viewModel = viewModel,
                sharedUiState = sharedUiState,
                settingsUiState = settingsUiState,
                isShowClosedProtocolWarning = isShowClosedProtocolWarning,
                isShowLevelFilterCounterDialog = isShowLevelFilterCounterDialog,
                keyboardController = keyboardController,
                focusRequester = focusRequester,
                isShowSaveSettingsDialog = isShowSaveSettingsDialog,
                isShowSetEmptyDialog = isShowSetEmptyDialog,
                isShowSetFullDialog = isShowSetFullDialog,
                isShowAutoCalibrateDialog = isShowAutoCalibrateDialog,
                isShowAuthDialog = isShowAuthDialog,
                paddingValues = padding
            )

        }

    }

    //Connecting loader
    if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
        // This is shown only while connecting. The retry option appears when services are being
        // requested.
        DeviceConnectionView(
            isShowRetry = sharedUiState.isRequestServices,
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
        // The level filter counter is limited to 0..20 inclusive. The shown value comes from the
        // settings state, not from a local copy.
        CounterDialogView(
            minValue = 0,
            maxValue = 20,
            onValueChange = { onLevelFilterChanged(viewModel, isShowLevelFilterCounterDialog, it) },
            onDismiss = { onLevelFilterDismiss(isShowLevelFilterCounterDialog) },
            value = settingsUiState.levelFilterValue
        )
    }

    // Each dialog flag is owned here and passed down. The confirm and dismiss handlers are
    // responsible for resetting it to false.
    if (isShowAuthDialog.value) {
        AuthDialogView(
            onSubmit = { onAuthSubmit(isShowAuthDialog, viewModel, it) },
            onDismiss = { onAuthDismiss(isShowAuthDialog) }
        )
    }


    // This asks for confirmation before the "closed" data type is activated, because the sensor
    // then stops appearing on the scan screen.
    if (isShowClosedProtocolWarning.value){
        ConfirmDialogView(
            title = "Тип данных \"Закрытый\" предназначен для работы в режиме коннекта " +
                    "с устройством. Датчик не будет отображаться на экране сканирования. " +
                    "Активировать тип данных \"Закрытый\"?",
            onConfirm = { onClosedProtocolConfirm(isShowClosedProtocolWarning, viewModel) },
            onDismiss = { onClosedProtocolDismiss(isShowClosedProtocolWarning) }
        )
    }

    if (isShowSaveSettingsDialog.value) {
        ConfirmDialogView(
            onConfirm = { onSaveSettingsConfirm(isShowSaveSettingsDialog, viewModel) },
            onDismiss = { onSaveSettingsDismiss(isShowSaveSettingsDialog) }
        )
    }
    if (isShowSetEmptyDialog.value) {
        ConfirmDialogView(
            onConfirm = { onSetEmptyConfirm(isShowSetEmptyDialog, viewModel) },
            onDismiss = { onSetEmptyDismiss(isShowSetEmptyDialog) }
        )
    }

    if (isShowSetFullDialog.value) {
        ConfirmDialogView(
            onConfirm = { onSetFullConfirm(isShowSetFullDialog, viewModel) },
            onDismiss = { onSetFullDismiss(isShowSetFullDialog) }
        )
    }

    if (isShowAutoCalibrateDialog.value) {
        ConfirmDialogView(
            onConfirm = { onAutoCalibrateConfirm(isShowAutoCalibrateDialog, viewModel) },
            onDismiss = { onAutoCalibrateDismiss(isShowAutoCalibrateDialog) }
        )
    }

    //Password prompt
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, so the password check reads the state as it was
        // then. The flag is remembered only while this view stays composed, which means the prompt
        // can be scheduled again after it leaves and returns. The coroutine lives in the view's
        // own scope and is cancelled when the view leaves.
        if (sharedUiState.isPasswordConfirmed != true && isNeedAuthShow.value) {
            coroutineScope.launch {
                authPromptCoroutine(isNeedAuthShow)
            }
        }
    }


    //Settings V1 received
    LaunchedEffect(sharedUiState.isSettingsReceived) {
        // A null flag counts as not received. The effect reruns only when the flag changes, so a
        // second reply that leaves it true does nothing here.
        if (sharedUiState.isSettingsReceived == true) {
            viewModel.readSettingsV1()
            // The command and the checkpoint are cleared whether or not the data changed. A
            // command whose reply changed nothing gets no toast, and it will not be reported by a
            // later settings reply either.
            if (sharedUiState.lastUsedCommand != null) {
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

                viewModel.setLastUsedCommand(null)
                viewModel.clearLastCheckpointSettingsData()
            }
        }
    }

    //Settings V2 received
    LaunchedEffect(sharedUiState.isSettingsV2Received) {
        // This reads V2 settings only when the V2 flag becomes true. It does not touch the
        // last-used command or the checkpoint.
        if (sharedUiState.isSettingsV2Received == true) {
            viewModel.readSettingsV2()
        }
    }

    //Password confirmed
    LaunchedEffect(sharedUiState.passwordConfirmedPopupStatus) {
        // True means success, false means a wrong password, and null means nothing to show.
        // Clearing after the toast resets the key to null, so the same result arriving again
        // changes the key and fires the effect again.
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
        // Only true triggers the toast. The clear lets a repeated validation error show again.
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
        // This uses the same three-state pattern as the password status. Without the clear, two
        // saves in a row with the same outcome would show only one toast.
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
        // This follows the same three-state pattern. The flag is cleared so each send result is
        // reported once and a repeat of the same result still shows.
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

    // This replaces the system back action, and the decision uses the current shared state.
    BackHandler {
        handleBackPress(
            onBackClick = onBackClick,
            onMainClick = onMainClick,
            sharedUiState = sharedUiState
        )
    }

}
