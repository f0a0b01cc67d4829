/*
 * Builds the service screen of a BGS sensor in Jetpack Compose: a header with a lock icon, a
 * scrollable card of device parameters, tiles for restart, password change and firmware, and three
 * dialogs that call into BgsSharedViewModel. Data flows one way: the view model's shared state is
 * collected once in BgsSensorServiceView and handed down as a State object, while the visibility
 * of each dialog lives in remembered MutableState flags passed to the children and to small
 * top-level handlers. The handlers flip those flags and call view model actions. Nullable Boolean
 * result flags in the shared state come back through LaunchedEffect blocks that show a toast and
 * then call the matching clear method. Every command handler checks isPasswordConfirmed == true at
 * tap time, so a null or false value keeps the commands locked.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.service

import android.app.Application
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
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
import com.gardato.arnavisensorconfigurator.state.BgsSensorSharedState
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
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextAlign
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import java.util.Locale
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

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
    // Collection pauses while the lifecycle is below STARTED and resumes on return. The State
    // object itself is passed down, so children read .value when they draw or are tapped instead
    // of holding a snapshot taken here.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()

    // The scope belongs to this composable's place in the composition and is cancelled when the
    // screen leaves it; the auth-prompt timer below runs in it.
    val coroutineScope = rememberCoroutineScope()

    // Starts true so the authorization prompt at the bottom of the content is visible when the
    // screen opens; ContentView shows it only while this flag is true and the password is not
    // confirmed. Plain remember means these four flags return to their initial values if the
    // screen is recreated, for example after a configuration change.
    val isNeedAuthShow = remember {
        mutableStateOf(true)
    }

    // Set by the lock icon in the header and by the bottom prompt, cleared by both the close and
    // confirm actions of the auth dialog.
    val isShowAuthDialog = remember {
        mutableStateOf(false)
    }

    // Set only through showPasswordChangeIfConfirmed, so the password-change dialog cannot open
    // while the password is unconfirmed.
    val isShowPasswordChangeDialog = remember {
        mutableStateOf(false)
    }

    // Set only through showRestartIfConfirmed, with the same confirmation guard as the
    // password-change flag.
    val isShowRestartDialog = remember {
        mutableStateOf(false)
    }

    val context = LocalContext.current

    // One state object is shared by the content's nestedScroll connection, the refresh indicator
    // and the two effects below that start and end a refresh.
    val pullRefreshState = rememberPullToRefreshState()

    // The Box lets the dialog column be declared after the Scaffold, so the dialogs are composed
    // on top of the whole screen.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Scaffold reports the heights of its top and bottom bars as paddingValues; ContentView
        // applies only the top and bottom parts of them.
        Scaffold(topBar = {
            ServiceHeader(
                sharedUiState = sharedUiState,
                isShowAuthDialog = isShowAuthDialog
            )
        }, bottomBar = {
            ServiceNavigationBar(
                openMainMenu = onMainClick,
                openSettingsMenu = onSettingsClick
            )
        }) { paddingValues ->
            ContentView(
                pullRefreshState = pullRefreshState,
                viewModel = viewModel,
                sharedUiState = sharedUiState,
                isShowRestartDialog = isShowRestartDialog,
                isShowPasswordChangeDialog = isShowPasswordChangeDialog,
                onFirmwareClick = onFirmwareClick,
                isNeedAuthShow = isNeedAuthShow,
                isShowAuthDialog = isShowAuthDialog,
                innerPadding = paddingValues
            )
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each dialog is in the composition only while its flag is true; clearing the flag
            // removes it on the next recomposition.
            if (isShowAuthDialog.value) {
                // Confirm passes the typed password to authenticate, which hides the dialog first
                // and then calls viewModel.auth; any toast comes from the effect keyed on
                // passwordConfirmedPopupStatus.
                AuthDialogView(
                    onCloseEvent = {
                        hideAuthDialog(isShowAuthDialog)
                    },
                    onConfirmEvent = { password ->
                        authenticate(
                            isShowAuthDialog = isShowAuthDialog,
                            viewModel = viewModel,
                            password = password
                        )
                    }
                )
            }
            if (isShowRestartDialog.value) {
                // Confirming goes through restartAndHide, which sends the restart command; closing
                // only hides the dialog.
                ConfirmDialogView(
                    onCloseEvent = {
                        hideRestartDialog(isShowRestartDialog)
                    },
                    onConfirmEvent = {
                        restartAndHide(
                            isShowRestartDialog = isShowRestartDialog,
                            viewModel = viewModel
                        )
                    }
                )
            }
            if (isShowPasswordChangeDialog.value) {
                // Confirming goes through changePasswordAndHide with the new password; closing
                // only hides the dialog and calls nothing on the view model.
                ChangePasswordDialogView(
                    onCloseEvent = {
                        hidePasswordChangeDialog(isShowPasswordChangeDialog)
                    },
                    onConfirmEvent = {  password ->
                        changePasswordAndHide(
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
        // The != true test treats null the same as false, so the timer also starts before any
        // confirmation status arrives. Because the key is Unit, this check runs once per entry
        // into composition; if the password is already confirmed then, the flag stays true but
        // ContentView hides the prompt anyway.
        if (sharedUiState.value.isPasswordConfirmed != true &&
            isNeedAuthShow.value
        ) {
            // Launching into the remembered scope lets the effect block return at once while
            // hideNeedAuthAfterDelay, which receives the flag, keeps running until it finishes or
            // the screen leaves composition.
            coroutineScope.launch {
                hideNeedAuthAfterDelay(isNeedAuthShow)
            }
        }
    }

    // Keyed on the popup status, so the block reruns each time that value changes.
    LaunchedEffect(
        sharedUiState.value.passwordConfirmedPopupStatus
    ) {
        // Tri-state handling: true shows the success toast, false the failure toast, and any other
        // value (null) does nothing. Example: a wrong password moves the value to false, the
        // failure toast appears and the clear call follows.
        when (sharedUiState.value.passwordConfirmedPopupStatus) {
            true ->
            {
                Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
                // The clear call follows every toast; the effect only reruns when its key changes,
                // so without a different value between two results of the same kind the second one
                // would produce no toast.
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

    // Same tri-state pattern for saving settings, keyed on isSettingsUpdated.
    LaunchedEffect(sharedUiState.value.isSettingsUpdated) {
        when (sharedUiState.value.isSettingsUpdated) {
            true -> {
                Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                // Only the success branch calls confirmLastPassword, and it does so before the
                // flag is cleared; a failed save leaves the password state alone.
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

    // Same tri-state pattern for commands, keyed on isCommandSent; true and false each show their
    // toast and then clear the flag.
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
        // The surrounding if moves this effect in and out of composition. It enters when a pull
        // starts refreshing and calls refreshInfoData once, then leaves when refreshing ends, so
        // the next pull calls it again. The Unit key keeps recompositions during one refresh from
        // repeating the request.
        LaunchedEffect(Unit) {
            viewModel.refreshInfoData()
        }
    }

    // The indicator is ended only when isInfoReceived changes to true while a refresh is running.
    // A change to false or null, or any change while no refresh is running, leaves the indicator
    // as it is.
    LaunchedEffect(sharedUiState.value.isInfoReceived) {
        if (pullRefreshState.isRefreshing &&
            sharedUiState.value.isInfoReceived == true) {
            pullRefreshState.endRefresh()
        }
    }

    // While this screen is composed, the system back gesture is taken over here, and the target is
    // chosen from the connection state at the moment of the press.
    BackHandler {
        navigateBackOrMain(
            onBackClick = onBackClick,
            onMainClick = onMainClick,
            sharedUiState = sharedUiState
        )
    }
}

/**
 * Top bar with the lock icon at the start and the screen title centred across the full width.
 */
