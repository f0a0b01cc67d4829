/*
 * Shows the service screen for a connected sensor: device parameters and counters from the shared
 * view model's state, plus restart, password-change and firmware commands that react only once the
 * password is confirmed. BtsSensorServiceView collects sharedUiState, keeps the dialog flags in
 * local remembered state, and passes both to the header, content and dialog composables, which set
 * those flags. The top-level handler functions then close a dialog and call the matching view
 * model method. Results come back as nullable flags in the shared state, which LaunchedEffect
 * blocks turn into toasts and then clear through the view model. Pull-to-refresh asks the view
 * model for fresh info, and while the connection is CONNECTING an overlay covers the screen and
 * back leads to onBackClick.
 */
package com.gardato.arnavisensorconfigurator.compose.bts.service

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ChangePasswordDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.state.BtsSensorSharedState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextAlign
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import java.util.Locale
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Entry composable of the screen. The callbacks default to empty lambdas, so a caller that omits
 * one gets a control that does nothing. Children of the outer Box are drawn in order, so the
 * dialog column sits above the Scaffold and the connection overlay sits above both.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BtsSensorServiceView(
    viewModel: BtsSharedViewModel,
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
    onFirmwareClick: () -> Unit = {}
) {
    // Collection is lifecycle-aware: updates stop while the lifecycle is below STARTED. Every read
    // of sharedUiState.value below recomposes when that value changes.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()

    // This scope is bound to the composable, so coroutines launched in it are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // The dialog and banner flags use plain remember, so they are not kept across configuration
    // changes. isNeedAuthShow starts true, so the authorization banner is visible on entry.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    val isShowAuthDialog = remember { mutableStateOf(false) }
    val isShowPasswordChangeDialog = remember { mutableStateOf(false) }
    val isShowRestartDialog = remember { mutableStateOf(false) }

    // Context used only to build the Toasts shown by the effects below.
    val context = LocalContext.current
    // One pull-to-refresh state is shared by the content's nestedScroll, the indicator and the
    // refresh effects below, so all of them see the same isRefreshing.
    val pullRefreshState = rememberPullToRefreshState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        // The Scaffold measures topBar and bottomBar first and hands their heights to the content
        // through paddingValues.
        Scaffold(
            topBar = {
                ServiceHeader(sharedUiState, isShowAuthDialog)
            },
            bottomBar = {
                ServiceNavigationBar(
                    onMainClick,
                    onSettingsClick
                )
            }
        ) { paddingValues ->
            BtsSensorServiceContent(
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
            // Empty box with weight 1 and bottom padding and no children; it draws nothing itself.
            Box(
                modifier = Modifier
                    .weight(1F)
                    .padding(bottom = 20.dp),
                contentAlignment = Alignment.TopStart
            ) {
            }

            // Each dialog is composed only while its flag is true. Closing or confirming sets the
            // flag back to false through the handlers at the end of the file, which removes the
            // dialog from composition.
            if (isShowAuthDialog.value) {
                AuthDialogView(
                    onCloseEvent = { dismissAuth(isShowAuthDialog) },
                    onConfirmEvent = { password -> authSubmit(isShowAuthDialog, viewModel, password) }
                )
            }

            if (isShowRestartDialog.value) {
                ConfirmDialogView(
                    onConfirmEvent = { restartConfirm(isShowRestartDialog, viewModel) },
                    onCloseEvent = { dismissRestart(isShowRestartDialog) }
                )
            }

            if (isShowPasswordChangeDialog.value) {
                ChangePasswordDialogView(
                    onCloseEvent = { dismissPasswordChange(isShowPasswordChangeDialog) },
                    onConfirmEvent = { password -> changePasswordSubmit(isShowPasswordChangeDialog, viewModel, password) }
                )
            }
        }

        // While the connection is CONNECTING, this overlay is drawn last and covers everything
        // else. Its back action reaches onBackClick through backClick.
        if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
            DeviceConnectionView(
                sharedUiState.value.isRequestServices,
                onBackClick = { backClick(onBackClick) }
            )
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition and not on later
    // state changes. The banner job starts only if the password is not yet confirmed (false or
    // null) and the banner is still visible.
    LaunchedEffect(Unit) {
        if (sharedUiState.value.isPasswordConfirmed != true &&
            isNeedAuthShow.value) {
            // hideServiceAuthAfterDelay receives the MutableState itself, so it can change the
            // flag after this effect body has returned. The job runs in the remembered scope
            // rather than in the effect's own scope.
            scope.launch { hideServiceAuthAfterDelay(isNeedAuthShow) }
        }
    }

    // Re-runs whenever passwordConfirmedPopupStatus changes. true shows a success toast and false
    // a wrong-password toast. null matches no branch, so nothing is shown. After either toast, the
    // status is cleared through the view model.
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
    // Follows the same pattern for isSettingsUpdated, with one extra step. On true,
    // confirmLastPassword is called before the flag is cleared, so it runs only after a reported
    // successful save. On false, only the failure toast and the clear happen.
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
    // Uses the same three-state handling for isCommandSent: true gives the sent toast, false the
    // failure toast and null nothing. Both non-null cases clear the flag.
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

    // This LaunchedEffect sits inside an if, so it enters composition when a pull starts and
    // leaves when the refresh ends. Because of the Unit key, refreshInfoData runs once per pull,
    // and the next pull composes the effect anew.
    if (pullRefreshState.isRefreshing) {
        LaunchedEffect(Unit) {
            viewModel.refreshInfoData()
        }
    }

    // Runs on each change of isInfoReceived. The indicator stops only when a refresh is active and
    // the new value is true. A false or null value, or a change while not refreshing, leaves the
    // indicator as it is.
    LaunchedEffect(sharedUiState.value.isInfoReceived) {
        if (pullRefreshState.isRefreshing) {
            val done = sharedUiState.value.isInfoReceived
            if (done == true) {
                pullRefreshState.endRefresh()
            }
        }
    }

    // Intercepts the system back gesture; navigateBackOrMain decides whether to go back or return to
    // the main screen.
    BackHandler(onBack = { navigateBackOrMain(onBackClick, onMainClick, sharedUiState) })
}

// Empty click handler, the header bar with its authorization icon,
// and the navigation bar of the service menu.
private fun noOp() {}

/**
 * Header bar drawn on the secondary color below the status bar inset. The button's own onClick is
 * noOp; the taps that open the authorization dialog are handled by the clickable on AuthIcon
 * inside it.
 */
@Composable
private fun ServiceHeader(
    sharedUiState: State<BtsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Transparent 50 by 40 dp button with zero content padding, so only the icon shows. The
        // enabled and disabled container colors are both transparent.
        Button(
            onClick = ::noOp,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            AuthIcon(
                sharedUiState = sharedUiState,
                isShowAuthDialog = isShowAuthDialog
            )
        }
        // The title is centered in the whole bar, independent of the button aligned at the start.
        Text(
            text = "СЕРВИСНОЕ МЕНЮ",
            modifier = Modifier.align(Alignment.Center),
            color = colorResource(R.color.text1),
            fontSize = 18.sp
        )
    }
}

