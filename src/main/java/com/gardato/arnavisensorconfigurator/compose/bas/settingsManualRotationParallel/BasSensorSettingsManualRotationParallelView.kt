/*
 * Walks the user through a four-step guide for the sensor mode with rotation parallel to the tank
 * axis, shown either as a dimmed overlay card or as a full-screen dialog. Each entry point keeps a
 * remembered step index and picks one of four private step views with a when. Back and next
 * buttons move that index and call the cancel or confirm callback at either end. The third and
 * fourth step views run their own timed animation, which cycles slides and then lights indicator
 * images in turn; their state is local, so it restarts each time that step is shown. dotsIndicator
 * draws the dialog's progress dots.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationParallel

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableIntState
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import com.gardato.arnavisensorconfigurator.ui.theme.text1
import com.gardato.arnavisensorconfigurator.ui.theme.white
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.delay
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Overlay variant: a card over a translucent backdrop. Callbacks default to no-ops, and reverse
 * only decides whether the guide opens on the last step instead of the first. It is read once,
 * when the step state is first remembered, so changing it later does not move the step.
 */
@Composable
fun BasSensorSettingsManualRotationParallelView(
    onCancelEvent: () -> Unit = {},
    onConfirmEvent: () -> Unit = {},
    reverse: Boolean = false
) {
    // Held as state but never changed here, so the guide always has four steps; the counter label,
    // the next handler and the next label all compare against it.
    val maxSteps = remember { mutableIntStateOf(4) }
    // Starts at 4 when reverse is true and at 1 otherwise; the back and next handlers below keep
    // it within 1..maxSteps.
    val step = remember { mutableIntStateOf(if (reverse) maxSteps.intValue else 1) }
    // Shared by the scrollable step area and the scroll hint effect at the end, which reads its
    // maxValue and animates it.
    val scrollState = rememberScrollState()
    // Remembered flag that stops the scroll hint from playing more than once while this view stays
    // in composition.
    val isHaveScrollShowed = remember { mutableStateOf(false) }
    // Scope tied to this composable's lifetime, not to the LaunchedEffect key, so a hint launched
    // in it keeps running even if the step changes mid-animation.
    val coroutineScope = rememberCoroutineScope()

    // Full-screen backdrop: the primary color at 70 percent alpha dims whatever lies behind, and
    // the card is centred in it.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .background(colorResource(R.color.primary).copy(0.7f))
            .fillMaxSize()
            .pointerInput(Unit) {
                // An empty onPress handler means presses on the backdrop are detected here and do
                // nothing, so tapping outside the card has no effect.
                detectTapGestures(
                    onPress = {}
                )
            },
    ) {
        // The card is at most 350dp wide and 750dp tall, clipped to 16dp corners. height(750.dp)
        // is a preferred size, so a shorter window clamps it and the step area inside has to
        // scroll.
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
            // Header row: the title is centred, and the step counter is pinned to the right edge
            // and shifted 10dp up.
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

                // Counter such as "2 / 4"; it reads the step state, so it updates on every move.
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

            // Step area, narrower than the card at 300dp max and scrolled through scrollState. The
            // header above stays fixed while long step content scrolls.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxSize()
                    .verticalScroll(scrollState),
            ) {
                // A value outside 1..4 would render no step content, only the buttons. The
                // handlers below never produce such a value, because step starts at 1 or 4, only
                // decreases above 1 and only increases below 4.
                when(step.intValue) {
                    1 -> BasSensorSettingsManualRotationParallelStep1View()
                    2 -> BasSensorSettingsManualRotationParallelStep2View()
                    3 -> BasSensorSettingsManualRotationParallelStep3View()
                    4 -> BasSensorSettingsManualRotationParallelStep4View()
                }

                // Fixed minimum gap between the step content and the button row.
                Spacer(modifier = Modifier.height(20.dp))
                Spacer(modifier = Modifier.weight(1f))

                // Weighted spacers on both sides centre the two buttons, each capped at 150dp with
                // 10dp between them.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Spacer(modifier = Modifier.weight(1f))

                    // Goes back one step, or cancels on the first step
                    val onCancelClickEvent: () -> Unit = remember(onCancelEvent) {
                        {
                            // Trace: on step 3 a tap sets step to 2; on step 1 the step stays put
                            // and the caller's onCancelEvent runs instead.
                            if (step.intValue > 1) {
                                step.intValue--
                            } else {
                                onCancelEvent()
                            }
                        }
                    }

                    // The handler above is remembered per onCancelEvent, so a new callback from
                    // the caller yields a new lambda. Step is read at tap time through its state,
                    // so the cached lambda never acts on a stale step.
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
                        // The label uses the same test as the handler: "Назад" (back) above step
                        // 1, "Отмена" (cancel) on step 1.
                        Text(
                            text = if (step.intValue > 1) "Назад" else "Отмена",
                        )
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    // Goes forward one step, or confirms on the last step
                    val onConfirmClickEvent: () -> Unit = remember(onConfirmEvent) {
                        {
                            // With maxSteps at 4, step 3 moves to 4. A tap on step 4 calls
                            // onConfirmEvent without changing the step, so a second tap calls it
                            // again.
                            if (step.intValue < maxSteps.intValue) {
                                step.intValue++
                            } else {
                                onConfirmEvent()
                            }
                        }
                    }

                    // Uses the same remember pattern as the back button, keyed on onConfirmEvent
                    // and reading step and maxSteps only when tapped. Its container is the theme
                    // blue, while the back button's is transparent.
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
                        // "Далее" (next) while steps remain and "Готово" (done) on the last one,
                        // matching the handler's test.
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
        // Keyed on the step, so the check reruns after each move. The hint plays only if it has
        // not run yet and the content overflows the viewport by more than 100 pixels, since
        // ScrollState values are in pixels. Example: a maxValue of 80 skips it, while a maxValue
        // of 300 plays it.
        if (!isHaveScrollShowed.value && scrollState.maxValue > 100) {
            coroutineScope.launch {
                // The flag is set before animating, so a step change while the hint runs cannot
                // start a second one.
                isHaveScrollShowed.value = true
                // Scrolls 100 pixels down and then back to the top, hinting that more content lies
                // below; the two suspend calls run one after the other.
                scrollState.animateScrollTo(100)
                scrollState.animateScrollTo(0)
            }
        }
    }
}

