package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationParallel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import com.gardato.arnavisensorconfigurator.ui.theme.text1
import com.gardato.arnavisensorconfigurator.ui.theme.white

/**
 * Multi-step dialog with a counter of maxStep steps. onConfirmEvent runs only from the last step
 * and onCancelEvent only from the first.
 */
@Composable
fun BasSensorSettingsManualRotationParallelView(
    onConfirmEvent: () -> Unit,
    onCancelEvent: () -> Unit,
    onSendProperty: (String, MutableState<Boolean>) -> Unit, variable: MutableState<Boolean>
) {
    // maxStep and step are remembered, so they survive recomposition but reset each time the
    // dialog re-enters composition. The back and next handlers keep step within 1..maxStep: back
    // on step 1 cancels instead of decrementing, and next on maxStep confirms instead of
    // incrementing.
    val maxStep = remember { mutableIntStateOf(4) }
    val step = remember { mutableIntStateOf(1) }

    // Outside taps and the back key are disabled, so only the bottom buttons can close the dialog.
    // usePlatformDefaultWidth = false lets the Scaffold's fillMaxSize cover the whole window
    // instead of the default dialog width.
    Dialog(
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = false,
            dismissOnBackPress = false,
        ),
        onDismissRequest = onCancelEvent
    ) {
        // The step counter is placed as a centered floating action button, so it sits above the
        // bottom bar without taking space from the body.
        Scaffold(
            modifier = Modifier
                .fillMaxSize(),
            containerColor = Color.White,
            bottomBar = {
                BottomAppBar(actions = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        Button(
                            contentPadding = PaddingValues(horizontal = 15.dp, vertical = 2.dp),
                            shape = RoundedCornerShape(5.dp),
                            onClick = {
                                // On the first step "back" closes the dialog
                                if (step.intValue == 1) {
                                    onCancelEvent()
                                } else {
                                    step.intValue = step.intValue - 1
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = white,
                                contentColor = red1
                            ),

                            elevation = ButtonDefaults.elevatedButtonElevation(
                                defaultElevation = 5.dp
                            )
                        ) {
                            // The label and its color follow the same step == 1 test as the click
                            // handler, so the cancel label in red1 appears exactly when a tap
                            // closes the dialog.
                            Text(
                                text = if (step.intValue == 1) "Отмена" else "Назад",
                                color = if (step.intValue == 1) red1 else colorResource(id = R.color.blue),
                                fontSize = 15.sp
                            )
                        }

                        ElevatedButton(
                            contentPadding = PaddingValues(horizontal = 15.dp, vertical = 2.dp),
                            onClick = {
                                // On the last step "next" confirms the setting
                                if (step.intValue == maxStep.intValue) {
                                    onConfirmEvent()
                                } else {
                                    step.intValue = step.intValue + 1
                                }
                            },
                            shape = RoundedCornerShape(5.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = white,
                                contentColor = text1
                            ),
                            elevation = ButtonDefaults.elevatedButtonElevation(
                                defaultElevation = 5.dp
                            )
                        ) {
                            // The label follows the same step == maxStep test as the click
                            // handler, so the enable label shows exactly when a tap calls
                            // onConfirmEvent.
                            Text(
                                text = if (step.intValue == maxStep.intValue) "Включить" else "Далее",
                                color = colorResource(id = R.color.text1),
                                fontSize = 15.sp
                            )
                        }
                    }
                }, modifier = Modifier.padding(10.dp), containerColor = white)
            }, floatingActionButton = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(17.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Shows the position as "step of total", e.g. step 2 with maxStep 4 renders "2
                    // из 4".
                    Text(
                        text = "${step.intValue} из ${maxStep.intValue}",
                        fontSize = 16.sp,
                        color = text1,
                        fontWeight = FontWeight.Medium
                    )
                    dotsIndicator(step, maxStep)
                }
            }, floatingActionButtonPosition = FabPosition.Center
        ) { it ->
            Column(
                modifier = Modifier
                    .padding(it)
                    .padding(top = 68.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                when (step.intValue) {
                    1 -> BasSensorSettingsManualRotationParallelStep1View()
                }
            }
        }
    }
}

/**
 * Emits its children straight into the caller's centered Column, so they stack vertically without
 * a wrapping layout.
 */
@Composable
private fun BasSensorSettingsManualRotationParallelStep1View() {
    Image(
        painter = painterResource(id = R.drawable.bas_manual_icon_rotation_left),
        contentDescription = "Angle",
        modifier = Modifier.size(40.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        text = "Вращение\nпараллельно оси",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp
    )
    Spacer(modifier = Modifier.height(5.dp))
    Text(
        text = "Применяется для контроля работы бетоносмесителеи\u0306 при расположении датчика параллельно оси вращения цистерны.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
    Spacer(modifier = Modifier.height(20.dp))
    Image(
        painter = painterResource(id = R.drawable.manual_warning_icon),
        contentDescription = "Warning",
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        text = "Необходимо строго соблюдать ориентацию корпуса датчика при установке в данном режиме для корректного определения направления вращения цистерны.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
}