/**
 * Declared on RowScope because a Button's content lambda runs in a RowScope.
 */
@Composable
private fun RowScope.AuthIcon(
    sharedUiState: State<BtsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>,
) {
    val isPasswordConfirmed = sharedUiState.value.isPasswordConfirmed
    // The unlocked drawable is used only when isPasswordConfirmed is exactly true; false and null
    // both give the locked one.
    val iconRes = if (isPasswordConfirmed == true) {
        R.drawable.settings_unlocked
    } else {
        R.drawable.settings_locked
    }
    Image(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.clickable {
            // Reads the state at click time, not the value captured at composition. A confirmed
            // password makes the tap do nothing, while false or null opens the authorization
            // dialog.
            when (sharedUiState.value.isPasswordConfirmed) {
                true -> {}
                false, null -> isShowAuthDialog.value = true
            }
        }
    )
}

@Composable
private fun ServiceNavigationBar(
    onMainClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    SensorNavigationBarView(
        2,
        onMainClick = onMainClick,
        onSettingsClick = onSettingsClick,
    )
}

// Screen content: device parameters, command buttons, the authorization prompt
// and the pull-to-refresh indicator.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BtsSensorServiceContent(
    pullRefreshState: PullToRefreshState,
    viewModel: BtsSharedViewModel,
    sharedUiState: State<BtsSensorSharedState>,
    isShowRestartDialog: MutableState<Boolean>,
    isShowPasswordChangeDialog: MutableState<Boolean>,
    onFirmwareClick: () -> Unit,
    isNeedAuthShow: MutableState<Boolean>,
    isShowAuthDialog: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // Only the top and bottom of the Scaffold padding are applied; start and end are left out.
    // nestedScroll forwards the column's scroll deltas to the pull-to-refresh state, so pulling
    // down while the column is at its top starts a refresh.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary))
            .padding(
                top = innerPadding.calculateTopPadding(),
                bottom = innerPadding.calculateBottomPadding()
            )
            .nestedScroll(pullRefreshState.nestedScrollConnection)

    ) {
        // The scrollable column is capped at 500 dp and centered at the top. On a 1200 dp wide
        // screen, the content therefore stays in a 500 dp column with empty space on both sides,
        // and the 15 dp padding falls inside that cap.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .align(Alignment.TopCenter)
                .widthIn(max = 500.dp)
                .padding(horizontal = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(25.dp))
                //DEVICE PARAM
                Column(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.medium)
                        .background(colorResource(R.color.primary_light))
                        .padding(15.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("ПАРАМЕТРЫ УСТРОЙСТВА", color = colorResource(R.color.blue))
                    Spacer(Modifier.height(20.dp))
                    //SENSOR MAC
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("MAC", color = colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        // sensorAddress is shown as given, with no formatting.
                        Text(sharedUiState.value.sensorAddress, color = colorResource(R.color.text3))
                    }
                    //FW VERSION
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        Text("Версия ПО", color = colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        // Formats with one decimal under Locale.US, so the separator is a dot
                        // whatever the device locale. For example, a value of 3.14 is shown as
                        // 3.1.
                        Text(
                            String.format(Locale.US, "%.1f", sharedUiState.value.sensorFwValue),
                            color = colorResource(R.color.text3)
                        )
                    }
                    //SENSOR UPTIME
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        Text("Время работы", color = colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        // workTime goes through UtilsService.timeInSecToFormatString to build the
                        // shown text.
                        Text(
                            UtilsService.timeInSecToFormatString(sharedUiState.value.workTime),
                            color = colorResource(R.color.text3)
                        )
                    }
                    //DIVIDE
                    Divider(
                        modifier = Modifier
                            .padding(vertical = 10.dp)
                            .fillMaxWidth(),
                        color = colorResource(R.color.text1)
                    )
                    //SENSOR COUNTERS
                    //RESTARTS
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        Text("Рестарты", color = colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        // The restart, connection and authorization counters are printed with
                        // toString, with no grouping or units.
                        Text(
                            sharedUiState.value.restartsCount.toString(),
                            color = colorResource(R.color.text3)
                        )
                    }
                    //CONNECTIONS
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        Text("Соединения", color = colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        Text(
                            sharedUiState.value.connectionsCount.toString(),
                            color = colorResource(R.color.text3)
                        )
                    }
                    //AUTH COUNTER
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        Text("Авторизации", color = colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        Text(
                            sharedUiState.value.authsCount.toString(),
                            color = colorResource(R.color.text3)
                        )
                    }
                    //DIVIDE
                    Divider(
                        modifier = Modifier
                            .padding(vertical = 10.dp)
                            .fillMaxWidth(),
                        color = colorResource(R.color.text1)
                    )
                    //COUNTER DATA
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        Text("Счетчик", color = colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        Text(
                            sharedUiState.value.counterValue.toString(),
                            color = colorResource(R.color.text3)
                        )
                    }
                    //SENSOR ERROR DATA
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("Ошибка", color = colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        // With widthIn(max = 200.dp) and TextAlign.End, a long message wraps onto
                        // several right-aligned lines instead of pushing the label away. Codes 0,
                        // 3 and 4 map to fixed messages (none, replace the battery, temperature
                        // sensor fault). Any other code, including negative ones, is shown as its
                        // plain number.
                        Text(
                            modifier = Modifier.widthIn(max = 200.dp),
                            text = when (sharedUiState.value.errorValue) {
                                0 -> {
                                    "нет"
                                }

                                3 -> {
                                    "замените элемент питания"
                                }

                                4 -> {
                                    "неисправен термодатчик"
                                }

                                else -> {
                                    sharedUiState.value.errorValue.toString()
                                }
                            },
                            color = colorResource(R.color.text1),
                            textAlign = TextAlign.End,
                            fontSize = 18.sp
                        )
                    }
                }
                //DEVICE COMMANDS
                Spacer(Modifier.height(25.dp))
                Text(
                    text = "КОМАНДЫ",
                    color = colorResource(R.color.blue),
                    fontSize = 18.sp
                )
                Spacer(Modifier.height(10.dp))
                //COMMANDS
                Row(
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                ) {
                    // Each command tile is dimmed to 40% opacity while the password is not
                    // confirmed. Because clip comes before background, the fill gets rounded
                    // corners. Because clickable comes after padding, the tap area is the inner
                    // content only.
                    Column(
                        modifier = Modifier
                            .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1f else 0.4f)
                            .clip(MaterialTheme.shapes.medium)
                            .background(colorResource(R.color.secondary))
                            .padding(horizontal = 15.dp, vertical = 15.dp)
                            .clickable {
                                // The handler repeats the confirmation check, so a dimmed tile
                                // ignores taps instead of opening the restart dialog.
                                if (sharedUiState.value.isPasswordConfirmed == true) {
                                    isShowRestartDialog.value = true
                                }
                            },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(R.drawable.command_restart),
                            contentDescription = null
                        )
                        Spacer(Modifier.height(10.dp))
                        Text("Перезагрузка")
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(
                        modifier = Modifier
                            .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1f else 0.4f)
                            .clip(MaterialTheme.shapes.medium)
                            .background(colorResource(R.color.secondary))
                            .padding(horizontal = 15.dp, vertical = 15.dp)
                            .clickable {
                                // Same guard: without a confirmed password, the change-password
                                // dialog stays closed.
                                if (sharedUiState.value.isPasswordConfirmed == true) {
                                    isShowPasswordChangeDialog.value = true
                                }
                            },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(R.drawable.command_change_password),
                            contentDescription = null
                        )
                        Spacer(Modifier.height(10.dp))
                        Text("Смена пароля")
                    }
                }
                //Firmware row
                if (viewModel.isDeviceFirmwareSupported()) {
                    // This row appears only when viewModel.isDeviceFirmwareSupported() returns
                    // true, and that check runs while this content is composed.
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {

                        // Fixed 140 by 90 dp tile with the same dimming and guard as the command
                        // tiles. A confirmed tap calls onFirmwareClick and leaves navigation to
                        // the caller.
                        Column(
                            modifier = Modifier
                                .width(140.dp)
                                .height(90.dp)
                                .alpha(
                                    if (sharedUiState.value.isPasswordConfirmed == true) {
                                        1f
                                    } else {
                                        0.4f
                                    }
                                )
                                .clip(MaterialTheme.shapes.medium)
                                .background(colorResource(R.color.secondary))
                                .padding(horizontal = 5.dp, vertical = 15.dp)
                                .clickable {
                                    if (sharedUiState.value.isPasswordConfirmed == true) {
                                        onFirmwareClick()
                                    }
                                },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Image(
                                modifier = Modifier
                                    .size(35.dp),
                                painter = painterResource(R.drawable.firmware),
                                contentDescription = null,
                            )
                            Spacer(Modifier.height(5.dp))
                            Text("Прошивка")
                        }
                        // Fixed 150 dp spacer to the right of the tile.
                        Spacer(Modifier.width(150.dp))
                    }
                }
            }
        }
        //NEED AUTHORIZATION
        if (sharedUiState.value.isPasswordConfirmed != true && isNeedAuthShow.value) {
            // This banner overlays the bottom of the content and is not part of the scrolling
            // column. It shows while the password is not confirmed and isNeedAuthShow is still
            // true, and it disappears once either changes.
            Row(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp)
            ) {
                NeedAuthView({
                    // Checked again at tap time, so a tap after confirmation does not reopen the
                    // dialog.
                    if (sharedUiState.value.isPasswordConfirmed != true) {
                        isShowAuthDialog.value = true
                    }
                })
            }
        }
        //PULL TO REFRESH
        PullToRefreshContainer(
            state = pullRefreshState,
            modifier = Modifier
                .align(Alignment.TopCenter),
            containerColor = colorResource(R.color.secondary)
        )
    }
}

