/*
 * Builds the service screen for a sensor. It shows a scrollable card of device parameters read
 * from the shared view model's state, command tiles, a manual-start button and four dialogs, all
 * layered over a Scaffold. Screen-local MutableState flags decide which dialog is shown: the
 * header and content set them, and the dialog callbacks clear them before forwarding the result to
 * the view model. Results come back as nullable flags in the shared state, and keyed
 * LaunchedEffects turn them into toasts and then clear them through the view model. Restart,
 * password change and firmware act only once the password is confirmed, and pull-to-refresh asks
 * the view model for fresh info until info arrives.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.service

import android.widget.Toast
import androidx.activity.compose.BackHandler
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
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel

import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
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
import com.gardato.arnavisensorconfigurator.state.BasSensorSharedState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import java.util.Locale
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Screen entry point; the four navigation callbacks default to no-ops, so a caller can omit the
 * ones it does not need. State flows from viewModel.sharedUiState down into the header and
 * content, while user actions flow back up through the dialog flags and direct view-model calls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BasSensorServiceView(
    viewModel: BasSharedViewModel,
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onFirmwareClick: () -> Unit = {},
    onBackClick: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED; every read of sharedUiState.value
    // during composition subscribes that scope, so a new state object triggers recomposition.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Starts true so the bottom auth prompt appears on first composition whenever the password is
    // not yet confirmed; only the startup effect hands it on to hideAuthAfterDelay.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    // Each of these four flags controls exactly one dialog; they use remember rather than
    // rememberSaveable, so they reset to their initial values if the activity is recreated.
    val isAuthDialogShow = remember { mutableStateOf(false) }
    val isPasswordChangeDialogShow = remember { mutableStateOf(false) }
    val isRestartDialogShow = remember { mutableStateOf(false) }
    val isManualStartDialogShow = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Shared by the content (nested scroll and indicator) and by the two refresh effects below,
    // which start and stop the refresh.
    val pullRefreshState = rememberPullToRefreshState()

    // The dialog Column is a later child of this Box, so any open dialog is drawn above the
    // Scaffold.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The header gets only the auth flag, while the content gets every flag because its tiles
        // and prompt open dialogs; paddingValues keeps the content clear of both bars.
        Scaffold(
            topBar = { HeaderBar(sharedUiState, isAuthDialogShow) },
            bottomBar = { SensorNavigationBarContent(onMainClick, onSettingsClick) },
            content = { paddingValues ->
                BasSensorServiceViewContent(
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

        // Each dialog is composed only while its flag is true; closing it simply removes it from
        // composition on the next frame.
        Column {
            if (isAuthDialogShow.value) {
                // Cancel just hides the dialog; confirm hides it and sends the typed password,
                // whose result returns later through passwordConfirmedPopupStatus.
                AuthDialogView(
                    onCloseEvent = { hideAuthDialog(isAuthDialogShow) },
                    onConfirmEvent = { password -> submitAuth(isAuthDialogShow, viewModel, password) }
                )
            }

            // The confirm path both resets manual mode and navigates away, so this screen is left
            // after confirming.
            if (isManualStartDialogShow.value) {
                ConfirmDialogView(
                    onCloseEvent = { hideManualStartDialog(isManualStartDialogShow) },
                    onConfirmEvent = {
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

            // Cancel clears only the flag; confirm also sends the restart command.
            if (isRestartDialogShow.value) {
                ConfirmDialogView(
                    onCloseEvent = { hideRestartDialog(isRestartDialogShow) },
                    onConfirmEvent = { confirmRestart(isRestartDialogShow, viewModel) }
                )
            }

            // The new password is passed straight to the view model without any further check
            // here.
            if (isPasswordChangeDialogShow.value) {
                ChangePasswordDialogView(
                    onCloseEvent = { hidePasswordChangeDialog(isPasswordChangeDialogShow) },
                    onConfirmEvent = { newPassword ->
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
        // A null isPasswordConfirmed counts as not confirmed. Because the effect is keyed on Unit,
        // this check runs once per entry into composition, not on later state changes.
        if (
            sharedUiState.currentSharedUiState().isPasswordConfirmed != true &&
            isAuthRequired(isNeedAuthShow)
        ) {
            // The work runs in the composable's remembered scope rather than in the effect's own
            // coroutine; that scope is cancelled when this composable leaves composition.
            scope.launch {
                hideAuthPromptAfterDelay(isNeedAuthShow)
            }
        }
    }

    // passwordConfirmedPopupStatus is tri-state: true and false each show a toast, null shows
    // nothing. The effect restarts only when the key changes, so the same result arriving twice
    // without a change in between would show one toast.
    LaunchedEffect(sharedUiState.currentSharedUiState().passwordConfirmedPopupStatus) {
        when (sharedUiState.currentSharedUiState().passwordConfirmedPopupStatus) {
            true -> {
                Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
                // Clearing happens after the toast, inside the same branch, so the result is
                // reported before the flag is reset.
                viewModel.clearPasswordConfirmedPopupStatus()
            }

            false -> {
                Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }

            null -> Unit
        }
    }

    // Same tri-state pattern for saving settings, with one extra step on success.
    LaunchedEffect(sharedUiState.currentSharedUiState().isSettingsUpdated) {
        when (sharedUiState.currentSharedUiState().isSettingsUpdated) {
            true -> {
                Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                // confirmLastPassword is called only on the success branch and before the flag is
                // cleared; the failure branch skips it.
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

    // Same tri-state pattern for command delivery; both branches clear the flag after their toast.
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

    // This effect lives inside the if, so it enters composition when a pull starts and leaves when
    // refreshing stops. Each new pull therefore runs refreshInfoData once: pull, refresh, end,
    // then pull again gives two calls.
    if (pullRefreshState.isRefreshing) {
        LaunchedEffect(Unit) {
            viewModel.refreshInfoData()
        }
    }

    // The refresh ends only when isInfoReceived changes and the new value is true while a refresh
    // is running; a change to false or null leaves the indicator spinning.
    LaunchedEffect(sharedUiState.currentSharedUiState().isInfoReceived) {
        if (pullRefreshState.isRefreshing &&
            sharedUiState.currentSharedUiState().isInfoReceived == true
        ) {
            pullRefreshState.endRefresh()
        }
    }

    // Handles system back for as long as this composable is in composition; the routing choice is
    // made in onBackPressed.
    BackHandler(
        onBack = { onBackPressed(onBackClick, onMainClick, sharedUiState) }
    )
}

// Top bar of the service screen: the lock icon opens the auth dialog until the password is confirmed.
@Composable
private fun HeaderBar(
    sharedUiState: State<BasSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>
) {
    // statusBarsPadding keeps the title and icon below the status bar, and the coloured background
    // is applied before it so the colour extends under the status bar.
    Box(
        Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp)
    ) {
        // The button's own onClick is empty; taps are handled only by the clickable modifier on
        // the image inside it.
        Button(
            onClick = {},
            Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                disabledContainerColor = Color.Transparent,
                containerColor = Color.Transparent
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // Only an explicit true shows the unlocked icon; false and null both show the locked
            // one.
            Image(
                painterResource(if (sharedUiState.value.isPasswordConfirmed == true) R.drawable.settings_unlocked
                else R.drawable.settings_locked),
                contentDescription = null,
                modifier = Modifier.clickable {
                    // Once the password is confirmed, tapping the icon does nothing, so this
                    // header only opens the auth dialog and never closes it.
                    if (sharedUiState.value.isPasswordConfirmed != true) {
                        isShowAuthDialog.value = true
                    }
                },
            )
        }

        // The title is centred in the Box independently of the icon aligned at CenterStart, so it
        // stays centred even with the icon on the left.
        Text(
            "СЕРВИСНОЕ МЕНЮ",
            Modifier.align(Alignment.Center),
            color = colorResource(R.color.text1),
            fontSize = 18.sp
        )
    }
}

/**
 * Marks index 2 as selected and wires only the main and settings callbacks into the bar.
 */
