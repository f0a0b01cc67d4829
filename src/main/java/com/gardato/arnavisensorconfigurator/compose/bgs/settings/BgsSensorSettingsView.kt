/*
 * Shows the settings screen for a BGS sensor and connects it to BgsSharedViewModel. The screen
 * collects the shared state and the settings state from the view model. It passes both, along with
 * local dialog and scroll flags, into a Scaffold with a header, a navigation bar and the content.
 * The connection view and the auth and save dialogs are drawn on top. One-shot result flags from
 * the view model become toasts and are then handed back to the view model to clear. Small helpers
 * below read the State holders, gate the advertising power and advertising interval controls on
 * password confirmation, and write the chosen values back through the view model.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.settings

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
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
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import com.gardato.arnavisensorconfigurator.state.BgsSensorSharedState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.state.BgsSensorSettingsViewState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.TextStyle

/**
 * Entry composable for the settings tab. onMainClick and onServiceClick switch tabs, and
 * onBackClick leaves the screen while a connection is still in progress.
 */
@Composable
fun BgsSensorSettingsView(
    viewModel: BgsSharedViewModel,
    onMainClick : () -> Unit = {},
    onServiceClick : () -> Unit = {},
    onBackClick : () -> Unit = {}
) {
    // Delegated with "by", so this composable reads the value and recomposes on every shared-state
    // change; the State object itself goes to the header and the settings content.
    val sharedUiStateHolder = viewModel.sharedUiState.collectAsStateWithLifecycle()
    val sharedUiState by sharedUiStateHolder
    // Kept as a State object rather than a delegated value, so only code that reads .value inside
    // BgsSensorSettingsContent subscribes to settings changes.
    val settingsUiState = viewModel.settingsUiState.collectAsStateWithLifecycle()

    // Used only by the password-prompt effect. Its jobs are tied to this composition, not to a
    // single effect run.
    val coroutineScope = rememberCoroutineScope()

    // Starts true and is passed to the content. The password-prompt effect sets it to false 1.5 s
    // after the first composition if the password was not yet confirmed.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    // Set to true by the header lock icon. The auth dialog's own callbacks clear it.
    val isShowAuthDialog = remember { mutableStateOf(false) }
    // Set to true from the content. The confirm dialog clears it before or instead of saving.
    val isShowSaveSettingsDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // One scroll state shared by the content column and the two scroll effects below.
    val scroll = rememberScrollState()
    val scrollToDown = remember { mutableStateOf(false) }
    val scrollToUp = remember { mutableStateOf(false) }
    val keyboardCtrl = LocalSoftwareKeyboardController.current




    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        //Экран настройки датчика
        Scaffold(
            topBar = { SettingsHeader(sharedUiState = sharedUiStateHolder, isShowAuthDialog = isShowAuthDialog)  },
            bottomBar = { NavigationBarSection(onMainClick = onMainClick, onServiceClick = onServiceClick) }
        ) { paddingValues ->


            BgsSensorSettingsContent(
                focusManager = focusManager,
                scroll = scroll,
                viewModel = viewModel,
                sharedUiState = sharedUiStateHolder,
                settingsUiState = settingsUiState,
                keyboardController = keyboardCtrl,
                focusRequester = focusRequester,
                isShowSaveSettingsDialog = isShowSaveSettingsDialog,
                isNeedAuthShow = isNeedAuthShow,
                isShowAuthDialog = isShowAuthDialog,
                innerPadding = paddingValues
            )
        }

    }

    //Ожидание подключение к датчику
    if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
        // Drawn on top of the Scaffold only while the state is CONNECTING. isRequestServices
        // selects the second-step display.
        DeviceConnectionView(
            isSecondStep = sharedUiState.isRequestServices,
            onBackClick = { onBackClick() }
        )
    }

    //Вызов диалога ввода пароля
    if (isShowAuthDialog.value) {
        // On confirm, the dialog closes before the password goes to viewModel.auth. The result
        // comes back as passwordConfirmedPopupStatus and is shown by the toast effect below.
        AuthDialogView(
            onCloseEvent = { isShowAuthDialog.value = false },
            onConfirmEvent = { password ->
                isShowAuthDialog.value = false
                viewModel.auth(password)
            }
        )
    }

    //Вызов диалога сохранения настроек
    if (isShowSaveSettingsDialog.value) {
        // On confirm, saveSettings runs after the dialog closes. Success or failure comes back as
        // isSettingsUpdated.
        ConfirmDialogView(
            onCloseEvent = { isShowSaveSettingsDialog.value = false },
            onConfirmEvent = {
                isShowSaveSettingsDialog.value = false
                viewModel.saveSettings()
            }
        )
    }

    //Скролл вверх
    LaunchedEffect(scrollToUp.value) {
        // The effect is keyed on the flag. Resetting it to false after the animation means the
        // next true is a new key and starts a new scroll. If it stayed true, setting it again
        // would not change the key, and nothing would happen.
        if (scrollToUp.value) {
            scroll.animateScrollTo(0)
            scrollToUp.value = false
        }
    }

    //Скролл вниз
    LaunchedEffect(scrollToDown.value) {
        if (scrollToDown.value) {
            // maxValue is read when the effect starts, so content that grows during the animation
            // is not followed.
            scroll.animateScrollTo(scroll.maxValue)
            scrollToDown.value = false
        }
    }

    //Запрос пароля
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, using the shared state as it is at that moment. If
        // the password is already confirmed, isNeedAuthShow keeps its true value.
        if (sharedUiState.isPasswordConfirmed != true && isNeedAuthShow.value) {
            // The delay runs in the remembered scope rather than the effect's own. Leaving the
            // screen within the 1500 ms still cancels it, and the flag is then not changed.
            coroutineScope.launch {
                delay(1500)
                isNeedAuthShow.value = false
            }
        }
    }

    //Чтение настроек после их получения
    LaunchedEffect(sharedUiState.isSettingsReceived) {
        // Re-runs each time isSettingsReceived changes. readSettings is called only when the new
        // value is exactly true; null and false do nothing.
        if(sharedUiState.isSettingsReceived == true) {
            viewModel.readSettings()
        }
    }

    //Вызов тоаста авторизации
    LaunchedEffect(sharedUiState.passwordConfirmedPopupStatus) {
        // The status has three values. true and false each show a toast and then ask the view
        // model to clear the status, and null shows nothing. The effect re-runs only when the
        // value changes, so two equal results in a row give two toasts only if the status changed
        // in between.
        when(sharedUiState.passwordConfirmedPopupStatus) {
            true -> {
                Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }
            false -> {
                Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }
            null -> {}
        }
    }

    //Вызов тоаста сохранения настроек
    LaunchedEffect(sharedUiState.isSettingsUpdated) {
        // Same pattern as the auth toast: a success or failure toast for a settings save, followed
        // by clearSettingsUpdatedFlag.
        when(sharedUiState.isSettingsUpdated) {
            true -> {
                Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                viewModel.clearSettingsUpdatedFlag()
            }
            false -> {
                Toast.makeText(context, "Не удалось сохранить настройки", Toast.LENGTH_SHORT).show()
                viewModel.clearSettingsUpdatedFlag()
            }
            null -> {}
        }
    }

    //Вызов тоаста отправки команды
    LaunchedEffect(sharedUiState.isCommandSent) {
        // Same pattern again for command sending, cleared with clearCommandSentFlag.
        when(sharedUiState.isCommandSent) {
            true -> {
                Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            false -> {
                Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            null -> {}
        }
    }

    //Обработка кнопки возврата
    BackHandler {
        // While connecting, system back leaves through onBackClick. Once connected or
        // disconnected, back goes to the main tab instead of leaving.
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            onBackClick()
        } else {
            onMainClick()
        }
    }

}

