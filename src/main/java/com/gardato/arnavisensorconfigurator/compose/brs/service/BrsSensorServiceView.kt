package com.gardato.arnavisensorconfigurator.compose.brs.service

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ChangePasswordDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel
import kotlinx.coroutines.launch

/**
 * Service screen of the BRS sensor: scaffold with its dialogs, toasts for the shared
 * state flags, the auth prompt and pull-to-refresh handling.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrsSensorServiceView(
    viewModel: BrsSharedViewModel,
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
    onFirmwareClick: () -> Unit = {}
) {
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()
    // Remembered state starts as true and is reset whenever the screen leaves composition, so the
    // auth prompt can be offered again on return.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    val isShowAuthDialog = remember { mutableStateOf(false) }
    val isShowPasswordChangeDialog = remember { mutableStateOf(false) }
    val isShowRestartDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val pullRefreshState = rememberPullToRefreshState()

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = { scaffoldTopBar(sharedUiState, isShowAuthDialog) },
            bottomBar = { scaffoldBottomBar(onMainClick, onSettingsClick) },
            content = { paddingValues -> 
                scaffoldContent(pullRefreshState, viewModel, sharedUiState, isShowRestartDialog, isShowPasswordChangeDialog, onFirmwareClick, isNeedAuthShow, isShowAuthDialog, paddingValues)
            },
        )
        if (isShowAuthDialog.value) {
            AuthDialogView(onDismiss = { dismissAuthDialog(isShowAuthDialog) }, onConfirm = { password -> authConfirm(isShowAuthDialog, viewModel, password) })
            
        }

        if (isShowRestartDialog.value) {
            ConfirmDialogView(onDismiss = { dismissRestartDialog(isShowRestartDialog) }, onConfirm = { confirmRestart(isShowRestartDialog, viewModel) })
        }
        if (isShowPasswordChangeDialog.value) {
            ChangePasswordDialogView(onDismiss = { dismissPasswordChange(isShowPasswordChangeDialog) }, onConfirm = { password -> confirmPasswordChange(isShowPasswordChangeDialog, viewModel, password) })
        }
        // Drawn last in the Box, so the connection overlay sits above the scaffold while the state
        // is CONNECTING.
        if (sharedStateOf(sharedUiState).connectionState == BleDeviceConnectionState.CONNECTING) {
            DeviceConnectionView(
                isRequestServices = sharedStateOf(sharedUiState).isRequestServices,
                onClickDismiss = { backFromConnection(onBackClick) })
        }
    }
    // Keyed on Unit, so this runs once when the screen enters composition; a later change of
    // isPasswordConfirmed does not rerun it.
    LaunchedEffect(Unit) {
        if (sharedStateOf(sharedUiState).isPasswordConfirmed == true) return@LaunchedEffect
        if (!needAuthShowValue(isNeedAuthShow)) return@LaunchedEffect

        coroutineScope.launch {
            showAuthPrompt(isNeedAuthShow)
        }
    }
    // Each result shows one toast and is then cleared to null, which reruns this effect into the
    // no-op branch and lets the same result show again next time.
    LaunchedEffect(sharedStateOf(sharedUiState).passwordConfirmedPopupStatus) {
        when (sharedStateOf(sharedUiState).passwordConfirmedPopupStatus) {
            true -> {
                Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }
            false -> {
                Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }
            null -> Unit
        }
    }
    LaunchedEffect(sharedStateOf(sharedUiState).isSettingsUpdated) {
        when (sharedStateOf(sharedUiState).isSettingsUpdated) {
            true -> {
                Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                // Called only after a successful save; a failed save clears the flag without it.
                viewModel.confirmLastPassword()
                viewModel.clearSettingsUpdatedFlag()
            }

            false -> {
                Toast.makeText(context, "Не удалось сохранить настройки", Toast.LENGTH_SHORT).show()
                viewModel.clearSettingsUpdatedFlag()
            }
            null -> Unit
        }
    }
    LaunchedEffect(sharedStateOf(sharedUiState).isCommandSent) {
        when (sharedStateOf(sharedUiState).isCommandSent) {
            true -> {
                Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            false -> {
                Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            null -> Unit
        }
    }
    // Обработка pull-to-refresh
    if (pullRefreshState.isRefreshing) {
        // This effect enters composition when a refresh starts and leaves when it ends, so
        // refreshInfoData runs once per pull rather than on every recomposition.
        LaunchedEffect(Unit) {
            viewModel.refreshInfoData()
        }
    }
    LaunchedEffect(sharedStateOf(sharedUiState).isInfoReceived) {
        // The indicator stops only when isInfoReceived changes to true during a refresh; a false
        // or null value leaves it showing.
        if (pullRefreshState.isRefreshing && sharedStateOf(sharedUiState).isInfoReceived == true) {
            pullRefreshState.endRefresh()
        }
    }
    // Back presses go through onBackPressed with the shared state instead of the default back
    // action.
    BackHandler(onBack = { onBackPressed(onBackClick, onMainClick, sharedUiState) })
}
