/*
 * Renders the BRS sensor service screen and connects its dialogs and command tiles to
 * BrsSharedViewModel. BrsSensorServiceView collects the view model's shared UI state once and
 * keeps several remembered MutableState flags. It passes that State and those flags down to the
 * header, the content body and the module-level handlers, which read and flip the flags so dialogs
 * open or close on the next recomposition. Restart, password change and firmware act only while
 * isPasswordConfirmed is exactly true. One-shot result flags in the shared state become toasts and
 * are then cleared through the view model, and pull-to-refresh asks the view model for fresh info
 * until isInfoReceived turns true.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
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
import com.gardato.arnavisensorconfigurator.state.BrsSensorSharedState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import java.util.Locale
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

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
    // The State object, not its value, is passed to children and handlers, so each lambda reads
    // the latest value when it runs instead of a copy captured when it was built; collection
    // pauses while the lifecycle is below STARTED.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()
    // Starts true so the need-auth banner in BrsSensorServiceContent is visible on entry; the
    // first LaunchedEffect below hands it to hideNeedAuthAfterDelay.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    // These dialog flags use plain remember, so they keep their values across recompositions but
    // reset to their initial values when the screen is recreated.
    val isShowAuthDialog = remember { mutableStateOf(false) }
    val isShowPasswordChangeDialog = remember { mutableStateOf(false) }
    val isShowRestartDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Shared by the content body, which feeds it nested scroll and draws its indicator, and by the
    // effects below, which start the refresh request and end the spinner.
    val pullRefreshState = rememberPullToRefreshState()

    // Later children of a Box are drawn over earlier ones, so the dialogs and the connection
    // overlay emitted after the Scaffold appear above it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = { ServiceHeader(sharedUiState, isShowAuthDialog) },
            bottomBar = { NavigationBarSection(onMainClick, onSettingsClick) },
            content = { paddingValues -> 
                BrsSensorServiceContent(pullRefreshState, viewModel, sharedUiState, isShowRestartDialog, isShowPasswordChangeDialog, onFirmwareClick, isNeedAuthShow, isShowAuthDialog, paddingValues)
            },
        )
        // Closing only hides the dialog; confirming hides it and sends the password to the view
        // model, whose answer comes back later as passwordConfirmedPopupStatus and is handled by
        // an effect below.
        if (isShowAuthDialog.value) {
            AuthDialogView(onCloseEvent = { hideAuthDialog(isShowAuthDialog) }, onConfirmEvent = { password -> submitAuth(isShowAuthDialog, viewModel, password) })
            
        }

        // Confirming hides the dialog before the view model's restartCommand is called.
        if (isShowRestartDialog.value) {
            ConfirmDialogView(onCloseEvent = { hideRestartDialog(isShowRestartDialog) }, onConfirmEvent = { confirmRestart(isShowRestartDialog, viewModel) })
        }
        if (isShowPasswordChangeDialog.value) {
            // The new password is forwarded as typed; the dialog is hidden first.
            ChangePasswordDialogView(onCloseEvent = { hidePasswordChangeDialog(isShowPasswordChangeDialog) }, onConfirmEvent = { password -> submitPasswordChange(isShowPasswordChangeDialog, viewModel, password) })
        }
        // While the link is CONNECTING the connection overlay covers the screen, showing its
        // second step once isRequestServices is true; its back button calls onBackClick directly.
        if (sharedUiStateValue(sharedUiState).connectionState == BleDeviceConnectionState.CONNECTING) {
            DeviceConnectionView(
                isSecondStep = sharedUiStateValue(sharedUiState).isRequestServices,
                onBackClick = { invokeBackClick(onBackClick) })
        }
    }
    // Keyed on Unit, so it runs once each time the screen enters composition and never on later
    // state changes; it stops early when the password is already confirmed (exactly true) or the
    // banner is already hidden.
    LaunchedEffect(Unit) {
        if (sharedUiStateValue(sharedUiState).isPasswordConfirmed == true) return@LaunchedEffect
        if (!needAuthShowValue(isNeedAuthShow)) return@LaunchedEffect

        // The delay runs in the remembered scope, so this effect's block returns at once; both
        // scopes are cancelled when the screen leaves composition.
        coroutineScope.launch {
            hideNeedAuthAfterDelay(isNeedAuthShow)
        }
    }
    // Re-runs every time the popup status changes. true and false each show their own toast and
    // then ask the view model to clear the status, while null shows nothing.
    LaunchedEffect(sharedUiStateValue(sharedUiState).passwordConfirmedPopupStatus) {
        when (sharedUiStateValue(sharedUiState).passwordConfirmedPopupStatus) {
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
    LaunchedEffect(sharedUiStateValue(sharedUiState).isSettingsUpdated) {
        when (sharedUiStateValue(sharedUiState).isSettingsUpdated) {
            true -> {
                Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
                // A successful settings update also calls confirmLastPassword, and does so before
                // the flag is cleared; a failed update only clears the flag.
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
    // Same pattern as above for command results: a toast for true or false, then the flag is
    // cleared; null is ignored.
    LaunchedEffect(sharedUiStateValue(sharedUiState).isCommandSent) {
        when (sharedUiStateValue(sharedUiState).isCommandSent) {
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
        // This effect is composed only while isRefreshing is true, so its Unit key fires
        // refreshInfoData once per pull; when refreshing ends it leaves composition, and the next
        // pull composes it again and it fires again.
        LaunchedEffect(Unit) {
            viewModel.refreshInfoData()
        }
    }
    LaunchedEffect(sharedUiStateValue(sharedUiState).isInfoReceived) {
        // The spinner is closed only when a refresh is running and the info flag is exactly true;
        // with false or null it keeps spinning until the key changes to true.
        if (pullRefreshState.isRefreshing && sharedUiStateValue(sharedUiState).isInfoReceived == true) {
            pullRefreshState.endRefresh()
        }
    }
    // Back presses go through backOrMainClick with the shared state instead of the default back
    // action.
    BackHandler(onBack = { backOrMainClick(onBackClick, onMainClick, sharedUiState) })
}

private val emptyAction1: () -> Unit = {}

private val emptyAction2: () -> Unit = {}

private val emptyAction3: () -> Unit = {}

private val emptyAction4: () -> Unit = {}

/**
 * Reads the value at call time, so effects and handlers that call it see the state current at that
 * moment.
 */