@Composable
private fun ServiceHeader(
    sharedUiState: State<BgsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>,
) {
    // The secondary colour is drawn before statusBarsPadding, so it also fills the area behind the
    // status bar, while the icon and title sit below it with 10dp above and below.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.secondary))
                .statusBarsPadding()
                .padding(top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Button has an empty onClick and transparent colours and only gives a 50x40dp slot at
        // the start. Taps are handled by the clickable Image inside it, so a tap on the slot
        // outside the image does nothing. Zero contentPadding leaves the whole slot to the image.
        Button(
            onClick = {},
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .width(50.dp)
                    .height(40.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                ),
            contentPadding = PaddingValues(0.dp),
        ) {
            // Only true picks the unlocked icon; false and null both show the locked one.
            Image(
                painterResource(
                    if (sharedUiState.value.isPasswordConfirmed == true) {
                        R.drawable.settings_unlocked
                    } else {
                        R.drawable.settings_locked
                    },
                ),
                contentDescription = null,
                modifier =
                    Modifier
                        .clickable(
                            onClick = {
                                // Ask for the service password only while it is not yet confirmed
                                if (sharedUiState.value.isPasswordConfirmed != true) {
                                    // Once the password is confirmed this tap does nothing, so the
                                    // header offers no way to reopen the auth dialog.
                                    isShowAuthDialog.value = true
                                }
                            },
                        ),
            )
        }
        // Aligned to the centre of the whole Box, so the title stays centred no matter how wide
        // the icon slot is.
        Text(
            text = "СЕРВИСНОЕ МЕНЮ",
            modifier =
                Modifier
                    .align(Alignment.Center),
            color = colorResource(R.color.text1),
            fontSize = 18.sp,
        )
    }
}