val emptyLambda: () -> Unit = {  }

val emptyLambda1: () -> Unit = {  }

val emptyLambda2: () -> Unit = {  }

/**
 * Reads .value at call time. In ButtonIcon this reads the current state both while choosing the
 * icon during composition and later, when the click handler runs.
 */
private val sharedUiStateOf = fun (
    sharedUiState: State<BgsSensorSharedState>,
): BgsSensorSharedState {
    return sharedUiState.value
}

private val settingsStateGeneration = fun (
    settingsUiState: State<BgsSensorSettingsViewState>,
): BgsSensorSettingsViewState {
    return settingsUiState.value
}

private val needAuthShowAssignment = fun (
    isNeedAuthShow: MutableState<Boolean>,
    value: Boolean,
) {
    isNeedAuthShow.value = value
}

private val needAuthShowRead = fun (
    isNeedAuthShow: MutableState<Boolean>,
): Boolean {
    return isNeedAuthShow.value
}

/**
 * The header receives the State holder rather than its value, so the shared state is read only
 * inside ButtonIcon.
 */
@Composable
fun SettingsHeader(sharedUiState: State<BgsSensorSharedState>, isShowAuthDialog: MutableState<Boolean>) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10 .dp, bottom = 10 .dp),
        contentAlignment = Alignment.TopStart) {
        // The button has an empty onClick and transparent colours. Taps reach the clickable image
        // inside it.
        Button(onClick = { }, modifier = Modifier
            .align(Alignment.CenterStart)
            .width(50 .dp)
            .height(40 .dp), colors = ButtonDefaults.buttonColors(
            containerColor = Color .Transparent,
            disabledContainerColor = Color .Transparent
        ), contentPadding = PaddingValues(
            0 .dp)) {
            ButtonIcon(sharedUiState, isShowAuthDialog)
        }
        Text(text = "НАСТРОЙКИ", modifier = Modifier.align(Alignment.Center), color = colorResource(R.color.text1), fontSize = 18 .sp)
    }
}