private fun sharedUiStateValue(sharedUiState: State<BrsSensorSharedState>): BrsSensorSharedState =
    sharedUiState.value

private fun needAuthShowValue(isNeedAuthShow: MutableState<Boolean>): Boolean =
    isNeedAuthShow.value

private fun setNeedAuthShow(
    isNeedAuthShow: MutableState<Boolean>,
    value: Boolean
): Unit {
    isNeedAuthShow.value = value
}

@Composable
private fun ServiceHeader(
    sharedUiState: State<BrsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>
) {
    // The background comes before statusBarsPadding, so the header color fills the area under the
    // status bar while the icon and title sit below it.
    Box(
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp)
    ) {
        // The button's own onClick does nothing; taps are handled by the clickable Image inside
        // it. Transparent colors and zero content padding make the button a bare 50 by 40 dp frame
        // for the icon.
        Button(
            onClick = noOp,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            SettingsIconButtonContent(sharedUiState, isShowAuthDialog)
        }

        // Centered in the Box on its own, so the title stays centered whatever the icon's width.
        Text(
            modifier = Modifier.align(Alignment.Center),
            text = "СЕРВИСНОЕ МЕНЮ",
            fontSize = 18.sp,
            color = colorResource(R.color.text1)
        )
    }
}

private val noOp: () -> Unit = {}

/**
 * Declared on RowScope because a Material3 Button's content lambda runs in a RowScope. The icon
 * shows the unlocked drawable only when the password is confirmed.
 */
