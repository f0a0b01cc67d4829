package com.gardato.arnavisensorconfigurator.compose.bgs.service

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import java.util.Locale

// Scrollable content of the sensor service screen: the parameter rows, the command tiles,
// the firmware tile and the authorization prompt, all wrapped by the pull-to-refresh container.
// Helpers used here and declared elsewhere in this file:
//   private fun uiState(state: State<BgsSensorSharedState>): BgsSensorSharedState
//   private fun isNeedAuthVisible(state: MutableState<Boolean>): Boolean
//   private fun onRestartClick(isShowRestartDialog: MutableState<Boolean>, sharedUiState: State<BgsSensorSharedState>)
//   private fun onPasswordChangeClick(isShowPasswordChangeDialog: MutableState<Boolean>, sharedUiState: State<BgsSensorSharedState>)
//   private fun onFirmwareTap(onFirmwareClick: () -> Unit, sharedUiState: State<BgsSensorSharedState>)
//   private fun onAuthClick(isShowAuthDialog: MutableState<Boolean>, sharedUiState: State<BgsSensorSharedState>)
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
    // Only the top and bottom insets are applied, so the content spans the full width. The
    // nestedScroll connection passes the column's overscroll to the pull-to-refresh state, which
    // only works because the scrolling column is a descendant of this Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary))
            .padding(top = innerPadding.calculateTopPadding(), bottom = innerPadding.calculateBottomPadding())
            .nestedScroll(pullRefreshState.nestedScrollConnection),
    ) {
        // verticalScroll comes before widthIn, so the whole capped column scrolls as one piece.
        // The 500 dp cap stops the cards from stretching on wide screens, and TopCenter keeps the
        // capped column centred.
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
                        Text(text = uiState(sharedUiState).sensorAddress, color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Версия ПО", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        // Locale.US forces a dot as the decimal separator whatever the device
                        // locale. One decimal place is kept, so 3.14 shows as "3.1" and 2.0 as
                        // "2.0".
                        val sensorFwTxt = String.format(Locale.US, "%.1f", uiState(sharedUiState).sensorFwValue)
                        Text(text = sensorFwTxt, color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Время работы", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        Text(text = UtilsService.timeInSecToFormatString(uiState(sharedUiState).workTime), color = colorResource(R.color.text3))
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
                        Text(text = uiState(sharedUiState).restartsCount.toString(), color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Соединения", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        Text(text = uiState(sharedUiState).connectionsCount.toString(), color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Авторизации", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        Text(text = uiState(sharedUiState).authsCount.toString(), color = colorResource(R.color.text3))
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
                        Text(text = uiState(sharedUiState).rawCounter.toString(), color = colorResource(R.color.text3))
                    }
                    Row() {
                        Text(text = "Ошибка", color = colorResource(R.color.text1))
                        Spacer(modifier = Modifier.weight(1f))
                        // Only codes 0 and 1 have text. Any other code is shown as its raw number,
                        // so a new code still appears on screen rather than being hidden.
                        val errorStr = when (uiState(sharedUiState).errorValue) {
                            0 -> "нет"
                            1 -> "нет измерительного датчика"
                            else -> uiState(sharedUiState).errorValue.toString()
                        }
                        // The 200 dp cap makes the long message for code 1 wrap onto right-aligned
                        // lines instead of pushing the label aside.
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
                    // The key is the State holder, not its value, so the same lambda survives
                    // recompositions. It still sees the current state because it reads through the
                    // holder when clicked.
                    val restartAction = remember(sharedUiState) { { onRestartClick(isShowRestartDialog, sharedUiState) } }
                    Column(
                        modifier = Modifier
                            .width(140.dp)
                            .height(90.dp)
                            .alpha(if (uiState(sharedUiState).isPasswordConfirmed == true) 1f else 0.4f)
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
                    val passwordChangeAction = remember(sharedUiState) { { onPasswordChangeClick(isShowPasswordChangeDialog, sharedUiState) } }
                    Column(
                        modifier = Modifier
                            .width(140.dp)
                            .height(90.dp)
                            .alpha(if (uiState(sharedUiState).isPasswordConfirmed == true) 1f else 0.4f)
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
                // The firmware tile is composed only when the view model reports support.
                // Otherwise the command block ends after the first row.
                if (viewModel.isDeviceFirmwareSupported()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Row() {
                        // onFirmwareClick is also a key, because the caller may pass a new lambda.
                        // Without it, the remembered action would keep calling the old one.
                        val firmwareAction = remember(sharedUiState, onFirmwareClick) { { onFirmwareTap(onFirmwareClick, sharedUiState) } }
                        Column(
                            modifier = Modifier
                                .width(140.dp)
                                .height(90.dp)
                                .alpha(if (uiState(sharedUiState).isPasswordConfirmed == true) 1f else 0.4f)
                                .clip(MaterialTheme.shapes.medium)
                                .background(colorResource(R.color.secondary))
                                .padding(horizontal = 5.dp, vertical = 15.dp)
                                .clickable(onClick = firmwareAction),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            val painterFirmware: Painter = painterResource(R.drawable.firmware)
                            Image(painter = painterFirmware, contentDescription = null, modifier = Modifier.size(35.dp))
                            Spacer(modifier = Modifier.height(5.dp))
                            Text(text = "Прошивка")
                        }
                        // This keeps the single firmware tile lined up with the two-tile row
                        // above. 140 + 150 = 290 dp, which matches 140 + 10 + 140 = 290 dp, so the
                        // tile sits under the left command tile.
                        Spacer(modifier = Modifier.width(150.dp))
                    }
                }
            }
        }
        // The prompt appears only while the password is not confirmed (null included) and the
        // visibility flag allows it. It is a direct child of the Box placed after the column, so
        // it floats at the bottom over the scrolled content.
        if ((uiState(sharedUiState).isPasswordConfirmed != true) && isNeedAuthVisible(isNeedAuthShow)) {
            Row(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // As with the command tiles, the key is the State holder, so the action is built
                // once and reads the current state when tapped.
                val authAction = remember(sharedUiState) { { onAuthClick(isShowAuthDialog, sharedUiState) } }
                NeedAuthView(authAction)
            }
        }
        // The container is composed last so it draws above both the scrolling column and the auth
        // prompt. It is top-aligned so the indicator drops in from the top edge.
        PullToRefreshContainer(
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            containerColor = colorResource(R.color.secondary)
        )
    }
}
