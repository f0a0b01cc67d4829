/*
 * Renders the fuel table sensor's service screen and owns the restart confirmation dialog it
 * opens. Device counters come from the shared view model's uiState flow, collected as Compose
 * state, so every field on screen follows that flow. Pulling down calls upadteFromDevice, and the
 * refresh indicator stays until isUpdateFromDeviceDone turns true. The restart and password-change
 * cards act only once isPasswordConfirmed() returns true. Until then they are drawn at 0.4 alpha
 * and a bottom banner offers the auth dialog. RestartDialog reads the shared state at confirm time
 * and sends two device calls in order.
 */
package com.gardato.arnavisensorconfigurator.compose.service

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ChangePasswordDialogView
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.sharedModel.FuelSensorSharedState
import com.gardato.arnavisensorconfigurator.sharedModel.FuelTableSensorScreenModel
import kotlinx.coroutines.launch
import java.util.Locale

// Service screen of the fuel table sensor: device parameters, command cards,
// the firmware card and the authorization prompt.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FuelTableSensorServiceView(
    viewModel: FuelTableSensorScreenModel,
    sharedViewModel: FuelTableSensorSharedViewModel,
    navigator: Navigator,
) {
    // Collecting here makes every read of sharedUiState below track the latest emitted
    // FuelSensorSharedState, so each new emission recomposes the screen.
    val sharedUiState by sharedViewModel.uiState.collectAsState()
    // Keyed on viewModel, so a different screen model gets a fresh holder instead of reusing one
    // created for the previous model.
    val passwordDialogHolder = remember(viewModel) {
        PasswordDialogHolder()
    }
    // Starts true and decides, together with the password check further down, whether the bottom
    // auth banner is drawn.
    var isNeedAuthShow by remember {
        mutableStateOf(true)
    }
    // These MutableState flags are passed as objects, not values, so the dialog callbacks and
    // helper functions can clear them and hide their dialog on the next recomposition.
    val isShowAuthDialog = remember {
        mutableStateOf(false)
    }
    val isShowPasswordChangeDialog = remember {
        mutableStateOf(false)
    }
    val newPasswordValue = remember {
        mutableStateOf("")
    }
    val isShowRestartDialog = remember {
        mutableStateOf(false)
    }
    val isShowOverwriteAllParamsDialog = viewModel.isShowOverwriteAllParamsDialog
    val isShowUpdateParametersDialog = viewModel.isShowUpdateParametersDialog
    val onFirmwareClick = {
        navigator.push(FuelTableSensorFirmwareView())
    }
    val onSettingsClick = {
        navigator.push(FuelTableSensorSettingsView())
    }
    // This state is shared by the nestedScroll connection on the Box and by the
    // PullToRefreshContainer, which ties the drag gesture to the indicator.
    val pullRefreshState = rememberPullToRefreshState()

    // The effect exists only while refreshing is in progress. Keyed on true, it starts once on
    // entry and is dropped when refreshing ends, so each pull triggers one upadteFromDevice call.
    if (pullRefreshState.isRefreshing) {
        LaunchedEffect(true) {
            sharedViewModel.upadteFromDevice()
        }
    }

    // Keyed on the flag, this effect re-runs only when the flag's value changes. The indicator is
    // therefore closed when the flag becomes true, and values of false or null leave it spinning.
    LaunchedEffect(sharedUiState.isUpdateFromDeviceDone) {
        if (sharedUiState.isUpdateFromDeviceDone == true) {
            pullRefreshState.endRefresh()
        }
    }

    // The dialog gets the uiState as a State object rather than a snapshot value, so its confirm
    // handler reads the password and device as they are at click time.
    if (isShowRestartDialog.value) {
        RestartDialog(isShowRestartDialog, sharedViewModel.uiState.collectAsState())
    }

    if (isShowAuthDialog.value) {
        // What happens to the flag and the password is left to hideAuthDialog and authenticate.
        // This block only shows the dialog while isShowAuthDialog is true.
        AuthDialogView(
            onCloseEvent = { hideAuthDialog(isShowAuthDialog) },
            onConfirmEvent = { password -> authenticate(isShowAuthDialog, viewModel, password) }
        )
    }

    // Mirrors the auth dialog: it is visible while the flag is true, and closing or confirming is
    // delegated to the helper functions with the same flag.
    if (isShowPasswordChangeDialog.value) {
        ChangePasswordDialogView(
            onCloseEvent = { hidePasswordChangeDialog(isShowPasswordChangeDialog) },
            onConfirmEvent = { password -> changePasswordConfirmed(isShowPasswordChangeDialog, viewModel, password) }
        )
    }

    // The layout's content lambda receives scaffold-style padding. Only its top and bottom values
    // are applied to the Box below.
    FuelTableSensorLayout(navigator)
    {
        val innerPadding = it
        // The Box stacks three layers: the scrollable content, the optional auth banner and the
        // refresh indicator. Later children draw on top of earlier ones.
        Box(Modifier.fillMaxSize()
            .background(colorResource(R.color.primary))
            .padding(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding())
            .nestedScroll(pullRefreshState.nestedScrollConnection)
            ,
            contentAlignment = Alignment.TopStart,)
        {
            // The content is capped at 500 dp and centred, so on wide screens it stays a single
            // narrow column. Vertical scrolling lets the parameter card and command cards overflow
            // the screen height.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
                    .align(Alignment.TopCenter)
                    .widthIn(max=500.dp)
                    .padding(horizontal = 15.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            )
            {
                Column(Modifier
                    ,
                    horizontalAlignment = Alignment.CenterHorizontally)
                {
                    Spacer(Modifier.height(25.dp))
                    Column(Modifier.clip(MaterialTheme.shapes.medium)
                        .background(colorResource(R.color.primary_light))
                        .padding(15.dp)
                        ,
                        horizontalAlignment = Alignment.Start,)
                    {
                        // The parameter card repeats one row pattern: a label on the left, a
                        // weighted spacer, and the value pushed to the right edge.
                        Text(text = "ПАРАМЕТРЫ УСТРОЙСТВА",color = colorResource(R.color.blue))
                        Spacer(Modifier.height(20.dp))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                        {
                            Text(text="MAC",color= colorResource(R.color.text1))
                            Spacer(Modifier.weight(1f))
                            Text(text = sharedUiState.sensorAddress,color= colorResource(R.color.text3))
                        }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                        {
                            Text(text="Версия ПО",color= colorResource(R.color.text1))
                            Spacer(Modifier.weight(1f))
                            // Locale.US forces a dot decimal separator with one digit, so a
                            // firmware value of 3.0 shows as "3.0" whatever the device locale is.
                            Text(text = String.format(Locale.US, "%.1f", sharedUiState.sensorFwValue),color= colorResource(R.color.text3))
                        }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                        {
                            Text(text="Время работы",color= colorResource(R.color.text1))
                            Spacer(Modifier.weight(1f))
                            // workTime is a count of seconds. UtilsService.timeInSecToFormatString
                            // builds its display text.
                            Text(text = UtilsService.timeInSecToFormatString(sharedUiState.workTime),color= colorResource(R.color.text3))
                        }
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 10.dp).fillMaxWidth(),
                            color = colorResource(R.color.primary_variant)
                        )
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                        {
                            Text(text="Рестарты",color= colorResource(R.color.text1))
                            Spacer(Modifier.weight(1f))
                            // The three counters are shown as raw integers through toString,
                            // without any formatting.
                            Text(text = sharedUiState.restartsCount.toString(),color= colorResource(R.color.text3))
                        }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                        {
                            Text(text="Соединения",color= colorResource(R.color.text1))
                            Spacer(Modifier.weight(1f))
                            Text(text = sharedUiState.connectionsCount.toString(),color= colorResource(R.color.text3))
                        }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                        {
                            Text(text="Авторизации",color= colorResource(R.color.text1))
                            Spacer(Modifier.weight(1f))
                            Text(text = sharedUiState.authsCount.toString(),color= colorResource(R.color.text3))
                        }
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 10.dp).fillMaxWidth(),
                            color = colorResource(R.color.primary_variant)
                        )
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                        {
                            Text(text="Счетчик",color= colorResource(R.color.text1))
                            Spacer(Modifier.weight(1f))
                            Text(text = sharedUiState.counterValue.toString(),color= colorResource(R.color.text3))
                        }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                        {
                            Text(text="Периоды",color= colorResource(R.color.text1))
                            Spacer(Modifier.weight(1f))
                            Text(text = sharedUiState.periodsValue.toString(),color= colorResource(R.color.text3))
                        }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                        {
                            Text(text="Ошибка",color= colorResource(R.color.text1))
                            Spacer(Modifier.weight(1f))
                            // Codes 0 to 4 map to fixed Russian messages. Any other value falls
                            // through to its own number, so an errorValue of 7 is shown as "7".
                            val error = when (sharedUiState.errorValue) {
                                0 -> "нет"
                                1 -> "замыкание измерительной трубки/вода в баке"
                                2 -> "неисправна измерительная часть датчика"
                                3 -> "замените элемент питания"
                                4 -> "неисправен термодатчик и датчик движения"
                                else -> sharedUiState.errorValue.toString()
                            }
                            // The 200 dp width cap makes long error messages wrap onto several
                            // right-aligned lines instead of pushing the label off the row.
                            Text(text = error, modifier = Modifier.widthIn(max=200.dp), color= colorResource(R.color.text1), fontSize = 18.sp, textAlign = TextAlign.End)
                        }
                    }
                    Spacer(Modifier.height(25.dp))
                    Text(text ="КОМАНДЫ" , color = colorResource(R.color.blue), fontSize = 18.sp)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                    {
                        // The click handler is rebuilt whenever sharedUiState changes. Clicks
                        // before password confirmation do nothing, because the comparison with
                        // true treats a null or false result as not confirmed.
                        val restartClick = remember(sharedUiState) {{
                            if (sharedUiState.isPasswordConfirmed() == true) {
                                isShowRestartDialog.value = true
                            }
                        }}
                        // The alpha follows the same check as the click handler, so the card looks
                        // disabled exactly when clicking it has no effect.
                        Column(
                            Modifier
                                .alpha(
                                    if (sharedUiState.isPasswordConfirmed() == true) {
                                        1f
                                    } else {
                                        0.4f
                                    }
                                )
                                .clip(MaterialTheme.shapes.medium)
                                .background(colorResource(R.color.secondary))
                                .padding(horizontal = 15.dp, vertical = 15.dp)
                                .clickable(
                                    onClick = restartClick,
                                ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        )
                        {
                            Image(painter = painterResource(R.drawable.command_restart), contentDescription = null)
                            Spacer(Modifier.height(10.dp))
                            Text(text = "Перезагрузка")
                        }

                        Spacer(Modifier.width(10.dp))

                        // Same gate as the restart card: the password-change dialog can open only
                        // after isPasswordConfirmed() returns true.
                        val passwordClick = remember(sharedUiState) {{
                            if (sharedUiState.isPasswordConfirmed() == true) {
                                isShowPasswordChangeDialog.value = true
                            }
                        }}
                        Column(
                            Modifier
                                .alpha(
                                    if (sharedUiState.isPasswordConfirmed() == true)
                                    {
                                        1f
                                    }
                                    else
                                    {
                                        0.4f
                                    }
                                )
                                .clip(MaterialTheme.shapes.medium)
                                .background(colorResource(R.color.secondary))
                                .padding(horizontal = 15.dp, vertical = 15.dp)
                                .clickable(
                                    onClick = passwordClick,
                                ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        )
                        {
                            Image(painter = painterResource(R.drawable.command_change_password), contentDescription = null)
                            Spacer(Modifier.height(10.dp))
                            Text(text = "Смена пароля")
                        }
                    }
                    // The firmware card is composed only when the screen model reports that the
                    // connected device's firmware is supported. Otherwise the command section ends
                    // after the two cards.
                    if (viewModel.isDeviceFirmwareSupported()) {
                        Spacer(Modifier.height(12.dp))
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Unlike the two command cards above, this handler does not check
                            // isPasswordConfirmed. It always pushes the firmware screen, and only
                            // the card's alpha reflects the password state.
                            val firmwareClick = remember(sharedUiState, onFirmwareClick) {{
                                onFirmwareClick()
                            }}
                            // A fixed size of 140 by 90 dp keeps this card the same size
                            // regardless of its icon and label.
                            Column(
                                Modifier.width(140.dp)
                                    .height(90.dp)
                                    .alpha(
                                        if (sharedUiState.isPasswordConfirmed() == true)
                                        {
                                            1f
                                        }
                                        else
                                        {
                                            0.4f
                                        }
                                    )
                                    .clip(MaterialTheme.shapes.medium)
                                    .background(colorResource(R.color.secondary))
                                    .padding(horizontal = 5.dp, vertical = 15.dp)
                                    .clickable(
                                        onClick = firmwareClick,
                                    ),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            )
                            {
                                Image(
                                    painter = painterResource(R.drawable.firmware),
                                    contentDescription = null,
                                    modifier = Modifier.size(35.dp)
                                )
                                Spacer(Modifier.height(5.dp))
                                Text(text = "Прошивка")
                            }
                            Spacer(Modifier.width(150.dp))
                        }
                    }
                }
            }

            // The banner appears only while the password is unconfirmed and isNeedAuthShow is
            // true. After confirmation it disappears on the next state emission.
            if (sharedUiState.isPasswordConfirmed() != true)
            {
                if(isNeedAuthShow)
                {
                    // The banner is aligned to the bottom of the Box rather than placed inside the
                    // scrolling column, so it stays visible while the content scrolls.
                    Row(
                        Modifier
                            .widthIn(max = 500.dp)
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 20.dp),
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        // Tapping the banner only raises the auth dialog flag. The check itself
                        // happens in the AuthDialogView callbacks above.
                        val authClick = remember(sharedUiState) {{
                            isShowAuthDialog.value = true
                        }}

                        NeedAuthView(authClick)
                    }
                }
            }

            // Drawn last, so the indicator sits above the content and the banner at the top centre
            // of the Box.
            PullToRefreshContainer(
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = colorResource(R.color.secondary),
            )
        }
    }
}

