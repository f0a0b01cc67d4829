package com.gardato.arnavisensorconfigurator.compose.bts.service

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ChangePasswordDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel

import kotlinx.coroutines.launch

@Composable
fun BtsSensorServiceView(
    viewModel: BtsSharedViewModel,
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
    onFirmwareClick: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED, so toasts and effects fire only
    // while the screen is visible.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()

    val scope = rememberCoroutineScope()

    // Plain remember is used, so these flags return to their initial values when the activity is
    // recreated.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    val isShowAuthDialog = remember { mutableStateOf(false) }
    val isShowPasswordChangeDialog = remember { mutableStateOf(false) }
    val isShowRestartDialog = remember { mutableStateOf(false) }

    val context = LocalContext.current
    val pullRefreshState = rememberPullToRefreshState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        Scaffold(
            topBar = {
                TopBar(sharedUiState, isShowAuthDialog)
            },
            bottomBar = {
                BottomBar(
                    onMainClick,
                    onSettingsClick
                )
            }
        ) { paddingValues ->
            ContentArea(
                pullRefreshState,
                viewModel,
                sharedUiState,
                isShowRestartDialog,
                isShowPasswordChangeDialog,
                onFirmwareClick,
                isNeedAuthShow,
                isShowAuthDialog,
                paddingValues
            )
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .weight(1F)
                    .padding(bottom = 20.dp),
                contentAlignment = Alignment.TopStart
            ) {
            }

            // These dialogs sit inside the Box after the Scaffold, so they draw over the screen
            // content.
            if (isShowAuthDialog.value) {
                AuthDialogView(
                    onDismiss = { dismissAuthDialog(isShowAuthDialog) },
                    onConfirm = { password -> onAuthConfirm(isShowAuthDialog, viewModel, password) }
                )
            }

            if (isShowRestartDialog.value) {
                ConfirmDialogView(
                    onConfirm = { onConfirmDialogConfirm(isShowRestartDialog, viewModel) },
                    onDismiss = { dismissConfirmDialog(isShowRestartDialog) }
                )
            }

            if (isShowPasswordChangeDialog.value) {
                ChangePasswordDialogView(
                    onDismiss = { dismissPasswordChange(isShowPasswordChangeDialog) },
                    onConfirm = { password -> onPasswordChange(isShowPasswordChangeDialog, viewModel, password) }
                )
            }
        }

        // Placed last in the Box so it draws above the Scaffold and any open dialog while the
        // connection is CONNECTING.
        if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
            DeviceConnectionView(
                sharedUiState.value.isRequestServices,
                onBack = { onDeviceConnectionBack(onBackClick) }
            )
        }
    }

    LaunchedEffect(Unit) {
        if (sharedUiState.value.isPasswordConfirmed != true &&
            isNeedAuthShow.value) {
            scope.launch { isNeedAuthShow.value = true }
        }
    }

    // Clearing the status after the toast resets the key, so a second identical result still
    // changes the key and shows its toast again. A null status shows nothing.
    LaunchedEffect(sharedUiState.value.passwordConfirmedPopupStatus) {
        val confirmed = sharedUiState.value.passwordConfirmedPopupStatus
        when {
            confirmed == true -> {
                Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }
            confirmed == false -> {
                Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }
        }
    }
    // On success the last password is confirmed before the flag is cleared; a failed save clears
    // the flag without confirming it.
    LaunchedEffect(sharedUiState.value.isSettingsUpdated) {
        val updated = sharedUiState.value.isSettingsUpdated
        when {
            updated == true -> {
                Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                viewModel.confirmLastPassword()
                viewModel.clearSettingsUpdatedFlag()
            }
            updated == false -> {
                Toast.makeText(context, "Не удалось сохранить настройки", Toast.LENGTH_SHORT).show()
                viewModel.clearSettingsUpdatedFlag()
            }
        }
    }
    // Keyed on the flag and cleared after each toast, so every send result is reported once.
    LaunchedEffect(sharedUiState.value.isCommandSent) {
        val sent = sharedUiState.value.isCommandSent
        when {
            sent == true -> {
                Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }

            sent == false -> {
                Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
        }
    }

    // The effect enters composition each time refreshing starts and leaves when it stops, so
    // refreshInfoData runs once per pull rather than on every recomposition.
    if (pullRefreshState.isRefreshing) {
        LaunchedEffect(Unit) {
            viewModel.refreshInfoData()
        }
    }

    // Only a true isInfoReceived ends the refresh; false or null leaves the indicator running.
    // Because the effect is keyed on the flag, the same value arriving twice does not retrigger
    // it.
    LaunchedEffect(sharedUiState.value.isInfoReceived) {
        if (pullRefreshState.isRefreshing) {
            val done = sharedUiState.value.isInfoReceived
            if (done == true) {
                pullRefreshState.endRefresh()
            }
        }
    }

    // Intercepts the system back gesture; onBackHandler decides whether to go back or return to
    // the main screen.
    BackHandler(onBack = { onBackHandler(onBackClick, onMainClick, sharedUiState) })
}
