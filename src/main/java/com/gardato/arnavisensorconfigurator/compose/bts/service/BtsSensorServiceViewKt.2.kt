package com.gardato.arnavisensorconfigurator.compose.bts.service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel
import java.util.Locale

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
    // Only the top and bottom insets from innerPadding are applied; horizontal insets are ignored.
    // nestedScroll is on the Box so that scroll events from the child verticalScroll reach the
    // pull-to-refresh state.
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
        // The width is capped at 500dp and centered, so on wide screens the content stays a narrow
        // column.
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
                // This is the top gap above the parameters card. The pull-to-refresh indicator is
                // drawn at the top center of the Box, above this area.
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
                        // The weighted spacer takes the leftover row width, which pushes the value
                        // to the right edge opposite its label. Every parameter row repeats this
                        // pattern.
                        Spacer(Modifier.weight(1f))
                        Text(sharedUiState.value.sensorAddress, color = colorResource(R.color.text3))
                    }
                    //FW VERSION
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        Text("Версия ПО", color = colorResource(R.color.text1))
                        Spacer(Modifier.weight(1f))
                        // Locale.US keeps a dot as the decimal separator on every device locale.
                        // One decimal place is shown, for example 2.0 becomes "2.0" and 1.04
                        // becomes "1.0".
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
                        // workTime is passed to UtilsService.timeInSecToFormatString, so it is
                        // treated as a number of seconds.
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
                        // The width is capped at 200dp, so a long error message wraps onto several
                        // lines. TextAlign.End keeps each wrapped line flush right under the label
                        // column.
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
                    Column(
                        modifier = Modifier
                            .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1f else 0.4f)
                            .clip(MaterialTheme.shapes.medium)
                            .background(colorResource(R.color.secondary))
                            .padding(horizontal = 15.dp, vertical = 15.dp)
                            .clickable {
                                // Dimming does not disable the clickable, so this check is what
                                // blocks the action. It reads the state at tap time, not the value
                                // from the last composition.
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
                    // This is the 10dp gap between the two command buttons in the row.
                    Spacer(Modifier.width(10.dp))
                    Column(
                        modifier = Modifier
                            .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1f else 0.4f)
                            .clip(MaterialTheme.shapes.medium)
                            .background(colorResource(R.color.secondary))
                            .padding(horizontal = 15.dp, vertical = 15.dp)
                            .clickable {
                                // This uses the same gate as the restart button. A tap before
                                // confirmation is ignored instead of opening the dialog.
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
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {

                        // This button has a fixed size of 140x90dp, while the other command
                        // buttons size to their content.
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
                                    // This uses the same gate as the other commands.
                                    // onFirmwareClick runs only once the password is confirmed.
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
                        // Without this trailing spacer, the single button would be centered by the
                        // parent column. The 150dp spacer makes the row 290dp wide and pushes the
                        // button toward the left.
                        Spacer(Modifier.width(150.dp))
                    }
                }
            }
        }
        //NEED AUTHORIZATION
        if (sharedUiState.value.isPasswordConfirmed != true && isNeedAuthShow.value) {
            // This is a sibling of the scrolling column inside the Box and comes after it, so it
            // draws on top of the content, pinned to the bottom.
            Row(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp)
            ) {
                NeedAuthView({
                    // The confirmation can change between composition and the tap, so the state is
                    // checked again before the auth dialog opens.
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
