/*
 * Builds the service screen of the fuel table sensor in Jetpack Compose.
 * FuelTableSensorServiceView collects the screen model's shared state, keeps four local dialog
 * flags and lays out a Scaffold around ServiceView. Dialogs and a connection overlay are drawn
 * above the Scaffold in the same Box. ServiceView gets the State object, the pull-to-refresh state
 * and click callbacks, and shows device parameters and command cards. Effects declared after the
 * layout turn one-shot result flags in the shared state into toasts and clear them, start an info
 * refresh when the user pulls, and end the refresh indicator once info arrives.
 */
package com.gardato.arnavisensorconfigurator.compose.service

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.state.FuelSensorSharedState
import java.util.Locale
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ChangePasswordDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.FuelTableSensorScreenModel
import kotlinx.coroutines.launch

// Сервисный экран табличного датчика: общий стейт, флаги диалогов, эффекты и разметка.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FuelTableSensorServiceView(
    viewModel: FuelTableSensorScreenModel,
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onTableClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
    onFirmwareClick: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED. The State object itself, not its
    // value, is passed to the top bar, the auth helpers and ServiceView, so each of them reads the
    // latest value when it runs rather than a copy taken at this composition.
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()

    // This scope is tied to this composable and is cancelled when it leaves composition. A
    // coroutine launched from it after that point will not run.
    val coroutineScope = rememberCoroutineScope()

    //Показать диалог для авторизации флаг
    val isNeedAuthShow = remember { mutableStateOf(true) }

    //Показать диалог для ввода пароля
    val isShowAuthDialog = remember { mutableStateOf(false) }

    //Показать окно изменить пароль
    val isShowPasswordChangeDialog = remember { mutableStateOf(false) }

    //Показать окно перезапуска
    val isShowRestartDialog = remember { mutableStateOf(false) }

    // The context is captured during composition so the toast effects below can use it. Those
    // effects cannot read composition locals themselves.
    val context = LocalContext.current

    // Состояние pull-to-refresh
    val pullRefreshState = rememberPullToRefreshState()

    // Dialogs and the connection overlay are later children of this Box, so they are drawn over
    // the Scaffold rather than laid out inside it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        // The Scaffold measures its top and bottom bars and hands the remaining space to
        // ServiceView as innerPadding. ServiceView applies only the top and bottom parts of it.
        Scaffold(
            topBar = {
                ServiceViewTopBar(sharedUiState, isShowAuthDialog)
            },
            bottomBar = {
                //Боттом бар
                ServiceViewNavigationBar(
                    onMainClick = { onMainClick() },
                    onSettingsClick = { onSettingsClick() },
                    onTableClick = { onTableClick() },
                )
            }
        ) { innerPadding ->

            ServiceView(
                viewModel = viewModel,
                innerPadding = innerPadding,
                pullRefreshState = pullRefreshState,
                onChangePasswordClick = {
                    showPasswordChangeDialogIfConfirmed(isShowPasswordChangeDialog, sharedUiState)
                },
                onRestartClick = {
                    showRestartDialogIfConfirmed(isShowRestartDialog, sharedUiState)
                },
                onFirmwareClick = { onFirmwareClick() },

                // Кнопка авторизации, если пароль не подтвержден и автоматическая проверка уже прошла
                isAuthVisible = sharedUiState.value.isPasswordConfirmed != true && !isNeedAuthShow.value,
                onAuthClick = {
                    showAuthDialogIfNotConfirmed(isShowAuthDialog, sharedUiState)
                },

                sharedUiState = sharedUiState,

                )

        }

      //========================================ДИАЛОГИ==========================================================================================

        //диалог авторизации для устройства
        if (isShowAuthDialog.value) {

            //диалог ввода пароля
            AuthDialogView(
                onCloseEvent = { hideAuthDialog(isShowAuthDialog) },
                onConfirmEvent = { password ->

                    //проверка пароля
                    authenticate(isShowAuthDialog, viewModel, password)

                }
            )

        }

        //Диалог перезапуска
        if(isShowRestartDialog.value){

            //диалог подтверждения перезапуска
            ConfirmDialogView(
                onCloseEvent = {

                    hideRestartDialog(isShowRestartDialog)


                },
                onConfirmEvent = {

                    /////перезапуск
                    restartCommand(isShowRestartDialog, viewModel)
                }
            )

        }

        //диалог смена пароля для устройства
        if (isShowPasswordChangeDialog.value) {

            //диалог смена пароля
            ChangePasswordDialogView(
                onCloseEvent = { hidePasswordChangeDialog(isShowPasswordChangeDialog) },
                onConfirmEvent = { password ->

                    /////Смена пароля
                    changePasswordConfirmed(isShowPasswordChangeDialog, viewModel, password)


                }
            )

        }

        //Окно состояния подключения
        if(sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING ){
            // This overlay is the last child of the Box, so while the connection state is
            // CONNECTING it covers the Scaffold and any open dialog. It disappears as soon as the
            // state moves on to anything else.
            DeviceConnectionView(sharedUiState.value.isRequestServices, onBackClick = { goBack(onBackClick) })
        }

    }//box


