package com.gardato.arnavisensorconfigurator.compose.bgs.settings

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import com.gardato.arnavisensorconfigurator.state.BgsSensorSharedState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sensor settings screen: a scaffold with the settings content, plus a connecting overlay,
 * password and save dialogs, and result toasts driven by the shared view model state.
 */
@Composable
fun BgsSensorSettingsView(
    viewModel: BgsSharedViewModel,
    onMainClick : () -> Unit = {},
    onServiceClick : () -> Unit = {},
    onBackClick : () -> Unit = {}
) {
    // Delegated with "by", so this composable reads the value and recomposes on every shared-state
    // change.
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()
    // Kept as a State object rather than a delegated value, so only code that reads .value inside
    // BgsSensorSettings subscribes to settings changes.
    val settingsUiState = viewModel.settingsUiState.collectAsStateWithLifecycle()

    val coroutineScope = rememberCoroutineScope()

    // Starts true on each entry to the screen. It is cleared by the delayed entry check below and
    // handed to the settings content.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    val isShowAuthDialog = remember { mutableStateOf(false) }
    val isShowSaveSettingsDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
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
            topBar = { BgsSensorsTopBar(sharedUiState = sharedUiState, isShowAuthDialog = isShowAuthDialog)  },
            bottomBar = { BgsSensorsBottomBar(onMainClick = onMainClick, onServiceClick = onServiceClick) }
        ) { paddingValues ->


            BgsSensorSettings(
                modifier = Modifier.padding(paddingValues),
                focusManager = focusManager,
                scroll = scroll,
                viewModel = viewModel,
                sharedUiState = sharedUiState,
                settingsUiState = settingsUiState,
                keyboardCtrl = keyboardCtrl,
                focusRequester = focusRequester,
                isShowSaveSettingsDialog = isShowSaveSettingsDialog,
                isNeedAuthShow = isNeedAuthShow,
                isShowAuthDialog = isShowAuthDialog
            )
        }

    }

    //Ожидание подключение к датчику
    if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
        DeviceConnectionView(
            isSubscribeEnabled = sharedUiState.isRequestServices,
            onClick = { onBackClick() }
        )
    }

    //Вызов диалога ввода пароля
    if (isShowAuthDialog.value) {
        AuthDialogView(
            onDismiss = { isShowAuthDialog.value = false },
            onConfirm = { password ->
                isShowAuthDialog.value = false
                viewModel.authorize(password)
            }
        )
    }

    //Вызов диалога сохранения настроек
    if (isShowSaveSettingsDialog.value) {
        ConfirmDialogView(
            onDismiss = { isShowSaveSettingsDialog.value = false },
            onConfirm = {
                isShowSaveSettingsDialog.value = false
                viewModel.updateSettingsMap()
            }
        )
    }

    //Скролл вверх
    LaunchedEffect(scrollToUp.value) {
        // Resetting the flag restarts the effect with false, which does nothing. Setting it to
        // true again triggers a new scroll.
        if (scrollToUp.value) {
            scroll.animateScrollTo(0)
            scrollToUp.value = false
        }
    }

    //Скролл вниз
    LaunchedEffect(scrollToDown.value) {
        // scroll.maxValue is read when the animation starts, so content added during the animation
        // is not reached.
        if (scrollToDown.value) {
            scroll.animateScrollTo(scroll.maxValue)
            scrollToDown.value = false
        }
    }

    //Запрос пароля
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once on entry and sees the shared state of the first
        // composition only. The delay runs in the screen's own scope: after 1500 ms isNeedAuthShow
        // becomes false, unless the password was already confirmed at entry.
        if (sharedUiState.isPasswordConfirmed != true && isNeedAuthShow.value) {
            coroutineScope.launch {
                delay(1500)
                isNeedAuthShow.value = false
            }
        }
    }

    //Чтение настроек после их получения
    LaunchedEffect(sharedUiState.isSettingsReceived) {
        // Reruns whenever isSettingsReceived changes, but reads settings only when it is true;
        // false and null do nothing.
        if(sharedUiState.isSettingsReceived == true) {
            viewModel.readSettings()
        }
    }

    //Вызов тоаста авторизации
    LaunchedEffect(sharedUiState.passwordConfirmedPopupStatus) {
        // An effect restarts only when its key changes, so each toast clears its flag. Otherwise a
        // second identical result would leave the key unchanged and show nothing.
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
        // Same pattern for the save result: true and false each show one toast and then clear the
        // flag; null shows nothing.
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
        // Same pattern for the command result.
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
        // While connecting, back leaves through onBackClick, the same action as the connection
        // view's button. Once connected, back goes to the main screen instead.
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            onBackClick()
        } else {
            onMainClick()
        }
    }

}

/**
 * Bottom navigation. "Настройка Датчика" is this screen, so it is marked selected and its click
 * does nothing.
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
 * Top bar whose image action opens the password dialog owned by BgsSensorSettingsView.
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
                        // Only raises the flag; the dialog itself and the authorize call live in
                        // the parent composable.
                        isShowAuthDialog.value = true
                    },
                painter = painterResource(id = R.drawable.alphanumeric_ru_64_col),
                contentDescription = ""
            )
        }
    )

}