@Composable
private fun RowScope.SettingsIconButtonContent(
    sharedUiState: State<BrsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>
) {
    // A null confirmation state is treated as not confirmed, so the locked icon is shown.
    val isPasswordConfirmed = sharedUiState.value.isPasswordConfirmed ?: false
    val iconRes = if (isPasswordConfirmed) {
        R.drawable.settings_unlocked
    } else {
        R.drawable.settings_locked
    }
    Image(
        painter = painterResource(iconRes),
        modifier = Modifier.clickable {
            // Tapping the icon opens the auth dialog only while the password is not confirmed;
            // once it is confirmed the tap does nothing.
            showAuthDialogIfNotConfirmed(isShowAuthDialog, sharedUiState)
        },
        contentDescription = null
    )
}

// Asks for the password only while it has not been confirmed yet.
private fun showAuthDialogIfNotConfirmed(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiState: State<BrsSensorSharedState>
) {
    // The check is != true, so both null and false open the dialog.
    if (sharedUiState.value.isPasswordConfirmed != true) {
        isShowAuthDialog.value = true
    }
}

/**
 * Only the main and settings callbacks are forwarded to the shared navigation bar, together with
 * the fixed first argument.
 */
@Composable
private fun NavigationBarSection(
    onMainClick: () -> Unit,
    onSettingsClick: () -> Unit
) = SensorNavigationBarView(
    2,
    onMainClick = onMainClick,
    onSettingsClick = onSettingsClick
)