/**
 * Wraps the shared bar with this screen's entry selected; only the main and settings callbacks are
 * forwarded.
 */
@Composable
private fun ServiceNavigationBar(
    openMainMenu: () -> Unit,
    openSettingsMenu: () -> Unit,
) {
    // selectedIndex 2 marks this screen's entry in SensorNavigationBarView.
    SensorNavigationBarView(
        selectedIndex = 2,
        onMainClick = openMainMenu,
        onSettingsClick = openSettingsMenu,
    )
}

// Scrollable content of the sensor service screen: the parameter rows, the command tiles,
// the firmware tile and the authorization prompt, all wrapped by the pull-to-refresh container.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContentView(
    innerPadding: PaddingValues,
    pullRefreshState: PullToRefreshState,
    sharedUiState: State<BgsSensorSharedState>,
    viewModel: BgsSharedViewModel,
    isNeedAuthShow: MutableState<Boolean>,
    isShowAuthDialog: MutableState<Boolean>,
    isShowPasswordChangeDialog: MutableState<Boolean>,
    isShowRestartDialog: MutableState<Boolean>,
    onFirmwareClick: () -> Unit,
) {
    // The background is drawn before the padding, so it fills the whole area, including under the
    // bars. Only the top and bottom scaffold insets are applied. nestedScroll on this Box passes
    // the inner column's scroll events to pullRefreshState, so dragging down at the top of the
    // list pulls the indicator.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary))
            .padding(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding())
            .nestedScroll(pullRefreshState.nestedScrollConnection),
    ) {
        // Capped at 500dp and centred, so on wide screens the panel stays narrow. verticalScroll
        // lets the content scroll when it is taller than the screen, for example at a large font
        // scale, and it is also the source of the nested scroll events.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .align(Alignment.TopCenter)
                .widthIn(max = 500.dp)
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(modifier = Modifier.height(25.dp))
                // Parameter card: in each row a weighted Spacer pushes the value to the end edge,
                // opposite its label.
                Column(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.medium)
                        .background(colorResource(R.color.primary_light))
                        .padding(15.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = "ПАРАМЕТРЫ УСТРОЙСТВА", color = colorResource(R.color.blue))
                    Spacer(modifier = Modifier.height(20.dp))
                    Row() {
                        Text(text = "MAC", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        // The address string is shown exactly as the shared state holds it.
                        Text(text = sharedUiState.value.sensorAddress, color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Версия ПО", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        // Locale.US forces a dot as the decimal separator whatever the device
                        // locale, and %.1f keeps one digit: 1.5 gives "1.5", 2.0 gives "2.0", 3.14
                        // gives "3.1".
                        val sensorFwTxt = String.format(Locale.US, "%.1f", sharedUiState.value.sensorFwValue)
                        Text(text = sensorFwTxt, color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Время работы", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        // Formatting of the work time is left entirely to
                        // UtilsService.timeInSecToFormatString.
                        Text(text = UtilsService.timeInSecToFormatString(sharedUiState.value.workTime), color = colorResource(R.color.text3))
                    }
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(vertical = 10.dp)
                            .fillMaxWidth(),
                        color = colorResource(R.color.primary_variant)
                    )
                    Row() {
                        Text(text = "Рестарты", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        // The restart, connection and authorization counters are shown as their
                        // plain toString values, with no formatting.
                        Text(text = sharedUiState.value.restartsCount.toString(), color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Соединения", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        Text(text = sharedUiState.value.connectionsCount.toString(), color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Авторизации", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        Text(text = sharedUiState.value.authsCount.toString(), color = colorResource(R.color.text3))
                    }
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(vertical = 10.dp)
                            .fillMaxWidth(),
                        color = colorResource(R.color.primary_variant)
                    )
                    Row() {
                        Text(
                            text = "Значение датчика",
                            color = colorResource(R.color.text1)
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The raw sensor counter is shown unformatted, like the counters above it.
                        Text(text = sharedUiState.value.rawCounter.toString(), color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Ошибка", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        // Codes 0 and 1 get text labels; any other code is shown as its number,
                        // for example 7 becomes "7".
                        val errorStr = when (sharedUiState.value.errorValue) {
                            0 -> "нет"
                            1 -> "нет измерительного датчика"
                            else -> sharedUiState.value.errorValue.toString()
                        }
                        // Capped at 200dp and end-aligned, so a long label wraps onto further
                        // right-aligned lines instead of pushing its label out of the row; the
                        // 18sp line height sets the spacing of the wrapped lines.
                        Text(
                            text = errorStr,
                            color = colorResource(R.color.text1),
                            lineHeight = 18.sp,
                            textAlign = TextAlign.End,
                            modifier = Modifier.widthIn(max = 200.dp)
                        )
                    }
                }
                Spacer(modifier = Modifier.height(25.dp))
                Text(text = "КОМАНДЫ", color = colorResource(R.color.blue), fontSize = 18.sp)
                Spacer(modifier = Modifier.height(10.dp))
                Row() {
                    // The lambda is remembered with the State object as its key, and that object
                    // is the same on every recomposition, so the lambda is built once. It still
                    // reads isPasswordConfirmed through the State at tap time, so a later
                    // confirmation unlocks the tile without rebuilding it.
                    val restartAction = remember(sharedUiState) { { showRestartIfConfirmed(isShowRestartDialog, sharedUiState) } }
                    // While locked, the tile is dimmed to 40% opacity but stays clickable; the
                    // handler decides whether anything happens. clickable comes after the padding,
                    // so the touch and ripple area is the inner region inside the 5dp and 15dp
                    // insets.
                    Column(
                        modifier = Modifier
                            .width(140.dp)
                            .height(90.dp)
                            .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1f else 0.4f)
                            .clip(MaterialTheme.shapes.medium)
                            .background(colorResource(R.color.secondary))
                            .padding(horizontal = 5.dp, vertical = 15.dp)
                            .clickable(onClick = restartAction),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(painter = painterResource(R.drawable.command_restart), contentDescription = null)
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(text = "Перезагрузка")
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    // Same remembered-lambda pattern as the restart tile, this time for the
                    // password-change dialog flag.
                    val passwordChangeAction = remember(sharedUiState) { { showPasswordChangeIfConfirmed(isShowPasswordChangeDialog, sharedUiState) } }
                    Column(
                        modifier = Modifier
                            .width(140.dp)
                            .height(90.dp)
                            .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1f else 0.4f)
                            .clip(MaterialTheme.shapes.medium)
                            .background(colorResource(R.color.secondary))
                            .padding(horizontal = 5.dp, vertical = 15.dp)
                            .clickable(onClick = passwordChangeAction),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(painter = painterResource(R.drawable.command_change_password), contentDescription = null)
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(text = "Смена пароля")
                    }

                }
                // The firmware tile is composed only when the view model reports firmware support
                // for the device.
                if (viewModel.isDeviceFirmwareSupported()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Row() {
                        // onFirmwareClick is also a key, so a new callback from the caller
                        // rebuilds the lambda; otherwise the first callback would be used for
                        // every later tap.
                        val firmwareAction = remember(sharedUiState, onFirmwareClick) { { runFirmwareIfConfirmed(onFirmwareClick, sharedUiState) } }
                        Column(
                            modifier = Modifier
                                .width(140.dp)
                                .height(90.dp)
                                .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1f else 0.4f)
                                .clip(MaterialTheme.shapes.medium)
                                .background(colorResource(R.color.secondary))
                                .padding(horizontal = 5.dp, vertical = 15.dp)
                                .clickable(onClick = firmwareAction),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            val painterFirmware: Painter = painterResource(R.drawable.firmware)
                            // This icon is fixed at 35dp with a 5dp gap below it, where the other
                            // tiles use the icon's own size and a 10dp gap.
                            Image(painter = painterFirmware, contentDescription = null, modifier = Modifier.size(35.dp))
                            Spacer(modifier = Modifier.height(5.dp))
                            Text(text = "Прошивка")
                        }
                        // The 150dp spacer makes this row 140 + 150 = 290dp wide, the same as the
                        // two-tile row above (140 + 10 + 140). Under CenterHorizontally this lines
                        // the firmware tile up under the restart tile.
                        Spacer(modifier = Modifier.width(150.dp))
                    }
                }
            }
        }
        // The prompt is placed in the same Box as the scrolling column, aligned to the bottom, so
        // it is drawn over the content. It goes away once the password is confirmed or the flag
        // becomes false.
        if ((sharedUiState.value.isPasswordConfirmed != true) && isNeedAuthShow.value) {
            Row(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Tapping the prompt opens the auth dialog through the same not-confirmed guard as
                // the header icon.
                val authAction = remember(sharedUiState) { { showAuthIfNotConfirmed(isShowAuthDialog, sharedUiState) } }
                NeedAuthView(authAction)
            }
        }
        // Composed last, so the indicator draws above the content; its pull distance and spinning
        // come from pullRefreshState.
        PullToRefreshContainer(
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            containerColor = colorResource(R.color.secondary)
        )
    }
}

