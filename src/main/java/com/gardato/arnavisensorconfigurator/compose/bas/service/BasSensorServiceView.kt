package com.gardato.arnavisensorconfigurator.compose.bas.service

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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

import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ChangePasswordDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel

import kotlinx.coroutines.launch

@Composable
fun BasSensorServiceView(
    viewModel: BasSharedViewModel,
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onFirmwareClick: () -> Unit = {},
    onBackClick: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background are picked up when the screen returns.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Starts true so the first opening of this screen may request authorization. Being remembered,
    // it resets only when the screen leaves composition.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    val isAuthDialogShow = remember { mutableStateOf(false) }
    val isPasswordChangeDialogShow = remember { mutableStateOf(false) }
    val isRestartDialogShow = remember { mutableStateOf(false) }
    val isManualStartDialogShow = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val pullRefreshState = rememberPullToRefreshState()

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Scaffold(
            topBar = { topBarContent(sharedUiState, isAuthDialogShow) },
            bottomBar = { bottomBarContent(onMainClick, onSettingsClick) },
            content = { paddingValues ->
                screenContent(
                    pullRefreshState,
                    viewModel,
                    sharedUiState,
                    isRestartDialogShow,
                    isPasswordChangeDialogShow,
                    onFirmwareClick,
                    isManualStartDialogShow,
                    isNeedAuthShow,
                    isAuthDialogShow,
                    paddingValues
                )
            }
        )

        // Dialogs are drawn over the Scaffold inside the Box. Each one is shown only while its
        // flag is true, and several can be stacked at once.
        Column {
            if (isAuthDialogShow.value) {
                AuthDialogView(
                    onDismiss = { hideAuthDialog(isAuthDialogShow) },
                    onAuth = { password -> submitAuth(isAuthDialogShow, viewModel, password) }
                )
            }

            if (isManualStartDialogShow.value) {
                ConfirmDialogView(
                    onDismiss = { hideManualStartDialog(isManualStartDialogShow) },
                    onConfirm = {
                        confirmManualStart(
                            isManualStartDialogShow,
                            viewModel,
                            onMainClick,
                            onSettingsClick,
                            sharedUiState
                        )
                    }
                )
            }

            if (isRestartDialogShow.value) {
                ConfirmDialogView(
                    onDismiss = { hideRestartDialog(isRestartDialogShow) },
                    onConfirm = { confirmRestart(isRestartDialogShow, viewModel) }
                )
            }

            if (isPasswordChangeDialogShow.value) {
                ChangePasswordDialogView(
                    onDismiss = { hidePasswordChangeDialog(isPasswordChangeDialogShow) },
                    onConfirm = { newPassword ->
                        submitPasswordChange(
                            isPasswordChangeDialogShow,
                            viewModel,
                            newPassword
                        )
                    }
                )
            }
        }
    }

    // Ask for the password once when the screen opens and it is not confirmed yet
    LaunchedEffect(Unit) {
        if (
            sharedUiState.currentSharedUiState().isPasswordConfirmed != true &&
            isAuthRequired(isNeedAuthShow)
        ) {
            scope.launch {
                requestAuthDialog(isNeedAuthShow)
            }
        }
    }

    // Popup status works as a one-shot event: true or false shows a toast, then is cleared back to
    // null. Clearing lets a later identical result change the key again and fire another toast.
    // Null is the idle state and shows nothing.
    LaunchedEffect(sharedUiState.currentSharedUiState().passwordConfirmedPopupStatus) {
        when (sharedUiState.currentSharedUiState().passwordConfirmedPopupStatus) {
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

    // Uses the same one-shot pattern as the password popup: the flag is cleared after the toast,
    // so the next save result triggers it again.
    LaunchedEffect(sharedUiState.currentSharedUiState().isSettingsUpdated) {
        when (sharedUiState.currentSharedUiState().isSettingsUpdated) {
            true -> {
                Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                // A successful save also confirms the last entered password before the flag is
                // cleared.
                viewModel.confirmLastPassword()
                viewModel.clearSettingsUpdatedFlag()
            }

            false -> {
                Toast.makeText(
                    context,
                    "Не удалось сохранить настройки",
                    Toast.LENGTH_SHORT
                ).show()
                viewModel.clearSettingsUpdatedFlag()
            }

            null -> Unit
        }
    }

    // Uses the same one-shot pattern for command results.
    LaunchedEffect(sharedUiState.currentSharedUiState().isCommandSent) {
        when (sharedUiState.currentSharedUiState().isCommandSent) {
            true -> {
                Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }

            false -> {
                Toast.makeText(
                    context,
                    "Не удалось отправить команду",
                    Toast.LENGTH_SHORT
                ).show()
                viewModel.clearCommandSentFlag()
            }

            null -> Unit
        }
    }

    // This effect enters composition when a refresh starts and leaves when it ends, so each pull
    // calls refreshInfoData exactly once and the next pull starts it again.
    if (pullRefreshState.isRefreshing) {
        LaunchedEffect(Unit) {
            viewModel.refreshInfoData()
        }
    }

    // Keyed on isInfoReceived, so this reacts only when that value changes. The spinner is stopped
    // only when a refresh is running and the info has actually arrived.
    LaunchedEffect(sharedUiState.currentSharedUiState().isInfoReceived) {
        if (pullRefreshState.isRefreshing &&
            sharedUiState.currentSharedUiState().isInfoReceived == true
        ) {
            pullRefreshState.endRefresh()
        }
    }

    // Intercepts system back so that navigation is chosen by onBackPressed from the current shared
    // state.
    BackHandler(
        onBack = { onBackPressed(onBackClick, onMainClick, sharedUiState) }
    )
}