/**
 * Dialog variant: full-screen and always starting at step 1. Calls that pass onSendProperty and
 * variable resolve to this overload, since only it declares them. Step count and step views match
 * the overlay variant, but navigation sits in a bottom bar and progress is shown as dots.
 */
@Composable
fun BasSensorSettingsManualRotationParallelView(
    onConfirmEvent: () -> Unit,
    onCancelEvent: () -> Unit,
    onSendProperty: (String, MutableState<Boolean>) -> Unit, variable: MutableState<Boolean>
) {
    // Same fixed four-step bound as the overlay variant; it is passed as state to dotsIndicator
    // together with step.
    val maxStep = remember { mutableIntStateOf(4) }
    val step = remember { mutableIntStateOf(1) }

    // Back press and outside taps are both disabled, so only the two bottom-bar buttons leave or
    // advance the guide. usePlatformDefaultWidth = false lets the Scaffold span the whole window
    // width.
    Dialog(
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = false,
            dismissOnBackPress = false,
        ),
        onDismissRequest = onCancelEvent
    ) {
        // The centred floating action button slot holds the step counter and dots rather than a
        // button. The Scaffold's content padding is applied to the step column below, so content
        // does not slide under the bars.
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
                        // Back button, red on white with 5dp elevation. Trace: on step 1 a tap
                        // calls onCancelEvent and step stays 1; on step 3 it becomes 2.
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
                            // Label and colour both switch on step 1: a red "Отмена" there and a
                            // blue "Назад" on later steps.
                            Text(
                                text = if (step.intValue == 1) "Отмена" else "Назад",
                                color = if (step.intValue == 1) red1 else colorResource(id = R.color.blue),
                                fontSize = 15.sp
                            )
                        }

                        // Forward button: with maxStep at 4, steps 1 to 3 advance by one, and step
                        // 4 calls onConfirmEvent while leaving step at 4.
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
                            // "Включить" (enable) on the last step and "Далее" on the others.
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
                    // Counter in the form "1 из 4" (1 of 4), stacked 17dp above the dots.
                    Text(
                        text = "${step.intValue} из ${maxStep.intValue}",
                        fontSize = 16.sp,
                        color = text1,
                        fontWeight = FontWeight.Medium
                    )
                    // Passes the state objects rather than their values, so the dots read the
                    // current step themselves and follow every change.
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
                // Same mapping as the overlay variant. The step views emit straight into this
                // centred column, which sits 68dp below the Scaffold's top padding.
                when (step.intValue) {
                    1 -> BasSensorSettingsManualRotationParallelStep1View()
                    2 -> BasSensorSettingsManualRotationParallelStep2View()
                    3 -> BasSensorSettingsManualRotationParallelStep3View()
                    4 -> BasSensorSettingsManualRotationParallelStep4View()
                }
            }
        }
    }
}