@Composable
private fun SensorNavigationBarContent(
    onMainClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    SensorNavigationBarView(
        selectedIndex = 2,
        onMainClick = onMainClick,
        onSettingsClick = onSettingsClick
    )
}

// Main content of the service screen: the device parameters card,
// the command buttons and the dialog triggers.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BasSensorServiceViewContent(
    pullRefreshState: PullToRefreshState,
    viewModel: BasSharedViewModel,
    sharedUiState: State<BasSensorSharedState>,
    isShowRestartDialog: MutableState<Boolean>,
    isShowPasswordChangeDialog: MutableState<Boolean>,
    onFirmwareClick: () -> Unit,
    isShowManualStartDialog: MutableState<Boolean>,
    isNeedAuthShow: MutableState<Boolean>,
    isShowAuthDialog: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // Only the Scaffold's top and bottom padding is applied. nestedScroll lets an overscroll at
    // the top of the inner scrolling column drive pullRefreshState, which is how a pull starts a
    // refresh.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(id = R.color.primary))
            .padding(
                top = innerPadding.calculateTopPadding(),
                bottom = innerPadding.calculateBottomPadding(),
            )
            .nestedScroll(pullRefreshState.nestedScrollConnection),
    ) {
        // The content scrolls vertically and is capped at 500dp wide, then centred, so on wide
        // screens it stays a column in the middle.
        Column(
            modifier = Modifier
                .verticalScroll(state = rememberScrollState())
                .align(alignment = Alignment.TopCenter)
                .widthIn(max = 500.dp)
                .padding(horizontal = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(modifier = Modifier.height(height = 25.dp))

                // Each parameter row below uses a weighted Spacer to push its value to the right
                // edge of the card, opposite its label.
                Column(
                    modifier = Modifier
                        .clip(
                            shape = MaterialTheme.shapes.medium,
                        )
                        .background(
                            color = colorResource(id = R.color.primary_light),
                        )
                        .padding(15.dp),
                ) {
                    Text(
                        text = "ПАРАМЕТРЫ УСТРОЙСТВА",
                        color = colorResource(id = R.color.blue),
                    )


                    Spacer(modifier = Modifier.height(height = 20.dp))

                    Row {
                        Text(
                            text = "MAC",
                            color = colorResource(id = R.color.text1),
                        )

                        Spacer(modifier = Modifier.weight(weight = 1f))

                        Text(
                            text = "${sharedUiStateOf(sharedUiState).sensorAddress}",
                            color = colorResource(id = R.color.text3),
                        )
                    }

                    Row {
                        Text(
                            text = "Версия ПО",
                            color = colorResource(id = R.color.text1),
                        )

                        Spacer(modifier = Modifier.weight(weight = 1f))

                        // Locale.US fixes the decimal separator to a dot and %.1f keeps one
                        // decimal, so a value of 2.5 shows as 2.5 on every device locale.
                        Text(
                            text = "${
                                String.format(
                                    Locale.US,
                                    "%.1f",
                                    sharedUiStateOf(sharedUiState).sensorFwValue
                                )
                            }",
                            color = colorResource(id = R.color.text3),
                        )
                    }

                    Row {
                        Text(
                            text = "Время работы",
                            color = colorResource(id = R.color.text1),
                        )

                        Spacer(modifier = Modifier.weight(weight = 1f))

                        // workTime is passed unchanged to UtilsService.timeInSecToFormatString,
                        // and the row shows the string it returns.
                        Text(
                            text = "${
                                UtilsService.timeInSecToFormatString(
                                    sharedUiStateOf(sharedUiState).workTime
                                )
                            }",
                            color = colorResource(id = R.color.text3),
                        )
                    }

                    HorizontalDivider(
                        modifier = Modifier
                            .padding(vertical = 10.dp)
                            .fillMaxWidth(),
                        color = colorResource(id = R.color.primary_variant),
                    )

                    Row {
                        Text(
                            text = "Рестарты",
                            color = colorResource(id = R.color.text1),
                        )

                        Spacer(modifier = Modifier.weight(weight = 1f))

                        Text(
                            text = "${sharedUiStateOf(sharedUiState).restartsCount}",
                            color = colorResource(id = R.color.text3),
                        )
                    }

                    Row {
                        Text(
                            text = "Соединения",
                            color = colorResource(id = R.color.text1),
                        )

                        Spacer(modifier = Modifier.weight(weight = 1f))

                        Text(
                            text = "${sharedUiStateOf(sharedUiState).connectionsCount}",
                            color = colorResource(id = R.color.text3),
                        )
                    }

                    Row {
                        Text(
                            text = "Авторизации",
                            color = colorResource(id = R.color.text1),
                        )

                        Spacer(modifier = Modifier.weight(weight = 1f))

                        Text(
                            text = "${sharedUiStateOf(sharedUiState).authsCount}",
                            color = colorResource(id = R.color.text3),
                        )
                    }

                    HorizontalDivider(
                        modifier = Modifier
                            .padding(vertical = 10.dp)
                            .fillMaxWidth(),
                        color = colorResource(id = R.color.primary_variant),
                    )

                    Row {
                        Text(
                            text = "Значение датчика",
                            color = colorResource(id = R.color.text1),
                        )

                        Spacer(modifier = Modifier.weight(weight = 1f))

                        Text(
                            text = "${sharedUiStateOf(sharedUiState).rawCounter}",
                            color = colorResource(id = R.color.text3),
                        )
                    }

                    Row {
                        Text(
                            text = "Ошибка",
                            color = colorResource(id = R.color.text1),
                        )

                        Spacer(modifier = Modifier.weight(weight = 1f))

                        // Only codes 0, 3 and 4 have text; any other code, for example 7, is shown
                        // as the bare number "7". The width cap of 200dp with end alignment makes
                        // long messages wrap under the value column.
                        Text(
                            text = when (sharedUiStateOf(sharedUiState).errorValue) {
                                0 -> "нет"
                                3 -> "замените элемент питания"
                                4 -> "неисправен термодатчик"
                                else -> "${sharedUiStateOf(sharedUiState).errorValue}"
                            },
                            modifier = Modifier.widthIn(max = 200.dp),
                            lineHeight = 18.sp,
                            color = colorResource(id = R.color.text1),
                            textAlign = TextAlign.End,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(height = 25.dp))

                Text(
                    text = "КОМАНДЫ",
                    fontSize = 18.sp,
                    color = colorResource(id = R.color.blue),
                )

                Spacer(modifier = Modifier.height(height = 10.dp))

                // Two fixed-size tiles side by side: 140dp plus a 10dp gap plus 140dp.
                Row() {
                    // The alpha is applied before clip and clickable, so the tile dims to 0.4 when
                    // locked but still receives taps; the password check happens inside
                    // openRestartDialog.
                    Column(
                        modifier = Modifier
                            .width(140.dp)
                            .height(90.dp)
                            .alpha(
                                alpha = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                                    1.0f
                                } else {
                                    0.4f
                                }
                            )
                            .clip(shape = MaterialTheme.shapes.medium)
                            .background(
                                color = colorResource(id = R.color.secondary),
                            )
                            .padding(horizontal = 5.dp, vertical = 15.dp)
                            .clickable {
                                openRestartDialog(
                                    isShowRestartDialog = isShowRestartDialog,
                                    sharedUiState = sharedUiState,
                                )
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.command_restart),
                            contentDescription = null,
                        )
                        Spacer(modifier = Modifier.height(height = 10.dp))
                        Text(
                            text = "Перезагрузка",
                        )
                    }

                    Spacer(modifier = Modifier.width(width = 10.dp))

                    // Same dimming and gating as the restart tile, with the check done in
                    // openPasswordChangeDialog.
                    Column(
                        modifier = Modifier
                            .width(140.dp)
                            .height(90.dp)
                            .alpha(
                                alpha = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                                    1.0f
                                } else {
                                    0.4f
                                }
                            )
                            .clip(shape = MaterialTheme.shapes.medium)
                            .background(
                                color = colorResource(id = R.color.secondary),
                            )
                            .padding(horizontal = 5.dp, vertical = 15.dp)
                            .clickable {
                                openPasswordChangeDialog(
                                    isShowPasswordChangeDialog = isShowPasswordChangeDialog,
                                    sharedUiState = sharedUiState,
                                )
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.command_change_password),
                            contentDescription = null,
                        )
                        Spacer(modifier = Modifier.height(height = 10.dp))
                        Text(
                            text = "Смена пароля",
                        )
                    }
                }

                // Checked on every recomposition of this content; when it returns false the whole
                // firmware row and its spacing are left out.
                if (viewModel.isDeviceFirmwareSupported()) {
                    Spacer(modifier = Modifier.height(height = 12.dp))

                    Row() {
                        // Same dimming as the other tiles; the check is done in
                        // onFirmwareItemClick, which navigates instead of opening a dialog.
                        Column(
                            modifier = Modifier
                                .width(140.dp)
                                .height(90.dp)
                                .alpha(
                                    alpha = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                                        1.0f
                                    } else {
                                        0.4f
                                    }
                                )
                                .clip(shape = MaterialTheme.shapes.medium)
                                .background(
                                    color = colorResource(id = R.color.secondary),
                                )
                                .padding(horizontal = 5.dp, vertical = 15.dp)
                                .clickable {
                                    onFirmwareItemClick(
                                        onFirmwareClick = onFirmwareClick,
                                        sharedUiState = sharedUiState,
                                    )
                                },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.firmware),
                                contentDescription = null,
                                modifier = Modifier.size(size = 35.dp),
                            )
                            Spacer(modifier = Modifier.height(height = 5.dp))
                            Text(
                                text = "Прошивка",
                            )
                        }

                        // 150dp equals the 10dp gap plus the 140dp tile in the row above, so the
                        // firmware tile lines up under the restart tile instead of being centred.
                        Spacer(modifier = Modifier.width(width = 150.dp))
                    }
                }

                Spacer(modifier = Modifier.height(height = 30.dp))

                // Unlike the command tiles, this button is neither dimmed nor gated by the
                // password; it always opens its confirm dialog.
                Button(
                    onClick = {
                        openManualStartDialog(
                            isShowManualStartDialog = isShowManualStartDialog,
                        )
                    },
                    modifier = Modifier
                        .widthIn(max = 290.dp)
                        .fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.blue),
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp),
                    content = {
                        Text(
                            modifier = Modifier.padding(vertical = 4.dp),
                            text = "РУЧНОЙ ЗАПУСК",
                            color = colorResource(id = R.color.white),
                            fontWeight = FontWeight.Bold,
                        )
                    },
                )
            }
        }

        // The prompt needs both conditions: the password not yet confirmed and isNeedAuthShow
        // still true, so clearing either flag removes it.
        if (sharedUiStateOf(sharedUiState).isPasswordConfirmed != true
            && isNeedAuthShowOf(isNeedAuthShow)
        ) {
            // Aligned to the bottom of the outer Box rather than placed inside the scrolling
            // column, so it stays in place while the content scrolls.
            Row(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .align(alignment = Alignment.BottomCenter)
                    .padding(bottom = 20.dp),
            ) {
                NeedAuthView(
                    onAuthClick = {
                        openAuthDialog(
                            isShowAuthDialog = isShowAuthDialog,
                            sharedUiState = sharedUiState,
                        )
                    }
                )
            }
        }

        // Declared last in the Box so the refresh indicator is drawn over both the content and the
        // auth prompt.
        PullToRefreshContainer(
            state = pullRefreshState,
            modifier = Modifier.align(alignment = Alignment.TopCenter),
            containerColor = colorResource(id = R.color.secondary),
        )
    }
}

