/*
 * Renders the settings screen of a BLS sensor as a Scaffold with a status bar on top, a navigation
 * bar at the bottom and the settings content inside, and layers modal dialogs over it. Each dialog
 * is driven by its own remembered boolean, which the content and top bar set and the dialog's
 * buttons clear. Confirmed dialogs call into BlsSharedViewModel. LaunchedEffects keyed on fields
 * of sharedUiState react to results from the view model: they read settings, report outcomes with
 * a Toast and then clear the flag, so the same outcome can be shown again later.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.settings

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.CounterDialogView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.enums.SensorCommands
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The navigation callbacks default to no-ops. onBackClick is only reached from the connection
 * overlay and from the back handler, which is disabled.
 */
@Composable
fun BlsSensorSettingsView(
    viewModel: BlsSharedViewModel,
    onMainClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
    onTableClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
) {
    // Both flows are collected only while the lifecycle is at least STARTED. The State objects
    // themselves, not their values, are passed down, so children always read the latest value and
    // recompose on change.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()
    val settingsUiState = viewModel.settingsUiState.collectAsStateWithLifecycle()

    // This scope is bound to this composition. Work launched in it from the entry effect is
    // cancelled together with the screen.
    val coroutineScope = rememberCoroutineScope()

    // Диалог авторизации (Пароль)
    val isNeedAuthShow = remember {
        // Starts true so the entry effect can launch the delayed call on first composition. The
        // flag is also handed to the content and to hideAuthAfterDelay.
        mutableStateOf(true)
    }

    // Диалог авторизации (Пароль)
    val isShowAuthDialog = remember {
        // Set from the top bar and from the content. Both the close and the confirm path of the
        // auth dialog reset it.
        mutableStateOf(false)
    }

    // Диалог сохранения настроек
    val isShowSaveSettingsDialog = remember {
        mutableStateOf(false)
    }

    // Диалог сообщения о том что выбран закрытый тип протокола
    val isShowClosedProtocolWarning = remember {
        mutableStateOf(false)
    }

    // Диалог выполнения команды калибровки
    val isShowSetEmptyDialog = remember {
        mutableStateOf(false)
    }
    // Each calibration command has its own flag and dialog, so each confirm path records and sends
    // a different command.
    val isShowSetFullDialog = remember {
        mutableStateOf(false)
    }
    val isShowAutoCalibrateDialog = remember {
        mutableStateOf(false)
    }

    // Диалог значения уровня фильтрации принимаемых данных
    val isShowLevelFilterCounterDialog = remember {
        mutableStateOf(false)
    }

    // Captured during composition so the effects below can show Toasts without holding a
    // composable reference.
    val context = LocalContext.current

    // Слушает события focus elements
    val focusRequester = remember { FocusRequester() }
    // control a FocusManager for clearing focus
    val focusManager = LocalFocusManager.current
    // control the keyboard
    val keyboardController = LocalSoftwareKeyboardController.current

    // The Box only holds the Scaffold. The overlays below are emitted after it, so the connecting
    // view is drawn above the settings screen.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Scaffold measures the bars and passes innerPadding to the content, so the scrolling
        // settings are not hidden behind the top or bottom bar.
        Scaffold(
            topBar = {
                statusBarSection(sharedUiState, isShowAuthDialog)
            },
            bottomBar = {
                navigationBarSection(onMainClick, onServiceClick, onTableClick)
            }
        ) { innerPadding ->

            BlsSensorSettingsContent(
                viewModel = viewModel,
                sharedUiState = sharedUiState,
                settingsUiState = settingsUiState,
                focusManager = focusManager,
                keyboardController = keyboardController,
                focusRequester = focusRequester,
                isShowClosedProtocolWarning = isShowClosedProtocolWarning,
                isShowLevelFilterCounterDialog = isShowLevelFilterCounterDialog,
                isShowSaveSettingsDialog = isShowSaveSettingsDialog,
                isShowSetEmptyDialog = isShowSetEmptyDialog,
                isShowSetFullDialog = isShowSetFullDialog,
                isShowAutoCalibrateDialog = isShowAutoCalibrateDialog,
                isShowAuthDialog = isShowAuthDialog,
                isNeedAuthShow = isNeedAuthShow,
                innerPadding = innerPadding
            )
        }
    }

    // Окно ожидания соединения
    if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
        // Shown only while the state is CONNECTING. Its dismiss callback leaves the screen through
        // onBackClick rather than hiding the overlay.
        DeviceConnectionView(sharedUiState.value.isRequestServices) {
            onBackClick()
        }
    }

    // Диалог значения уровня фильтрации принимаемых данных
    if (isShowLevelFilterCounterDialog.value) {
        // Read at composition time to seed the counter. Later changes in the view model show up on
        // the next recomposition while the dialog is open.
        val levelFilterValue = settingsUiState.value.levelFilterValue

        // The counter is limited to 0..20. The confirmed value goes to the view model before the
        // dialog closes, and closing without confirming changes nothing.
        CounterDialogView(
            onCloseEvent = { isShowLevelFilterCounterDialog.value = false },
            onConfirmEvent = { value ->
                viewModel.onLevelFilterValueChanged(value)
                isShowLevelFilterCounterDialog.value = false
            },
            min = 0,
            max = 20,
            selectedValue = levelFilterValue
        )
    }

    // Диалог ввода пароля
    if (isShowAuthDialog.value) {
        // The dialog only forwards the typed value. Whether it was accepted comes back later
        // through passwordConfirmedPopupStatus, handled by the effect further down.
        AuthDialogView(
            onCloseEvent = { isShowAuthDialog.value = false },
            onConfirmEvent = { value ->
                viewModel.auth(value)
                isShowAuthDialog.value = false
            }
        )
    }

    // Диалог сообщения о том что выбран закрытый тип протокола
    if (isShowClosedProtocolWarning.value) {
        // Confirming passes index 0 to onProtocolSelectedChanged and then hides the warning.
        // Closing only hides it.
        ConfirmDialogView(
            onCloseEvent = { isShowClosedProtocolWarning.value = false },
            onConfirmEvent = {
                viewModel.onProtocolSelectedChanged(0)

                isShowClosedProtocolWarning.value = false
            },
            text = "Тип данных \"Закрытый\" предназначен для работы в режиме коннекта с устройством. Датчик не будет отображаться на экране сканирования. Активировать тип данных \"Закрытый\"?"
        )
    }

    // Диалог сохранения настроек
    if (isShowSaveSettingsDialog.value) {
        // The flag is cleared before saveSettings is called. The outcome arrives asynchronously
        // through isSettingsUpdated.
        ConfirmDialogView(onCloseEvent = { isShowSaveSettingsDialog.value = false },
            onConfirmEvent = {
                isShowSaveSettingsDialog.value = false
                viewModel.saveSettings()
            })
    }

    // Диалог отправки команды калибровки "Пусто"
    if (isShowSetEmptyDialog.value) {
        // The order matters here. The command is recorded and the current settings are
        // checkpointed before sending, so that when fresh settings arrive the isSettingsReceived
        // effect knows which command ran and has data to compare against.
        ConfirmDialogView(onCloseEvent = { isShowSetEmptyDialog.value = false },
            onConfirmEvent = {
                viewModel.setLastUsedCommand(SensorCommands.SET_EMPTY_STATUS)
                viewModel.checkpointSettingsData()
                viewModel.sendEmptyStatusCommand()
                isShowSetEmptyDialog.value = false
            })
    }

    // Диалог отправки команды калибровки "Полный"
    if (isShowSetFullDialog.value) {
        // Same record, checkpoint and send sequence as the empty command, tagged SET_FULL_STATUS.
        ConfirmDialogView(onCloseEvent = { isShowSetFullDialog.value = false },
            onConfirmEvent = {
                viewModel.setLastUsedCommand(SensorCommands.SET_FULL_STATUS)
                viewModel.checkpointSettingsData()
                viewModel.sendFullStatusCommand()
                isShowSetFullDialog.value = false
            })
    }

    // Диалог отправки команды калибровки "Автотарировка"
    if (isShowAutoCalibrateDialog.value) {
        // Same sequence, tagged CALIBRATE_WITHOUT_FUEL, so a completed auto-calibration gets its
        // own Toast.
        ConfirmDialogView(onCloseEvent = { isShowAutoCalibrateDialog.value = false },
            onConfirmEvent = {
                viewModel.setLastUsedCommand(SensorCommands.CALIBRATE_WITHOUT_FUEL)
                viewModel.checkpointSettingsData()
                viewModel.sendCalibrateWithoutFuelCommand()
                isShowAutoCalibrateDialog.value = false

            })
    }

    // Запрос подтверждения доступа
    LaunchedEffect(Unit) {
        // пароль ещё не подтверждён и запрос пароля ещё не показывался
        val isPasswordNotConfirmed = sharedUiState.value.isPasswordConfirmed != true
        // LaunchedEffect(Unit) runs once each time the screen enters composition. If the password
        // is already confirmed, or isNeedAuthShow is false, nothing is launched.
        if (isPasswordNotConfirmed && isNeedAuthShow.value) {
            // The 3 s wait runs in the composable's own scope, so it is cancelled if the screen
            // leaves composition first.
            coroutineScope.launch {
                // старт подтверждения пароля доступа
                hideAuthAfterDelay(isNeedAuthShow)
            }
        }
    }

    // Запрос настроек Bluetooth
    LaunchedEffect(sharedUiState.value.isSettingsReceived) {
        // The key is a nullable Boolean and only true is acted on. The effect reruns only when the
        // value changes, so a value that stays true does not trigger another read.
        if (sharedUiState.value.isSettingsReceived == true) {
            // Settings are re-read first. The checkpoint comparison below then sees the freshly
            // read data.
            viewModel.readSettingsV1()

            // Обработка завершения команд на фоне
            if (sharedUiState.value.lastUsedCommand != null) {
                // Если данные изменились за время выполнения - показываем Toast
                if (viewModel.isLastCheckpointSettingsDataChanged()) {
                    // Example: after the full-status dialog is confirmed, lastUsedCommand is
                    // SET_FULL_STATUS. When settings arrive and differ from the checkpoint, the
                    // "full" Toast is shown. If they are unchanged, no Toast appears.
                    when (sharedUiState.value.lastUsedCommand) {
                        SensorCommands.SET_EMPTY_STATUS -> {
                            Toast.makeText(context, "Команда \"Установить пустой\" выполнена", Toast.LENGTH_SHORT).show()
                        }
                        SensorCommands.SET_FULL_STATUS -> {
                            Toast.makeText(context, "Команда \"Установить полный\" выполнена", Toast.LENGTH_SHORT).show()
                        }
                        SensorCommands.CALIBRATE_WITHOUT_FUEL -> {
                            Toast.makeText(context, "Команда \"Откалибровать без топлива\" выполнена", Toast.LENGTH_SHORT).show()
                        }
                        else -> {}
                    }
                }
                // Сбрасываем флаг завершения команды и очищаем _Last-данные
                viewModel.setLastUsedCommand(null)
                // Runs whether or not the data changed, so a later settings arrival is not
                // compared with a stale checkpoint or reported under an old command.
                viewModel.clearLastCheckpointSettingsData()
            }
        }
    }

    // Запрос версии протокола настроек Bluetooth
    LaunchedEffect(sharedUiState.value.isSettingsV2Received) {
        // Handled separately from V1. A true value here triggers only readSettingsV2, with no
        // command-completion handling.
        if (sharedUiState.value.isSettingsV2Received == true) {
            viewModel.readSettingsV2()
        }
    }

    // Сообщение об успешной авторизации
    LaunchedEffect(sharedUiState.value.passwordConfirmedPopupStatus) {
        // The field is tri-state: true means success, false means a wrong password, and null means
        // nothing pending.
        val passwordConfirmedPopupStatus = sharedUiState.value.passwordConfirmedPopupStatus
        if (passwordConfirmedPopupStatus == true) {
            Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
            // Clearing back to null changes the key, so a second attempt with the same result
            // triggers the effect again.
            viewModel.clearPasswordConfirmedPopupStatus()
        } else if (passwordConfirmedPopupStatus == false) {
            Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
            viewModel.clearPasswordConfirmedPopupStatus()
        }
    }

    // Обработка ошибки валидации счетчиков
    LaunchedEffect(sharedUiState.value.counterValidationError) {
        // Only true triggers the message. Clearing it lets the same validation failure be reported
        // again on the next attempt.
        if (sharedUiState.value.counterValidationError == true) {
            Toast.makeText(context, "Значение пустого счетчика должно быть меньше чем значение полного", Toast.LENGTH_SHORT).show()
            viewModel.clearCounterValidationError()
        }
    }

    // Обработка результата сохранения настроек
    LaunchedEffect(sharedUiState.value.isSettingsUpdated) {
        // Same tri-state handling as the auth result: true for saved, false for failed, null for
        // idle.
        val isSettingsUpdated = sharedUiState.value.isSettingsUpdated
        if (isSettingsUpdated == true) {
            Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
            viewModel.clearSettingsUpdatedFlag()
        } else if (isSettingsUpdated == false) {
            Toast.makeText(context, "Не удалось сохранить настройки", Toast.LENGTH_SHORT).show()
            viewModel.clearSettingsUpdatedFlag()
        }
    }

    // Обработка результата отправки команд
    LaunchedEffect(sharedUiState.value.isCommandSent) {
        // Mirrors the save handling for command sends. Clearing the flag re-arms the effect for
        // the next send, even if it has the same outcome.
        val isCommandSent = sharedUiState.value.isCommandSent
        if (isCommandSent == true) {
            Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
            viewModel.clearCommandSentFlag()
        } else if (isCommandSent == false) {
            Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT).show()
            viewModel.clearCommandSentFlag()
        }
    }

    // Обработчик кнопки "Назад" (отключён)
    BackHandler(enabled = false) {
        // With enabled = false this handler never runs, and system back is left to outer handlers.
        // If it were enabled, a press while connecting would go back and anything else would go
        // to the main screen.
        if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
            onBackClick()
        } else {
            // press go to main screen
            onMainClick()
        }
    }
}