//Авторизуемся или нет в паоле при каждом старте
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time this composable enters composition. It lowers
        // isNeedAuthShow only when the password is not already confirmed at that moment. If the
        // password is confirmed at entry, the flag stays true, and isAuthVisible stays false for
        // the life of this composition.
        if (sharedUiState.value.isPasswordConfirmed != true) {
            // Once the flag is false, isAuthVisible becomes true for as long as
            // isPasswordConfirmed is not true, and the bottom auth prompt in ServiceView appears.
            if (isNeedAuthShow.value) {

                // Переносим в корутину
                coroutineScope.launch {
                    // Сбрасываем флаг
                    isNeedAuthShow.value = false
                }
            }
        }
    }

    //тоаст авторизации
    val passwordConfirmedPopupStatus = sharedUiState.value.passwordConfirmedPopupStatus

    // The effect restarts only when the key changes. So two results of the same kind in a row
    // produce one toast unless the value changes in between. Each branch calls the clear method
    // after its toast.
    LaunchedEffect(passwordConfirmedPopupStatus) {
        when (passwordConfirmedPopupStatus) {
            true -> {
                Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
                // Clearing after the toast keeps the result from staying in shared state, where
                // another screen that reads the same model could show it again.
                viewModel.clearPasswordConfirmedPopupStatus()
            }
            false -> {
                Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }

            // A null value only restarts the effect. Nothing is shown or cleared.
            null -> {} // Пока что ничего не делаем
        }
    }

    //тоаст настройки сохранены
    val isSettingsUpdated = sharedUiState.value.isSettingsUpdated

    // Keyed on the save result, so this effect reacts only when isSettingsUpdated changes value. A
    // save that reports the same result twice in a row shows one toast.
    LaunchedEffect(isSettingsUpdated) {
        when (isSettingsUpdated) {
            true -> {
                Toast.makeText(
                    context,
                    "Настройки сохранены",
                    Toast.LENGTH_SHORT
                ).show()
                // Only a successful save calls confirmLastPassword, and it is called before the
                // flag is cleared. A failed save leaves the password step untouched and only
                // clears the flag.
                viewModel.confirmLastPassword()
                viewModel.clearSettingsUpdatedFlag()
            }

            false -> {
                Toast.makeText(
                    context,
                    "Не удалось сохранить настройки",
                    Toast.LENGTH_SHORT
                ).show()
                // The failure branch shows its toast and clears the flag, so the next save result
                // can change the key again.
                viewModel.clearSettingsUpdatedFlag()
            }

            null -> {} // Пока что ничего не делаем
        }
    }

    //тоаст результат отправки команды
    val isCommandSent = sharedUiState.value.isCommandSent

    // Same pattern as the save toast: it fires when isCommandSent changes to true or false, shows
    // one toast and clears the flag. This is where the result of the restart and password commands
    // is reported.
    LaunchedEffect(isCommandSent) {
        when (isCommandSent) {
            true -> {
                Toast.makeText(
                    context,
                    "Команда отправлена",
                    Toast.LENGTH_SHORT
                ).show()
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

            null -> {} // Пока что ничего не делаем
        }
    }

    //Обновление базовой информации
    if (pullRefreshState.isRefreshing) {

        // Because this LaunchedEffect sits inside the isRefreshing check, it enters composition
        // when a pull starts and leaves when refreshing ends. So refreshInfoData runs once per
        // pull. A new pull re-enters composition and runs it again.
        LaunchedEffect(Unit) {
            // The indicator keeps spinning until the effect below sees isInfoReceived become true.
            viewModel.refreshInfoData()
        }

    }

    //Закрываем вертикальный бар как только подгрузилась инфа с модема
    val isInfoReceived = sharedUiState.value.isInfoReceived


    // Keyed on isInfoReceived, so this runs on the first composition and then on every change of
    // that value. It ends the indicator only when the change lands on true while a refresh is in
    // progress. Changes to other values are ignored.
    LaunchedEffect(isInfoReceived) {

        // isRefreshing is read when the effect runs. A change of isInfoReceived with no pull in
        // progress does nothing.
        if (pullRefreshState.isRefreshing) {

            /////Завершаем вертикальный бар
            if (sharedUiState.value.isInfoReceived == true) {

                // endRefresh switches isRefreshing back to false. That also removes the refresh
                // LaunchedEffect above from composition, so the next pull starts a fresh request.
                pullRefreshState.endRefresh()

            }

        }
    }


//КНОПКА НАЗАД
// Обработчик нажатия кнопки "Назад"
    BackHandler(false) {
        onSystemBack(onBackClick, onMainClick, sharedUiState)
    }


}