/**
 * Asks the user to confirm a restart and then sends the reboot sequence to the service device held
 * in the shared state.
 */
@Composable
fun RestartDialog(
    isShowRestartDialog: MutableState<Boolean>,
    sharedUiState : State<FuelSensorSharedState>,
) {
    // The scope is bound to this dialog's composition and runs the suspend device calls started
    // from the confirm button.
    val coroutineScope = rememberCoroutineScope()

    // Dismissing by the back gesture, an outside tap or the cancel button only clears the flag. No
    // device call is made.
    val onDismiss = {
        isShowRestartDialog.value = false
    }
    // The stored password text is parsed at click time: "4321" becomes 4321, while a null or
    // non-numeric value such as "abc" falls back to 1234.
    val onConfirm = {
        var password = sharedUiState.value.sensorPassword?.toIntOrNull()
        if (password == null) {
            password = 1234
        }
        coroutineScope.launch {
            // The two calls run in sequence in one coroutine: the transaction is started before
            // the secured reboot is requested. Both are skipped if serviceDevice is null because
            // of the safe calls.
            sharedUiState.value.serviceDevice?.startSdkProtocolTransaction(1000)
            sharedUiState.value.serviceDevice?.fuelLevelDoSecuredReboot(false, password)
        }
        isShowRestartDialog.value = false
    }

    // Button colours and dialog colours come from the app's colour resources, so the dialog
    // matches the service screen's palette.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { 
            Text(text = "ПЕРЕЗАГРУЗКА")
        },
        text = { Text(stringResource(R.string.do_restart)) },
        confirmButton = {
            Button(
                onClick = onConfirm,
            ) {
                Text(text = stringResource(R.string.do_yes))
            }
        },
        dismissButton = {
            Button(
                colors = ButtonColors(colorResource(R.color.accent), colorResource(R.color.text1), colorResource(R.color.accent), colorResource(R.color.accent)),
                onClick = onDismiss,
            ) {
                Text(text = stringResource(R.string.do_cancel))
            }
        },
        containerColor = colorResource(R.color.primary_light),
        titleContentColor = colorResource(R.color.blue),
        textContentColor = colorResource(R.color.text1),
    )
}