// Click and dialog handlers of the BGS sensor service screen, plus the preview composables.

internal fun showRestartIfConfirmed(
    isShowRestartDialog: MutableState<Boolean>,
    sharedUiState: State<BgsSensorSharedState>
) {
    // The restart dialog is shown only if the password has been confirmed
    if (sharedUiState.value.isPasswordConfirmed == true) {
        // Only the flag is set here; the dialog appears when BgsSensorServiceView recomposes and
        // reads the flag.
        isShowRestartDialog.value = true
    }
}

/**
 * Click handler for the password-change tile, called through a remembered lambda so the check sees
 * the state at tap time.
 */
internal fun showPasswordChangeIfConfirmed(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    sharedUiState: State<BgsSensorSharedState>
) {
    // The password change dialog is shown only if the password has been confirmed
    if (sharedUiState.value.isPasswordConfirmed == true) {
        isShowPasswordChangeDialog.value = true
    }
}

/**
 * Firmware tile handler; what the callback does is left to the caller of BgsSensorServiceView.
 */
internal fun runFirmwareIfConfirmed(
    onFirmwareClick: () -> Unit,
    sharedUiState: State<BgsSensorSharedState>
) {
    // The firmware callback runs only if the password has been confirmed
    if (sharedUiState.value.isPasswordConfirmed == true) {
        onFirmwareClick()
    }
}

