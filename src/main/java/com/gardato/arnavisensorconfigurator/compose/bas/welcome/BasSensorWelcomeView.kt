package com.gardato.arnavisensorconfigurator.compose.bas.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R

@Composable
fun BasSensorWelcomeView(
    onCancelClick: () -> Unit = {},
    onConfirmClick: () -> Unit = {},
    onDontShowAgainChangeEvent: (Boolean) -> Unit = {}
) {

    // Starts unchecked on every new composition and is never read from the caller, so a stored
    // preference is not reflected here. The caller only learns the value through
    // onDontShowAgainChangeEvent when it is toggled.
    val isDontShowAgainCheckbox = remember { mutableStateOf(false) }
    val step = remember { mutableIntStateOf(1) }
    // Equal to step at start, so with the single step the "don't show again" row and the
    // "Продолжить" label appear at once, and the back button reads "Отмена". Nothing here changes
    // it.
    val steps = remember { mutableIntStateOf(1) }

    Column(
        modifier = Modifier
            .background(colorResource(R.color.primary).copy(alpha = 0.7f))
            .fillMaxSize()
            // Swallows presses so they don't reach the content behind the overlay
            .pointerInput(Unit) { detectTapGestures(onPress = {}) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .widthIn(max = 350.dp)
                .height(800.dp)
                .fillMaxSize()
                .background(colorResource(R.color.primary))
                .padding(horizontal = 20.dp, vertical = 25.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    modifier = Modifier.align(Alignment.Center),
                    text = "Общие сведения",
                    fontSize = 15.sp,
                    color = colorResource(R.color.gray)
                )
            }
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only step 1 has body content; any other step value would show just the buttons.
                if (step.intValue == 1) {
                    BasSensorWelcomeStep1View()
                }
                Spacer(Modifier.height(20.dp))
                Spacer(Modifier.weight(1f))
                // The opt-out row is offered only on the last step, where the primary button
                // confirms.
                if (step.intValue == steps.intValue) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Paired with the trailing spacer to centre the checkbox button in the
                        // row.
                        Spacer(Modifier.weight(1f))
                        Button(
                            onClick = {
                                isDontShowAgainCheckbox.value = !isDontShowAgainCheckbox.value
                                onDontShowAgainChangeEvent(isDontShowAgainCheckbox.value)
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Transparent
                            )
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // With onCheckedChange null the checkbox takes no input of its
                                // own. Taps fall to the surrounding button, which flips the state,
                                // so checkbox and text act as one target.
                                Checkbox(
                                    checked = isDontShowAgainCheckbox.value,
                                    colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.blue)),
                                    onCheckedChange = null
                                )
                                Text(
                                    "Не показывать снова",
                                    color = colorResource(R.color.white),
                                    fontSize = 13.sp
                                )
                            }
                        }
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Equal-weight spacers here and at the end keep the two buttons centred. Each
                    // button is capped at 150dp plus a 10dp gap.
                    Spacer(Modifier.weight(1f))
                    Button(
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        onClick = {
                            if (step.intValue == 1) {
                                onCancelClick()
                            } else {
                                step.intValue -= 1
                            }
                        },
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp)
                    ) {
                        when (step.intValue) {
                            1 -> Text(
                                "Отмена",
                                color = colorResource(R.color.white),
                                fontSize = 13.sp
                            )

                            else -> Text(
                                "Назад",
                                color = colorResource(R.color.white),
                                fontSize = 13.sp
                            )
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Button(
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        onClick = {
                            if (step.intValue == steps.intValue) {
                                onConfirmClick()
                            } else {
                                step.intValue += 1
                            }
                        },
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue)
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp)
                    ) {
                        when (step.intValue) {
                            // Compared against the current steps value at composition, so the
                            // label follows whatever steps holds, not a fixed number.
                            steps.intValue -> Text(
                                "Продолжить",
                                color = colorResource(R.color.white),
                                fontSize = 13.sp
                            )

                            else -> Text(
                                "Далее",
                                color = colorResource(R.color.white),
                                fontSize = 13.sp
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