// Body shown under the top bar: device parameters, command buttons,
// firmware entry and the authorization prompt.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrsSensorServiceContent(
    pullRefreshState: PullToRefreshState,
    viewModel: BrsSharedViewModel,
    sharedUiState: State<BrsSensorSharedState>,
    isShowRestartDialog: MutableState<Boolean>,
    isShowPasswordChangeDialog: MutableState<Boolean>,
    onFirmwareClick: () -> Unit,
    isNeedAuthShow: MutableState<Boolean>,
    isShowAuthDialog: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
   // Only the top and bottom scaffold insets are applied. The background is set before the
   // padding, so it also fills the inset areas. nestedScroll lets a pull past the top of the
   // scrolling column drive the refresh gesture.
   Box(modifier = Modifier
      .fillMaxSize()
      .background(colorResource(R.color.primary))
      .padding(
         top = innerPadding.calculateTopPadding(),
         bottom = innerPadding.calculateBottomPadding()
      )
      .nestedScroll(pullRefreshState.nestedScrollConnection),
      contentAlignment = Alignment.TopStart) {

      // widthIn comes before the horizontal padding, so the 15 dp padding sits inside the 500 dp
      // limit; on a wide screen the items get at most 470 dp.
      Column(
         modifier = Modifier
            .verticalScroll(rememberScrollState())
            .align(Alignment.TopCenter)
            .widthIn(max = 500.dp)
            .padding(horizontal = 15.dp),
         horizontalAlignment = Alignment.CenterHorizontally
      ) {
         Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(modifier = Modifier.height(25.dp))

            Column(
               modifier = Modifier
                  .clip(MaterialTheme.shapes.medium)
                  .background(colorResource(R.color.primary_light))
                  .padding(15.dp),
               horizontalAlignment = Alignment.Start
            ) {
               Text("ПАРАМЕТРЫ УСТРОЙСТВА", color = colorResource(R.color.blue))

               Spacer(modifier = Modifier.height(20.dp))

               Row(verticalAlignment = Alignment.Top) {
                  Text("MAC", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  Text(sharedUiState.value.sensorAddress, color = colorResource(R.color.text3))
               }
               Row(verticalAlignment = Alignment.Top) {
                  Text("Версия ПО", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  // Locale.US keeps a dot as the decimal separator on every device, and the %.1f
                  // pattern keeps one decimal; for example, 3.14 is shown as 3.1.
                  Text(
                     String.format(
                        Locale.US,
                        "%.1f",
                        sharedUiState.value.sensorFwValue
                     ), color = colorResource(R.color.text3)
                  )
               }
               Row(verticalAlignment = Alignment.Top) {
                  Text("Время работы", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  // workTime is passed to UtilsService.timeInSecToFormatString, and its result is
                  // shown as returned.
                  Text(
                     UtilsService.timeInSecToFormatString(sharedUiState.value.workTime),
                     color = colorResource(R.color.text3)
                  )
               }

               HorizontalDivider(
                  modifier = Modifier
                     .padding(vertical = 10.dp)
                     .fillMaxWidth(),
                  color = colorResource(R.color.primary_variant)
               )

               // The counters are shown as their plain string form, with no grouping or units.
               Row(verticalAlignment = Alignment.Top) {
                  Text("Рестарты", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  Text(
                     "${sharedUiState.value.restartsCount}",
                     color = colorResource(R.color.text3)
                  )
               }
               Row(verticalAlignment = Alignment.Top) {
                  Text("Соединения", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  Text(
                     "${sharedUiState.value.connectionsCount}",
                     color = colorResource(R.color.text3)
                  )
               }
               Row(verticalAlignment = Alignment.Top) {
                  Text("Авторизации", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  Text(
                     "${sharedUiState.value.authsCount}",
                     color = colorResource(R.color.text3)
                  )
               }
            }

            Spacer(modifier = Modifier.height(25.dp))

            Text("КОМАНДЫ", color = colorResource(R.color.blue), fontSize = 18.sp)

            Spacer(modifier = Modifier.height(10.dp))

            // Both command tiles dim to 40% opacity until the password is confirmed. clickable
            // comes after padding, so only the area inside the 15 dp padding responds to taps.
            Row(verticalAlignment = Alignment.Top) {
               Column(
                  modifier = Modifier
                     .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1.0f else .4f)
                     .clip(MaterialTheme.shapes.medium)
                     .background(colorResource(R.color.secondary))
                     .padding(vertical = 15.dp, horizontal = 15.dp)
                     .clickable {
                        // The tile still receives taps while dimmed; the confirmation is checked
                        // at tap time, so nothing happens until it is exactly true.
                        if (sharedUiState.value.isPasswordConfirmed == true) isShowRestartDialog.value =
                           true
                     },
                  horizontalAlignment = Alignment.CenterHorizontally
               ) {
                  Image(
                     painter = painterResource(id = R.drawable.command_restart),
                     contentDescription = null
                  )
                  Spacer(modifier = Modifier.height(10.dp))
                  Text("Перезагрузка")
               }

               Spacer(modifier = Modifier.width(10.dp))

               Column(
                  modifier = Modifier
                     .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1.0f else .4f)
                     .clip(MaterialTheme.shapes.medium)
                     .background(colorResource(R.color.secondary))
                     .padding(vertical = 15.dp, horizontal = 15.dp)
                     .clickable {
                        if (sharedUiState.value.isPasswordConfirmed == true) isShowPasswordChangeDialog.value =
                           true
                     },
                  horizontalAlignment = Alignment.CenterHorizontally
               ) {
                  Image(
                     painter = painterResource(id = R.drawable.command_change_password),
                     contentDescription = null
                  )
                  Spacer(modifier = Modifier.height(10.dp))
                  Text("Смена пароля")
               }
            }

            // This is evaluated on each recomposition of the body, so the firmware tile appears or
            // disappears as the view model's answer changes.
            if (viewModel.isDeviceFirmwareSupported()) {
               Spacer(modifier = Modifier.height(12.dp))

               Row(verticalAlignment = Alignment.Top) {
                  // The tile has a fixed size of 140 by 90 dp, and the 150 dp spacer after it
                  // makes the centered row 290 dp wide, so the tile sits on the left half of that
                  // row.
                  Column(
                     modifier = Modifier
                        .width(140.dp)
                        .height(90.dp)
                        .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1.0f else .4f)
                        .clip(MaterialTheme.shapes.medium)
                        .background(colorResource(R.color.secondary))
                        .padding(vertical = 15.dp, horizontal = 5.dp)
                        .clickable {
                           // Navigation to the firmware screen is gated the same way as the
                           // commands: no call unless the password is confirmed.
                           if (sharedUiState.value.isPasswordConfirmed == true) onFirmwareClick()
                        },
                     horizontalAlignment = Alignment.CenterHorizontally
                  ) {
                     Image(
                        modifier = Modifier.size(35.dp),
                        painter = painterResource(id = R.drawable.firmware),
                        contentDescription = null
                     )
                     Spacer(modifier = Modifier.height(5.dp))
                     Text("Прошивка")
                  }

                  Spacer(modifier = Modifier.width(150.dp))
               }
            }
         }

      }

      // The banner needs two conditions: the password is not confirmed and the remembered flag is
      // still true. It is emitted after the scrolling column, so it floats over the content at the
      // bottom center.
      if (sharedUiState.value.isPasswordConfirmed != true && isNeedAuthShow.value) Row(
         modifier = Modifier
            .widthIn(max = 500.dp)
            .align(Alignment.BottomCenter)
            .padding(bottom = 20.dp),
         verticalAlignment = Alignment.Top
      ) {
         // Tapping the banner opens the same auth dialog as the header icon.
         NeedAuthView { isShowAuthDialog.value = true }
      }

      // Drawn last so the refresh indicator appears above the scrolling content at the top center.
      PullToRefreshContainer(
         pullRefreshState,
         modifier = Modifier.align(Alignment.TopCenter),
         containerColor = colorResource(R.color.secondary),
      )
   }
}

// Handlers for the service screen: dialog and navigation actions gated on password
// confirmation, the dialog close and submit handlers, and the preview composables.

private fun showRestartDialogIfConfirmed(
    isShowRestartDialog: MutableState<Boolean>,
    sharedUiState: State<BrsSensorSharedState>
) {
    if (sharedUiStateValue(sharedUiState).isPasswordConfirmed == true) {
        isShowRestartDialog.value = true
    }
}

private fun showPasswordChangeDialogIfConfirmed(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    sharedUiState: State<BrsSensorSharedState>
) {
    if (sharedUiStateValue(sharedUiState).isPasswordConfirmed == true) {
        isShowPasswordChangeDialog.value = true
    }
}

private fun firmwareClickIfConfirmed(
    onFirmwareClick: () -> Unit,
    sharedUiState: State<BrsSensorSharedState>
) {
    if (sharedUiStateValue(sharedUiState).isPasswordConfirmed == true) {
        onFirmwareClick()
    }
}

private fun hideAuthDialog(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

/**
 * The dialog is hidden before auth is called, so it closes right away whatever the outcome;
 * success or failure is reported later through the popup status toast.
 */
private fun submitAuth(
    isShowAuthDialog: MutableState<Boolean>,
    viewModel: BrsSharedViewModel,
    password: String
) {
    isShowAuthDialog.value = false
    viewModel.auth(password)
}

private fun confirmRestart(
    isShowRestartDialog: MutableState<Boolean>,
    viewModel: BrsSharedViewModel
) {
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
 * The password-change dialog closes first, then changePassword receives the entered value.
 */
private fun submitPasswordChange(
    isShowPasswordChangeDialog: MutableState<Boolean>,
    viewModel: BrsSharedViewModel,
    password: String
) {
    isShowPasswordChangeDialog.value = false
    viewModel.changePassword(password)
}

private fun invokeBackClick(onBackClick: () -> Unit) {
    onBackClick()
}

// While still connecting, go back; otherwise return to the main screen.
private fun backOrMainClick(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: State<BrsSensorSharedState>
) {
    // Reads the connection state at press time: during CONNECTING, back behaves like the overlay's
    // own back button (onBackClick); in any other state it goes to the main screen.
    if (sharedUiStateValue(sharedUiState).connectionState == BleDeviceConnectionState.CONNECTING) {
        onBackClick()
    } else {
        onMainClick()
    }
}

@Composable
@Preview
fun BrsSensorServiceViewPreview() {
    // Wraps the preview content in the app theme so MaterialTheme shapes resolve as they do in the
    // app.
    ArnaviSensorConfiguratorTheme {
        ComposableSingletonsBrsSensorServiceViewKt.serviceViewPreview1()
    }
}

@Composable
@Preview
fun BrsSensorServiceViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        ComposableSingletonsBrsSensorServiceViewKt.serviceViewPreview2()
    }
}

@Composable
@Preview
fun BrsSensorServiceViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        ComposableSingletonsBrsSensorServiceViewKt.serviceViewPreview3()
    }
}