/**
 * Used by the bottom prompt, with the same condition as the header icon's inline check.
 */
internal fun showAuthIfNotConfirmed(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiState: State<BgsSensorSharedState>
) {
    // We show an auth dialog only if password has not been confirmed yet
    if (sharedUiState.value.isPasswordConfirmed != true) {
        isShowAuthDialog.value = true
    }
}

/**
 * Close action of the auth dialog; it makes no view model call, so cancelling leaves the
 * authorization state unchanged.
 */
internal fun hideAuthDialog(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

/**
 * Clears the flag before calling viewModel.auth, so the dialog closes whatever the outcome; any
 * reply arrives through the shared state that the effects watch.
 */
internal fun authenticate(
    isShowAuthDialog: MutableState<Boolean>,
    viewModel: BgsSharedViewModel,
    password: String
) {
    isShowAuthDialog.value = false
    viewModel.auth(password)
}

/**
 * Hides the restart dialog and then calls viewModel.restartCommand, in that order.
 */
internal fun restartAndHide(
    isShowRestartDialog: MutableState<Boolean>,
    viewModel: BgsSharedViewModel
) {
    isShowRestartDialog.value = false
    viewModel.restartCommand()
}

/**
 * Close action of the restart dialog; nothing is sent to the device.
 */
internal fun hideRestartDialog(isShowRestartDialog: MutableState<Boolean>) {
    isShowRestartDialog.value = false
}

/**
 * Close action of the password-change dialog; the password stays as it was.
 */
internal fun hidePasswordChangeDialog(isShowPasswordChangeDialog: MutableState<Boolean>) {
    isShowPasswordChangeDialog.value = false
}

/**
 * Hides the dialog and then passes the new password unchanged to viewModel.changePassword.
 */
internal fun changePasswordAndHide(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    viewModel: BgsSharedViewModel,
    password: String
) {
    isShowPasswordChangeDialog.value = false
    viewModel.changePassword(password)
}

/**
 * Called from BackHandler, so the connection state is read at the moment of the back press.
 */
internal fun navigateBackOrMain(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<BgsSensorSharedState>
) {
    // Only exactly CONNECTING leads to onBackClick; every other connection state goes to the main
    // screen.
    if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
        // While connecting, navigate back
        onBackClick()
    } else {
        // Otherwise, go to the main screen
        onMainClick()
    }
}