/**
 * Declared on RowScope because a Material Button lays its content out in a row. The icon is
 * unlocked only when isPasswordConfirmed is exactly true, so null counts as locked.
 */
@Composable
fun RowScope.ButtonIcon(sharedUiState: State<BgsSensorSharedState>, isShowAuthDialog: MutableState<Boolean>) {
    Image(painter = painterResource(
        if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) R.drawable.settings_unlocked
        else R.drawable.settings_locked
    ), contentDescription = null, modifier = Modifier.clickable {
        // The auth dialog is only offered while the password is not confirmed
        if (sharedUiStateOf(sharedUiState).isPasswordConfirmed != true) {
            isShowAuthDialog.value = true
        }
    })
}

@Composable
fun NavigationBarSection(onMainClick: () -> Unit, onServiceClick: () -> Unit) {
    // Index 1 marks the settings tab as selected in the shared navigation bar. The callbacks are
    // passed through unchanged.
    SensorNavigationBarView(selectedIndex = 1, onMainClick = { onMainClick() }, onServiceClick = { onServiceClick() })
}

/**
 * Removes focus from whichever field holds it.
 */
internal fun clearSettingsFocus(focusManager: FocusManager) {
    focusManager.clearFocus()
}

// Opens the advertising interval picker only once the password is confirmed
internal fun onAdvIntervalFieldClick(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    sharedUiState: BgsSensorSharedState
) {
    // The comparison with true treats null the same as false.
    if (sharedUiState.isPasswordConfirmed == true) {
        isShowAdvIntervalCounterDialog.value = true
    }
}

// Toggles the advertising power menu only once the password is confirmed
internal fun onAdvPowerExpandedChange(
    viewModel: BgsSharedViewModel,
    sharedUiState: BgsSensorSharedState,
    settingsUiState: BgsSensorSettingsViewState
) {
    // Flips the current expanded flag through the view model. For example, false becomes true and
    // opens the menu. Nothing happens while the password is unconfirmed.
    if (sharedUiState.isPasswordConfirmed == true) {
        viewModel.onAdvPowerExpandedChanged(!settingsUiState.advPowerExpanded)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.AdvPowerDropdownContent(
    viewModel: BgsSharedViewModel,
    sharedUiState: BgsSensorSharedState,
    settingsUiState: BgsSensorSettingsViewState
) {
    // The field is disabled until the password is confirmed, and the disabled container uses the
    // text2 colour.
    val enabled = sharedUiState.isPasswordConfirmed == true
    val colors = TextFieldDefaults.colors(
        focusedContainerColor = colorResource(R.color.secondary),
        unfocusedContainerColor = colorResource(R.color.secondary),
        disabledContainerColor = colorResource(R.color.text2)
    )
    val style = TextStyle(fontSize = 15.sp)
    // advPowerOptions maps a key to its label. A selected key that has no entry in the map shows
    // an empty field.
    val selectedText = settingsUiState.advPowerOptions[settingsUiState.advPowerSelected] ?: ""
    // The field is read-only with a no-op onValueChange, so only menu choices change the value.
    // menuAnchor places the menu against this field.
    OutlinedTextField(
        value = selectedText,
        onValueChange = {},
        modifier = Modifier.menuAnchor().height(55.dp),
        enabled = enabled,
        readOnly = true,
        textStyle = style,
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = settingsUiState.advPowerExpanded)
        },
        singleLine = true,
        colors = colors
    )
    // Whether the menu is expanded lives in the view model's settings state. Dismissing it writes
    // false back there.
    ExposedDropdownMenu(
        expanded = settingsUiState.advPowerExpanded,
        onDismissRequest = { viewModel.onAdvPowerExpandedChanged(false) },
        modifier = Modifier.background(colorResource(R.color.secondary))
    ) {
        // Each map entry becomes one item, in the map's iteration order. A click sends the entry's
        // key as the selection and then closes the menu.
        settingsUiState.advPowerOptions.entries.forEach { selectionOption ->
            DropdownMenuItem(
                text = { Text(text = selectionOption.value, fontSize = 14.sp) },
                onClick = {
                    viewModel.onAdvPowerSelectedChanged(selectionOption.key)
                    viewModel.onAdvPowerExpandedChanged(false)
                }
            )
        }
    }
}

/**
 * Hands the chosen interval to the view model first and then hides the picker dialog.
 */
internal fun onAdvIntervalSelected(
    viewModel: BgsSharedViewModel,
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    selectedValue: Int
) {
    viewModel.onAdvIntervalValueChanged(selectedValue)
    isShowAdvIntervalCounterDialog.value = false
}

/**
 * Hides the picker without changing the interval.
 */
internal fun dismissAdvIntervalDialog(isShowAdvIntervalCounterDialog: MutableState<Boolean>) {
    isShowAdvIntervalCounterDialog.value = false
}
