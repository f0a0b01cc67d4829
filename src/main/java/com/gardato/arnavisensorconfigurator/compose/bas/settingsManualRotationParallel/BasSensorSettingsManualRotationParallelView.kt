package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationParallel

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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import kotlinx.coroutines.launch

@Composable
fun BasSensorSettingsManualRotationParallelView(
    onCancelEvent: () -> Unit = {},
    onConfirmEvent: () -> Unit = {},
    reverse: Boolean = false
) {
    // This must equal the number of branches below. A step with no branch renders only the
    // buttons.
    val maxSteps = remember { mutableIntStateOf(4) }
    // With reverse set the flow opens on the last step (4 / 4), so Back walks down toward Cancel.
    // Otherwise it opens on step 1.
    val step = remember { mutableIntStateOf(if (reverse) maxSteps.intValue else 1) }
    val scrollState = rememberScrollState()
    val isHaveScrollShowed = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .background(colorResource(R.color.primary).copy(0.7f))
            .fillMaxSize()
            .pointerInput(Unit) {
                // The empty press handler still makes the dimmed backdrop take each touch, so
                // presses outside the card do not reach what is drawn beneath. It does not dismiss
                // the dialog.
                detectTapGestures(
                    onPress = {}
                )
            },
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .widthIn(max = 350.dp)
                .height(750.dp)
                .fillMaxWidth()
                .background(colorResource(R.color.primary))
                .padding(
                    vertical = 25.dp,
                    horizontal = 20.dp,
                ),
        ) {
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = "Режим работы",
                    color = colorResource(R.color.gray),
                    fontSize = 15.sp,
                    modifier = Modifier.align(Alignment.Center),
                )

                // This shows, for example, "2 / 4". The offset lifts it 10dp above the title's
                // centre line.
                Text(
                    text = "${step.intValue} / ${maxSteps.intValue}",
                    color = colorResource(R.color.gray),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .offset(x = 0.dp, y = (-10).dp),
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxSize()
                    .verticalScroll(scrollState),
            ) {
                when(step.intValue) {
                    1 -> BasSensorSettingsManualRotationParallelStep1View()
                    2 -> BasSensorSettingsManualRotationParallelStep2View()
                    3 -> BasSensorSettingsManualRotationParallelStep3View()
                    4 -> BasSensorSettingsManualRotationParallelStep4View()
                }

                Spacer(modifier = Modifier.height(20.dp))
                Spacer(modifier = Modifier.weight(1f))

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Spacer(modifier = Modifier.weight(1f))

                    // Goes back one step, or cancels on the first step
                    val onCancelClickEvent = remember(onCancelEvent) {
                        {
                            // step and maxSteps are state objects read at click time, so the
                            // remembered lambda sees current values without being rebuilt.
                            // Together with the check on Next, this keeps step within 1..maxSteps.
                            if (step.intValue > 1) {
                                step.intValue--
                            } else {
                                onCancelEvent()
                            }
                        }
                    }

                    Button(
                        onClick = onCancelClickEvent,
                        shape = MaterialTheme.shapes.small,
                        contentPadding = PaddingValues(
                            vertical = 13.dp,
                            horizontal = 10.dp
                        ),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                        ),
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                    ) {
                        // This uses the same condition as the handler, so the label always names
                        // what the click will do.
                        Text(
                            text = if (step.intValue > 1) "Назад" else "Отмена",
                        )
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    // Goes forward one step, or confirms on the last step
                    val onConfirmClickEvent = remember(onConfirmEvent) {
                        {
                            if (step.intValue < maxSteps.intValue) {
                                step.intValue++
                            } else {
                                onConfirmEvent()
                            }
                        }
                    }

                    Button(
                        onClick = onConfirmClickEvent,
                        shape = MaterialTheme.shapes.small,
                        contentPadding = PaddingValues(
                            vertical = 13.dp,
                            horizontal = 10.dp
                        ),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                        ),
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                    ) {
                        Text(
                            text = if (step.intValue < maxSteps.intValue) "Далее" else "Готово",
                        )
                    }

                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }

    // Shows a one-time scroll hint when the step content is scrollable
    LaunchedEffect(step.intValue) {
        // The hint plays once for the life of this view, not once per step, and only when the
        // content overflows by more than 100 pixels.
        if (!isHaveScrollShowed.value && scrollState.maxValue > 100) {
            // This runs in the composition scope rather than the effect's own scope, so a step
            // change that restarts the effect does not cut the hint off mid-animation.
            coroutineScope.launch {
                // The flag is set before animating, so an effect restarted during the animation
                // cannot queue a second hint.
                isHaveScrollShowed.value = true
                // Each call suspends until it finishes, so the content scrolls down 100 pixels and
                // then back to the top.
                scrollState.animateScrollTo(100)
                scrollState.animateScrollTo(0)
            }
        }
    }
}