// Click handlers: protected actions run only once the password has been confirmed.
private fun showAuthIfNotConfirmed(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiState: State<BtsSensorSharedState>
) {
    // false and null both count as not confirmed here.
    if (sharedUiState.value.isPasswordConfirmed != true) {
        isShowAuthDialog.value = true
    }
}

/**
 * This helper, showPasswordChangeIfConfirmed and firmwareClickIfConfirmed act only when
 * isPasswordConfirmed is exactly true, the same test the inline guards in the content use.
 */
fun showRestartIfConfirmed(
    isShowRestartDialog: MutableState<Boolean>,
    sharedUiState: State<BtsSensorSharedState>
) {
    if (sharedUiState.value.isPasswordConfirmed == true) {
        isShowRestartDialog.value = true
    }
}

fun showPasswordChangeIfConfirmed(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    sharedUiState: State<BtsSensorSharedState>
) {
    if (sharedUiState.value.isPasswordConfirmed == true) {
        isShowPasswordChangeDialog.value = true

    }
}

fun firmwareClickIfConfirmed(
    onFirmwareClick: () -> Unit,
    sharedUiState: State<BtsSensorSharedState>
) {
    if (sharedUiState.value.isPasswordConfirmed == true) {
        onFirmwareClick()
    }
}

/**
 * The dismiss handlers only lower the flag. The dialog leaves composition on the next
 * recomposition, and the view model is not called.
 */