/**
 * Reads State.value; called during composition, it subscribes the caller to state changes.
 */
private fun sharedUiStateOf(sharedUiState: State<BasSensorSharedState>): BasSensorSharedState =
    sharedUiState.value

/**
 * Same read as sharedUiStateOf in extension form, used by the effects in the entry composable.
 */
private fun State<BasSensorSharedState>.currentSharedUiState(): BasSensorSharedState = value

/**
 * Reads the same flag as isAuthRequired; the content uses this one to decide whether to show the
 * prompt.
 */
private fun isNeedAuthShowOf(isNeedAuthShow: MutableState<Boolean>): Boolean = isNeedAuthShow.value

/**
 * Returns the raw flag; the startup effect combines it with the password check.
 */
private fun isAuthRequired(isNeedAuthShow: MutableState<Boolean>): Boolean = isNeedAuthShow.value

/**
 * Suspend, so it can only run from a coroutine, which is why the startup effect launches it in
 * scope.
 */
private suspend fun hideAuthPromptAfterDelay(isNeedAuthShow: MutableState<Boolean>) {
    hideAuthAfterDelay(isNeedAuthShow)
}

/**
 * Collapses the nullable flag so that null and false both count as locked; every gate below relies
 * on this.
 */
private fun isPasswordConfirmed(sharedUiState: State<BasSensorSharedState>): Boolean {
    return sharedUiState.value.isPasswordConfirmed == true
}