// Body of the service screen: device parameters, command cards, the firmware card, the
// authorization prompt and the pull-to-refresh indicator.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ServiceView(
    viewModel: FuelTableSensorScreenModel,
    innerPadding: PaddingValues,
    pullRefreshState: PullToRefreshState,
    onRestartClick: () -> Unit,
    onChangePasswordClick: () -> Unit,
    onFirmwareClick: () -> Unit,
    isAuthVisible: Boolean,
    onAuthClick: () -> Unit,
    sharedUiState: State<FuelSensorSharedState>,
) {
    // The delegate shadows the parameter. Every property access below reads the current value, and
    // this composable recomposes when the shared state changes.
    val sharedUiState by sharedUiState
    // nestedScroll passes scroll deltas from the inner scrollable column to the pull-to-refresh
    // state. Pulling down while the column is already at its top starts a refresh. Horizontal
    // Scaffold padding is not applied.
    Box(Modifier.fillMaxSize()
        .background(colorResource(R.color.primary))
        .padding(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding())
        .nestedScroll(pullRefreshState.nestedScrollConnection)
        ,
        contentAlignment = Alignment.TopStart,)
    {
        // The column is centred and capped at 500 dp, so wide screens keep a single narrow
        // column.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .align(Alignment.TopCenter)
                .widthIn(max=500.dp)
                .padding(horizontal = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        )
        {
            // This column has an empty modifier. It only stacks the parameter card, the command
            // cards and the optional firmware card, and centres them horizontally.
            Column(Modifier
                ,
                horizontalAlignment = Alignment.CenterHorizontally)
            {
                // Each row below puts the label at the start and the value at the end. The
                // weight(1f) spacer between them takes all the width the two texts leave free.
                Spacer(Modifier.height(25.dp))
                Column(Modifier.clip(MaterialTheme.shapes.medium)
                    .background(colorResource(R.color.primary_light))
                    .padding(15.dp)
                    ,
                    horizontalAlignment = Alignment.Start,)
                {
                    // The parameter card has no fixed width. It wraps its widest row, up to the
                    // 500 dp cap of the outer column.
                    Text(text = "ПАРАМЕТРЫ УСТРОЙСТВА",color = colorResource(R.color.blue))
                    Spacer(Modifier.height(20.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                    {
                        Text(text="MAC",color= colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        // The address is shown exactly as stored in the shared state, with no
                        // formatting.
                        Text(text = sharedUiState.sensorAddress,color= colorResource(R.color.text3))
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                    {
                        Text(text="Версия ПО",color= colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        // Locale.US keeps the decimal point whatever the device locale is. For
                        // example, 3.0 shows as "3.0" rather than "3,0".
                        Text(text = String.format(Locale.US, "%.1f", sharedUiState.sensorFwValue),color= colorResource(R.color.text3))
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                    {
                        Text(text="Время работы",color= colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        // workTime is turned into display text by
                        // UtilsService.timeInSecToFormatString. The card shows that result
                        // unchanged.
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
                        // The restart, connection and authorization counters are shown with
                        // toString. A count of 0 shows as "0".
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
                        // Counter and period values are also printed with toString, so they appear
                        // in the default Kotlin form of their type.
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
                        // Codes 0 to 4 have fixed texts, and 0 means no error. Any other code
                        // is shown as its raw number, so an unknown code is still visible.
                        val error = when (sharedUiState.errorValue) {
                            0 -> "нет"
                            1 -> "замыкание измерительной трубки/вода в баке"
                            2 -> "неисправна измерительная часть датчика"
                            3 -> "замените элемент питания"
                            4 -> "неисправен термодатчик и датчик движения"
                            else -> sharedUiState.errorValue.toString()
                        }
                        // The 200 dp cap wraps long error texts onto several lines.
                        // TextAlign.End keeps the wrapped lines flush with the values in the
                        // rows above.
                        Text(text = error, modifier = Modifier.widthIn(max=200.dp), color= colorResource(R.color.text1), fontSize = 18.sp, textAlign = TextAlign.End)
                    }
                }
                Spacer(Modifier.height(25.dp))
                // The section header sits outside the parameter card, directly on the primary
                // background.
                Text(text ="КОМАНДЫ" , color = colorResource(R.color.blue), fontSize = 18.sp)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
                {
                    // The lambda is keyed on sharedUiState so it reads the current password
                    // state. Without the key it would keep the state from its first
                    // composition. A null or false result makes the tap a no-op.
                    val restartClick = remember(sharedUiState) {{
                        if (sharedUiState.isPasswordConfirmed == true) {
                            onRestartClick()
                        }
                    }}
                    // The 0.4 alpha only dims the card and does not disable it, so the click
                    // handler itself must check the password. Clickable comes after padding,
                    // so the 15 dp border around icon and label does not react to taps.
                    Column(
                        Modifier
                            .alpha(
                                if (sharedUiState.isPasswordConfirmed == true) {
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

                    // Same keyed lambda as the restart card. A tap when the password is not
                    // confirmed does nothing. Otherwise it calls the callback, and the caller
                    // decides whether the dialog opens.
                    val passwordClick = remember(sharedUiState) {{
                        if (sharedUiState.isPasswordConfirmed == true) {
                            onChangePasswordClick()
                        }
                    }}
                    // The password card copies the restart card's alpha, shape, background and
                    // padding, so the two cards in the row match. Its tap area also excludes the
                    // 15 dp padding.
                    Column(
                        Modifier
                            .alpha(
                                if (sharedUiState.isPasswordConfirmed == true)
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
                        // contentDescription is null, so accessibility services announce only the
                        // text label below the image.
                        Image(painter = painterResource(R.drawable.command_change_password), contentDescription = null)
                        Spacer(Modifier.height(10.dp))
                        Text(text = "Смена пароля")
                    }
                }
                // The firmware card and its spacing appear only when the screen model reports
                // the device firmware as supported.
                if (viewModel.isDeviceFirmwareSupported()) {
                    // isDeviceFirmwareSupported is called on each recomposition of ServiceView.
                    // The card appears or disappears whenever that recomposition happens.
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Unlike the restart and password cards, this click navigates whatever
                        // the password state is. The alpha below only dims the card.
                        val firmwareClick = remember(sharedUiState, onFirmwareClick) {{
                            onFirmwareClick()
                        }}
                        // Unlike the restart and password cards, which size to their content, this
                        // card is fixed at 140 by 90 dp. Its narrower 5 dp side padding leaves
                        // room for the label.
                        Column(
                            Modifier.width(140.dp)
                                .height(90.dp)
                                .alpha(
                                    if (sharedUiState.isPasswordConfirmed == true)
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
                            // The icon is fixed at 35 dp so that it fits the fixed 90 dp card
                            // height together with the spacer and label.
                            Image(
                                painter = painterResource(R.drawable.firmware),
                                contentDescription = null,
                                modifier = Modifier.size(35.dp)
                            )
                            Spacer(Modifier.height(5.dp))
                            Text(text = "Прошивка")
                        }
                        // The spacer widens the row to 290 dp. Inside the centred column this
                        // pushes the single card toward the left instead of the centre.
                        Spacer(Modifier.width(150.dp))
                    }
                }
            }
        }

        // The auth prompt needs both an unconfirmed password and isAuthVisible. It is aligned
        // to the bottom of the Box, so it overlays the scrolling content rather than taking
        // space in it.
        if (sharedUiState.isPasswordConfirmed != true)
        {
            // The caller already builds isAuthVisible from the same unconfirmed-password condition
            // plus the isNeedAuthShow flag. So the prompt shows only after the start-up effect has
            // lowered that flag.
            if(isAuthVisible)
            {
                // The 20 dp bottom padding lifts the prompt off the Scaffold's bottom edge. The
                // 500 dp cap matches the width of the content column above it.
                Row(
                    Modifier
                        .widthIn(max = 500.dp)
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 20.dp),
                    verticalAlignment = Alignment.Top,
                )
                {
                    // This click only opens the auth dialog. It does not check the password
                    // state.
                    val authClick = remember(sharedUiState) {{
                        onAuthClick()
                    }}

                    // NeedAuthView receives only the click lambda. What it draws is decided inside
                    // that composable.
                    NeedAuthView(authClick)
                }
            }
        }

        // The indicator is the last child of the Box, so it is drawn above the content it
        // refreshes.
        PullToRefreshContainer(
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            containerColor = colorResource(R.color.secondary),
        )
    }
}