/**
 * The two annotations render the screen once at the default font scale and once at 3x. The view
 * model is built from a bare Application instance.
 */
@Preview(name = "BgsSensorServiceViewPreview")
@Preview(name = "BgsSensorServiceViewPreview (big)", fontScale = 3.0f)
@Composable
fun BgsSensorServiceViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorServiceView(
            viewModel = BgsSharedViewModel(Application()),
            onBackClick = {},
            onMainClick = {},
            onFirmwareClick = {}
        )
    }
}

/**
 * Same body and preview annotations as BgsSensorServiceViewPreview; the word Small in the name
 * does not change any parameter.
 */
@Preview(name = "BgsSensorServiceViewPreview")
@Preview(name = "BgsSensorServiceViewPreview (big)", fontScale = 3.0f)
@Composable
fun BgsSensorServiceViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorServiceView(
            viewModel = BgsSharedViewModel(Application()),
            onBackClick = {},
            onMainClick = {},
            onFirmwareClick = {}
        )
    }
}

/**
 * Same body and preview annotations as the other two previews; the larger text comes only from the
 * fontScale annotation.
 */
@Preview(name = "BgsSensorServiceViewPreview")
@Preview(name = "BgsSensorServiceViewPreview (big)", fontScale = 3.0f)
@Composable
fun BgsSensorServiceViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorServiceView(
            viewModel = BgsSharedViewModel(Application()),
            onBackClick = {},
            onMainClick = {},
            onFirmwareClick = {}
        )
    }
}