/**
 * Only the CONNECTING state counts; any other connection state is treated as not reconnecting.
 */
private fun isReconnecting(sharedUiState: State<BasSensorSharedState>): Boolean =
    sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING

/**
 * Silently ignores the tap while locked; there is no feedback beyond the dimmed tile.
 */
private fun openRestartDialog(
    isShowRestartDialog: MutableState<Boolean>,
    sharedUiState: State<BasSensorSharedState>,
) {
    if (isPasswordConfirmed(sharedUiState)) {
        isShowRestartDialog.value = true
    }
}

/**
 * Same silent gate as openRestartDialog, applied to the password change dialog.
 */
private fun openPasswordChangeDialog(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    sharedUiState: State<BasSensorSharedState>,
) {
    if (isPasswordConfirmed(sharedUiState)) {
        isShowPasswordChangeDialog.value = true
    }
}

/**
 * Navigates directly when unlocked; there is no confirmation step for firmware.
 */
private fun onFirmwareItemClick(
    onFirmwareClick: () -> Unit,
    sharedUiState: State<BasSensorSharedState>,
) {
    if (isPasswordConfirmed(sharedUiState)) {
        onFirmwareClick()
    }
}

/**
 * The only dialog opener with no password condition.
 */
private fun openManualStartDialog(isShowManualStartDialog: MutableState<Boolean>) {
    isShowManualStartDialog.value = true
}

