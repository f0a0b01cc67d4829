package com.gardato.arnavisensorconfigurator.compose.bgs.service

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ChangePasswordDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import kotlinx.coroutines.launch

// Service screen entry point: reads the shared state, keeps the dialog state,
// lays out the scaffold with its dialogs, and runs the effects that show
// toasts, refresh data and handle back presses.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BgsSensorServiceView(
    viewModel: BgsSharedViewModel,
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onFirmwareClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
) {
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()

    val coroutineScope = rememberCoroutineScope()

    // `remember` keeps these flags across recompositions only. They reset to their initial values
    // whenever this screen leaves and re-enters composition.
    val isNeedAuthShow = remember {
        mutableStateOf(true)
    }

    val isShowAuthDialog = remember {
        mutableStateOf(false)
    }

    val isShowPasswordChangeDialog = remember {
        mutableStateOf(false)
    }

    val isShowRestartDialog = remember {
        mutableStateOf(false)
    }

    val context = LocalContext.current

    val pullRefreshState = rememberPullToRefreshState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Scaffold(topBar = {
            topBarContent(
                sharedUiState = sharedUiState,
                isShowAuthDialog = isShowAuthDialog
            )
        }, bottomBar = {
            snackbarContent(
                onMainClick = onMainClick,
                onSettingsClick = onSettingsClick
            )
        }) { paddingValues ->
            mainContent(
                pullRefreshState = pullRefreshState,
                viewModel = viewModel,
                sharedUiState = sharedUiState,
                isShowRestartDialog = isShowRestartDialog,
                isShowPasswordChangeDialog = isShowPasswordChangeDialog,
                onFirmwareClick = onFirmwareClick,
                isNeedAuthShow = isNeedAuthShow,
                isShowAuthDialog = isShowAuthDialog,
                paddingValues = paddingValues
            )
        }
        // Placed after the Scaffold inside the Box, so the dialogs are drawn above the screen
        // content.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each dialog is composed only while its flag is true. Its hide and confirm callbacks
            // receive that flag so they can close it.
            if (isShowAuthDialog.value) {
                AuthDialogView(
                    onHide = {
                        hideAuthDialog(isShowAuthDialog)
                    },
                    onConfirm = { password ->
                        confirmAuthDialog(
                            isShowAuthDialog = isShowAuthDialog,
                            viewModel = viewModel,
                            password = password
                        )
                    }
                )
            }
            if (isShowRestartDialog.value) {
                ConfirmDialogView(
                    onHide = {
                        hideRestartDialog(isShowRestartDialog)
                    },
                    onConfirm = {
                        confirmRestart(
                            isShowRestartDialog = isShowRestartDialog,
                            viewModel = viewModel
                        )
                    }
                )
            }
            if (isShowPasswordChangeDialog.value) {
                ChangePasswordDialogView(
                    onHide = {
                        hidePasswordChangeDialog(isShowPasswordChangeDialog)
                    },
                    onConfirm = {  password ->
                        confirmPasswordChange(
                            isShowPasswordChangeDialog = isShowPasswordChangeDialog,
                            viewModel = viewModel,
                            password = password
                        )
                    }
                )
            }
        }
    }

    // Start the auth check once while the password is not confirmed
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. `!= true` also catches a null status, and
        // the condition is read only at that moment, not on later changes.
        if (sharedUiState.value.isPasswordConfirmed != true &&
            isNeedAuthShow.value
        ) {
            coroutineScope.launch {
                isNeedAuthShow.authCheck()
            }
        }
    }

    // Keyed on the status, so each new value reruns the effect. Both branches clear the status
    // after the toast, so the same outcome can show a toast again next time. A null status shows
    // nothing.
    LaunchedEffect(
        sharedUiState.value.passwordConfirmedPopupStatus
    ) {
        when (sharedUiState.value.passwordConfirmedPopupStatus) {
            true ->
            {
                Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }
            false ->
            {
                Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }
            else ->
            {}
        }
    }

    LaunchedEffect(sharedUiState.value.isSettingsUpdated) {
        when (sharedUiState.value.isSettingsUpdated) {
            true -> {
                Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                // The last password is confirmed only after a successful save. A failed save just
                // clears the flag.
                viewModel.confirmLastPassword()
                viewModel.clearSettingsUpdatedFlag()
            }

            false -> {
                Toast.makeText(context, "Не удалось сохранить настройки", Toast.LENGTH_SHORT)
                    .show()
                viewModel.clearSettingsUpdatedFlag()
            }

            else -> {}
        }
    }

    // Same pattern as the settings flag: toast for true or false, then clear so a repeated send
    // result reruns the effect.
    LaunchedEffect(sharedUiState.value.isCommandSent) {
        when (sharedUiState.value.isCommandSent) {
            true -> {
                Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }

            false -> {
                Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }

            else -> {}
        }
    }

    // Reload the info data while pull-to-refresh is active
    if (pullRefreshState.isRefreshing) {
        // This effect sits inside the `if`, so it leaves composition when refreshing stops. Each
        // new pull re-enters it and calls `refreshInfoData` exactly once.
        LaunchedEffect(Unit) {
            viewModel.refreshInfoData()
        }
    }

    // Reruns only when `isInfoReceived` changes. The spinner ends only if the value turns true
    // while a refresh is active.
    LaunchedEffect(sharedUiState.value.isInfoReceived) {
        if (pullRefreshState.isRefreshing &&
            sharedUiState.value.isInfoReceived == true) {
            pullRefreshState.endRefresh()
        }
    }

    // Overrides system back for as long as this screen is composed.
    BackHandler {
        backPressed(
            onBackClick = onBackClick,
            onMainClick = onMainClick,
            sharedUiState = sharedUiState
        )
    }
}