fun dismissAuth(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

fun authSubmit(
    isShowAuthDialog: MutableState<Boolean>,
    viewModel: BtsSharedViewModel,
    password: String,
) {
    // The dialog is closed before auth is called, so it is gone whatever the result. Nothing is
    // awaited here; feedback on this screen comes from the shared-state effects above.
    isShowAuthDialog.value = false
    viewModel.auth(password = password)
}

/**
 * Same order: close first, then send restartCommand. Nothing here waits for the device to answer.
 */
fun restartConfirm(isShowRestartDialog: MutableState<Boolean>, viewModel: BtsSharedViewModel) {
    isShowRestartDialog.value = false
    viewModel.restartCommand()
}

fun dismissRestart(isShowRestartDialog: MutableState<Boolean>) {
    isShowRestartDialog.value = false
}

fun dismissPasswordChange(isShowPasswordChangeDialog: MutableState<Boolean>) {
    isShowPasswordChangeDialog.value = false
}

fun changePasswordSubmit(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    viewModel: BtsSharedViewModel,
    password: String,
) {
    // The entered text goes to changePassword unchanged, with no check in this function.
    isShowPasswordChangeDialog.value = false
    viewModel.changePassword(password = password)
}

/**
 * Only forwards to onBackClick; the connection overlay's back action goes through it.
 */
fun backClick(onBackClick: () -> Unit) {
    onBackClick()
}

// While still connecting, "main" behaves like "back".
fun navigateBackOrMain(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<BtsSensorSharedState>
) {
    // Only CONNECTING is tested; every other connection state leads to onMainClick.
    if (sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING) {
        onBackClick()
    } else {
        onMainClick()
    }
}

/**
 * Three previews that differ only in canvas size and in which ComposableSingletons function they
 * call, each wrapped in ArnaviSensorConfiguratorTheme. showSystemUi is off, so no system bars are
 * drawn around them.
 */
@Composable
@Preview(
    name = "small",
    showBackground = true,
    widthDp = 320,
    heightDp = 480,
    showSystemUi = false
)
fun BtsSensorServiceViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        ComposableSingletons.preview1()
    }
}

/**
 * The canvas here is 700 by 1024 dp, between the small 320 by 480 preview and the 1200 by 1024
 * one.
 */
@Composable
@Preview(
    name = "big",
    showBackground = true,
    widthDp = 700,
    heightDp = 1024,
    showSystemUi = false
)
fun BtsSensorServiceViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        ComposableSingletons.preview2()
    }
}

@Composable
@Preview(
    name = "xBig",
    showBackground = true,
    widthDp = 1200,
    heightDp = 1024,
    showSystemUi = false
)
fun BtsSensorServiceViewPreview() {
    ArnaviSensorConfiguratorTheme {
        ComposableSingletons.preview3()
    }
}