/**
 * Opens only while locked; calls made after the password is confirmed are ignored.
 */
private fun openAuthDialog(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiState: State<BasSensorSharedState>,
) {
    if (isPasswordConfirmed(sharedUiState).not()) {
        isShowAuthDialog.value = true
    }
}

private fun hideAuthDialog(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

/**
 * The dialog is hidden before auth is called, so it closes whatever the outcome; success or
 * failure is reported later by the popup-status effect.
 */
private fun submitAuth(isShowAuthDialog: MutableState<Boolean>, viewModel: BasSharedViewModel, password: String) {
    isShowAuthDialog.value = false
    viewModel.auth(password)
}

/**
 * The order matters: the dialog flag is cleared first, then resetManualMode is called, then
 * navigation follows.
 */
private fun confirmManualStart(
    isShowManualStartDialog: MutableState<Boolean>,
    viewModel: BasSharedViewModel,
    onMainClick: () -> Unit,
    onSettingsClick: () -> Unit,
    sharedUiState: State<BasSensorSharedState>,
) {
    isShowManualStartDialog.value = false
    viewModel.resetManualMode()
    // detectionModeValue is read right after resetManualMode returns. A value of 0 goes to the
    // main screen, and any other value, for example 1, goes to settings.
    val isStoreMode = sharedUiState.value.detectionModeValue == 0
    if (isStoreMode) {
        onMainClick()
    } else {
        onSettingsClick()
    }
}

private fun hideManualStartDialog(isShowManualStartDialog: MutableState<Boolean>) {
    isShowManualStartDialog.value = false
}

/**
 * The command is sent without waiting for a result; the dialog is already hidden when
 * restartCommand is called.
 */
private fun confirmRestart(isShowRestartDialog: MutableState<Boolean>, viewModel: BasSharedViewModel) {
    isShowRestartDialog.value = false
    viewModel.restartCommand()
}

private fun hideRestartDialog(isShowRestartDialog: MutableState<Boolean>) {
    isShowRestartDialog.value = false
}

private fun hidePasswordChangeDialog(isShowPasswordChangeDialog: MutableState<Boolean>) {
    isShowPasswordChangeDialog.value = false
}

/**
 * Hides the dialog first, then passes the new password on to the view model unchanged.
 */
private fun submitPasswordChange(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    viewModel: BasSharedViewModel,
    password: String,
) {
    isShowPasswordChangeDialog.value = false
    viewModel.changePassword(password)
}

// While the device is still connecting, go back instead of to the main screen
private fun onBackPressed(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<BasSensorSharedState>,
) {
    // Reads the connection state at the moment back is pressed, not when the handler was created,
    // so it always reflects the latest state.
    if (isReconnecting(sharedUiState)) {
        onBackClick()
    } else {
        onMainClick()
    }
}

/**
 * The view model comes from the default ViewModel factory of the preview's owner.
 */
@Composable
fun BasSensorServiceViewPreview() {
    // Wraps the screen in the app theme with every navigation callback as a no-op, so taps in the
    // preview go nowhere.
    ArnaviSensorConfiguratorTheme{
        BasSensorServiceView(
            viewModel = viewModel<BasSharedViewModel>(),
            onBackClick = { },
            onMainClick = { },
            onSettingsClick = { },
            onFirmwareClick = { }
        )
    }
}

/**
 * Same body as BasSensorServiceViewPreview: same theme, view model source and no-op callbacks.
 */
@Composable
fun BasSensorServiceViewSmallPreview() {
    ArnaviSensorConfiguratorTheme{
        BasSensorServiceView(
            viewModel = viewModel<BasSharedViewModel>(),
            onBackClick = { },
            onMainClick = { },
            onSettingsClick = { },
            onFirmwareClick = { }
        )
    }
}

/**
 * Also identical to the other two previews; nothing in its body sets a size.
 */
@Composable
fun BasSensorServiceViewBigPreview() {
    ArnaviSensorConfiguratorTheme{
        BasSensorServiceView(
            viewModel = viewModel<BasSharedViewModel>(),
            onBackClick = { },
            onMainClick = { },
            onSettingsClick = { },
            onFirmwareClick = { }
        )
    }
}