/**
 * First step, an introduction: an icon, the title, a description of the mode and an orientation
 * warning. Its children go straight into the caller's Column, so their alignment and spacing come
 * from that parent.
 */
@Composable
private fun BasSensorSettingsManualRotationParallelStep1View() {
    Image(
        painter = painterResource(id = R.drawable.bas_manual_icon_rotation_left),
        contentDescription = "Angle",
        modifier = Modifier.size(40.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    // The \n splits the title over two lines; every step view repeats it with the same 20sp bold
    // blue style.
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
    // Warns that the housing orientation must be kept; the second step repeats this as its bold
    // phrase.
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

// Draws the second step of the manual rotation parallel-axis settings:
// the instruction texts, the numbered badge and the slide image.
@Composable
private fun BasSensorSettingsManualRotationParallelStep2View() {
    // fillMaxWidth gives TextAlign.Center the full column width, so both title lines are centred.
    Text(
        "Вращение\nпараллельно оси",
        textAlign = TextAlign.Center,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 23.sp,
        color = colorResource(id = R.color.blue),
        modifier = Modifier.fillMaxWidth()
    )

    Spacer(Modifier.height(10.dp))

    // Step badge, a blue rounded chip that reads "1" in this second view, "2" in the third and "3"
    // in the fourth. Modifier order matters here: clip before background rounds the fill, and
    // padding after background grows the chip around the text.
    Text(
        "1",
        textAlign = TextAlign.Center,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        color = colorResource(id = R.color.text1),
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(id = R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp)
    )

    Spacer(Modifier.height(10.dp))

    // Three spans, with only the middle one bold and blue. The plain SpanStyle() spans keep the
    // Text's light 17sp text1 style.
    Text(
        buildAnnotatedString {
            withStyle(
                style = SpanStyle()
            ) {
                append("Установить датчик на цистерну ")
            }
            withStyle(
                style = SpanStyle(
                    fontWeight = FontWeight.Bold,
                    color = colorResource(R.color.blue)
                )
            ) {
                append("строго соблюдая ориентацию корпуса датчика ")
            }
            withStyle(
                style = SpanStyle()
            ) {
                append("(как на изображении)")
            }
        },
        textAlign = TextAlign.Center,
        fontWeight = FontWeight.Light,
        fontSize = 17.sp,
        lineHeight = 21.sp,
        color = colorResource(id = R.color.text1),
        modifier = Modifier.fillMaxWidth()
    )

    Spacer(Modifier.height(15.dp))

    // Rounded light panel that frames the installation image. ContentScale.Crop with fillMaxWidth
    // fills the width while keeping the aspect ratio and trims whatever overflows.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(id = R.color.primary_light))
    ) {
        Image(
            painter = painterResource(id = R.drawable.bas_manual_rotation_parallel_slide_1_1),
            contentDescription = "Angle",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
        )
    }
}

/**
 * Third step, a counter-clockwise rotation check. A local animation shows six slides, then moves
 * through sub-steps 1 to 5 that light the indicators in turn.
 */
@Composable
private fun BasSensorSettingsManualRotationParallelStep3View(){
    // Six frames. The array size bounds the slide loop in the effect below, so each added frame
    // lengthens the slide phase by one second.
    val slides = intArrayOf(
        R.drawable.bas_manual_rotation_parallel_slide_2_1,
        R.drawable.bas_manual_rotation_parallel_slide_2_2,
        R.drawable.bas_manual_rotation_parallel_slide_2_3,
        R.drawable.bas_manual_rotation_parallel_slide_2_4,
        R.drawable.bas_manual_rotation_parallel_slide_2_5,
        R.drawable.bas_manual_rotation_parallel_slide_2_6
    )

    // Index into slides. Only the effect changes it, and it never goes past slides.size - 1.
    var slide by remember { mutableIntStateOf(0) }

    // Local sub-step, separate from the guide's step. Value 1 hides the indicator block, values 2
    // to 4 each highlight one part of the check, and 5 shows all indicators active.
    var step by remember { mutableIntStateOf(1) }

    Text(
        text = "Вращение\nпараллельно оси",
        modifier = Modifier
            .fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp,
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Badge reading "2", with the same chip modifiers as in the previous view.
    Text(
        modifier = Modifier
            .clip(
                RoundedCornerShape(5.dp)
            )
            .background(colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        text = "2",
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Instruction whose direction, counter-clockwise, is set in bold blue.
    Text(
        modifier = Modifier
            .fillMaxWidth(),
        text = buildAnnotatedString {
            withStyle(style = SpanStyle()) {
                append("Сделать несколько оборотов цистерны ")
            }
            withStyle(
                style = SpanStyle(
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
            ) {
                append("против часовой стрелки")
            }
        },
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp,
    )

    Spacer(modifier = Modifier.height(15.dp))

    // Light rounded panel that holds the indicator block above the slide image.
    Column(
        modifier = Modifier
            .clip(
                RoundedCornerShape(15.dp)
            )
            .background(colorResource(R.color.primary_light))
    ) {
        Spacer(modifier = Modifier.height(10.dp))

        // Alpha 0 on sub-step 1 hides the block but keeps it laid out, so the slide below does not
        // jump when the texts and images appear. Its height is capped at 170dp.
        Column(
            modifier = Modifier
                .heightIn(
                    max = 170.dp,
                )
                .fillMaxHeight()
                .alpha(
                    if (step == 1) {
                        0f
                    } else {
                        1f
                    }
                )
        ){
            // Sub-steps 2, 3 and 4 show the same sentence with a different part in bold blue:
            // first the direction, then the revolution count, then the engine hours. Sub-step 5
            // shows it plain, and sub-step 1 shows no text.
            if (step == 2){
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                    text = buildAnnotatedString {
                        withStyle(style = SpanStyle()) {
                            append("Убедиться, что определилось ")
                        }
                        withStyle(
                            style = SpanStyle(
                                color = colorResource(R.color.blue),
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            append("направление вращения")
                        }
                        withStyle(style = SpanStyle()) {
                            append(", начался подсчет оборотов и моточасов")
                        }
                    },
                    color = colorResource(R.color.text1),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }else if(step == 3){
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                    text = buildAnnotatedString {
                        withStyle(style = SpanStyle()) {
                            append("Убедиться, что определилось направление вращения, ")
                        }
                        withStyle(
                            style = SpanStyle(
                                color = colorResource(R.color.blue),
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            append("начался подсчет оборотов ")
                        }
                        withStyle(style = SpanStyle()) {
                            append("и моточасов")
                        }
                    },
                    color = colorResource(R.color.text1),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            } else if(step == 4){
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                    text = buildAnnotatedString {
                        withStyle(style = SpanStyle()) {
                            append("Убедиться, что определилось направление вращения, начался подсчет оборотов и ")
                        }

                        withStyle(
                            style = SpanStyle(
                                color = colorResource(R.color.blue),
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            append("моточасов")
                        }
                    },
                    color = colorResource(R.color.text1),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }else if(step == 5){
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                    text = "Убедиться, что определилось направление вращения, начался подсчет оборотов и моточасов",
                    color = colorResource(R.color.text1),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }

            Spacer(modifier = Modifier.height(5.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {

                // Active rotation image on sub-steps 2 and 5, inactive otherwise. Together with
                // the RPM and engine choices below, this lights one indicator on each of sub-steps
                // 2 to 4 and all three on 5. Example: sub-step 3 lights only the RPM image.
                val rotationDrawableLeft = when(step){
                    2 -> R.drawable.manual_rotation_left_value
                    5 -> R.drawable.manual_rotation_left_value
                    else -> R.drawable.manual_no_active_rotation_left_value
                }

                Image(
                    modifier = Modifier
                        .widthIn(
                            max = 140.dp
                        )
                        .fillMaxWidth(),
                    painter = painterResource(rotationDrawableLeft),
                    contentDescription = "Rotation",
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.height(5.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {

                // Active only on sub-steps 3 and 5.
                val rpmDrawable = when(step){
                    3 -> R.drawable.manual_rpm_value
                    5 -> R.drawable.manual_rpm_value
                    else -> R.drawable.manual_no_active_rpm_value
                }

                Image(
                    modifier = Modifier
                        .widthIn(
                            max = 140.dp
                        )
                        .fillMaxWidth(),
                    painter = painterResource(rpmDrawable),
                    contentDescription = "RPM",
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(5.dp))
                // Active only on sub-steps 4 and 5.
                val engineDrawable = when(step){
                    4 -> R.drawable.manual_engine_hours_value
                    5 -> R.drawable.manual_engine_hours_value
                    else -> R.drawable.manual_no_active_engine_hours_value
                }
                Image(
                    modifier = Modifier
                        .widthIn(
                            max = 140.dp
                        )
                        .fillMaxWidth(),
                    painter = painterResource(engineDrawable),
                    contentDescription = "Engine",
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
        }

        // The current frame. slide only ever holds 0..slides.size - 1, so indexing stays in
        // bounds.
        Image(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            painter = painterResource(slides[slide]),
            contentDescription = "",
            contentScale = ContentScale.Crop
        )
    }

    // Plays through the slides once, then highlights the detected values one after another
    LaunchedEffect(Unit){
        // Runs once each time this view enters composition. Leaving step 3 cancels it and drops
        // slide and step, so coming back replays from frame 0. With six frames, the view first
        // holds frame 0 for one second.
        delay(1000L)

        // With six frames the bound is 5: slide goes from 0 to 5, and each new frame holds for one
        // second. The loop then exits at about 6 s with slide at 5.
        while (slide < slides.size - 1){
            slide += 1
            delay(1000L)
        }

        // Back to the first frame as the indicator phase starts, together with sub-step 2.
        slide = 0

        step = 2

        delay(1000L)

        // Sub-steps 3, 4 and 5 follow one second apart, at about 7, 8 and 9 s. Sub-step 5 is final
        // and leaves all indicators lit until the view leaves composition.
        step = 3

        delay(1000L)

        step = 4

        delay(1000L)

        step = 5
    }
}

// Fourth step screen: the title, the animated slide sequence, and the
// rotation, RPM and engine-hours indicators that switch on as the step advances.
@Composable
private fun BasSensorSettingsManualRotationParallelStep4View(){
    // Frame index into slideList; only the effect at the end advances it, and it stays within
    // 0..5.
    val slide = remember { mutableIntStateOf(0) }
    // Six clockwise frames. The list size sets the slide loop bound.
    val slideList = listOf(
        R.drawable.bas_manual_rotation_parallel_slide_3_1,
        R.drawable.bas_manual_rotation_parallel_slide_3_2,
        R.drawable.bas_manual_rotation_parallel_slide_3_3,
        R.drawable.bas_manual_rotation_parallel_slide_3_4,
        R.drawable.bas_manual_rotation_parallel_slide_3_5,
        R.drawable.bas_manual_rotation_parallel_slide_3_6,
    )
    // Local sub-step from 1 to 5, with the same meaning as in the third view.
    val step = remember { mutableIntStateOf(1) }

    Text(
        text = "Вращение\nпараллельно оси",
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 23.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )

    Spacer(modifier = Modifier.height(10.dp))
    // Badge reading "3".
    Text(
        text = "3",
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))

    // Here the direction phrase is clockwise, in bold blue.
    Text(
        text = buildAnnotatedString {
            withStyle(
                style = SpanStyle()
            ) {
                append("Сделать несколько оборотов цистерны ")
            }
            withStyle(
                style = SpanStyle(
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                ) {
                append("по часовой стрелке")
            }
        },
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        lineHeight = 21.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
        )

    Spacer(modifier = Modifier.height(15.dp))
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light))
    ) {
        Spacer(modifier = Modifier.height(10.dp))
        // Hidden with alpha 0 only while step is 1, so its space is reserved from the start and
        // the slide below keeps its position.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .heightIn(max = 170.dp)
                .fillMaxHeight()
                .alpha(if (step.intValue ==1) 0f else 1f)
        ) {
            // No else branch: sub-step 1 shows no text, and sub-steps 2 to 5 repeat the third
            // view's sentences word for word.
            when(step.intValue) {
                2 -> {
                    Text(
                        text = buildAnnotatedString {
                            withStyle(
                                style = SpanStyle()
                            ) {
                                append("Убедиться, что определилось ")
                            }

                            withStyle(
                                style = SpanStyle(
                                    color = colorResource(R.color.blue),
                                    fontWeight = FontWeight.Bold
                                )
                            ) {
                                append("направление вращения")
                            }

                            withStyle(
                                style = SpanStyle()
                            ) {
                                append(", начался подсчет оборотов и моточасов")
                            }
                        },
                        color = colorResource(R.color.text1),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp)
                    )
                }

                3 -> {
                    Text(
                        text = buildAnnotatedString {
                            withStyle(
                                style = SpanStyle()
                            ) {
                                append("Убедиться, что определилось направление вращения, ")
                            }

                            withStyle(
                                style = SpanStyle(
                                    color = colorResource(R.color.blue),
                                    fontWeight = FontWeight.Bold
                                )
                            ) {
                                append("начался подсчет оборотов ")
                            }

                            withStyle(
                                style = SpanStyle()
                            ) {
                                append("и моточасов")
                            }
                        },
                        color = colorResource(R.color.text1),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp)
                    )
                }

                4 -> {
                    Text(
                        text = buildAnnotatedString {
                            withStyle(
                                style = SpanStyle()
                            ) {
                                append("Убедиться, что определилось направление вращения, начался подсчет оборотов и ")
                            }

                            withStyle(
                                style = SpanStyle(
                                    color = colorResource(R.color.blue),
                                    fontWeight = FontWeight.Bold
                                )
                            ) {
                                append("моточасов")
                            }

                        },
                        color = colorResource(R.color.text1),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp)
                    )
                }

                5 -> {
                    Text(
                        text = "Убедиться, что определилось направление вращения, начался подсчет оборотов и моточасов",
                        color = colorResource(R.color.text1),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(5.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Clockwise rotation indicator, active on sub-steps 2 and 5. The RPM and
                // engine-hours images below are active on 3 and 5 and on 4 and 5 respectively.
                Image(
                    painter = painterResource(if (step.intValue == 2 || step.intValue == 5) R.drawable.manual_rotation_right_value else R.drawable.manual_no_active_rotation_right_value),
                    contentDescription = "Rotation",
                    modifier = Modifier
                        .widthIn(max = 140.dp)
                        .fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.height(5.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp)
            ) {
                Image(
                    painter = painterResource(if (step.intValue == 3 || step.intValue == 5) R.drawable.manual_rpm_value else R.drawable.manual_no_active_rpm_value),
                    contentDescription = "RPM",
                    modifier = Modifier
                        .widthIn(max = 140.dp)
                        .fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(5.dp))

                Image(
                    painter = painterResource(if (step.intValue == 4 || step.intValue == 5) R.drawable.manual_engine_hours_value else R.drawable.manual_no_active_engine_hours_value),
                    contentDescription = "Engine",
                    modifier = Modifier
                        .widthIn(max = 140.dp)
                        .fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
        }

        // slide.intValue stays within 0..slideList.size - 1, the only values the effect sets.
        Image(
            painter = painterResource(slideList[slide.intValue]),
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            contentScale = ContentScale.Crop
        )

    }



    // Same schedule as the third view, using MutableIntState. After 1 s, frames 1 to 5 appear one
    // second apart. Frame 0 returns with sub-step 2 at about 6 s, and sub-steps 3, 4 and 5 follow
    // at about 7, 8 and 9 s. Keyed on Unit, it restarts only when the view re-enters composition.
    LaunchedEffect(Unit) {
        delay(1000)
        while (slide.intValue < slideList.size -1){
            slide.intValue +=1
            delay(1000)
        }
        slide.intValue =0
        step.intValue = 2
        delay(1000)

        step.intValue = 3
        delay(1000)
        step.intValue = 4
        delay(1000)
        step.intValue = 5
    }
}

/**
 * Preview of the overlay variant with no-op callbacks; passing reverse by name selects that
 * overload.
 */
@Preview(showBackground = true)
@Composable
fun BasSensorSettingsManualRotationParallelViewPreview() = ArnaviSensorConfiguratorTheme {
    BasSensorSettingsManualRotationParallelView(
        onCancelEvent = {},
        onConfirmEvent = {},
        reverse = false
    )
}

/**
 * Only 350dp tall, well under the card's 750dp, so it shows the card clamped to the window and the
 * step area scrolling.
 */
@Preview(heightDp = 350)
@Composable
fun BasSensorSettingsManualRotationParallelViewSmallPreview() = ArnaviSensorConfiguratorTheme {
    BasSensorSettingsManualRotationParallelView(
        onCancelEvent = {},
        onConfirmEvent = {},
        reverse = false
    )
}

/**
 * One dot per step, the current step's dot in blue.
 */
@Composable
fun dotsIndicator(step: MutableIntState, maxStep: MutableIntState) {
    // Reading intValue from both states here means the indicator recomposes whenever the step or
    // the step count changes.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Example: step 2 of 4 gives four 8dp circles spaced 6dp apart, with the second one blue.
        // A maxStep of 0 is an empty range and draws no dots, and a step outside 1..maxStep leaves
        // every dot gray.
        for (i in 1..maxStep.intValue) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (i == step.intValue) colorResource(R.color.blue) else colorResource(R.color.gray))
            )
        }
    }
}
