/*
 * Shows a four-step guide for the vibration operating mode over a dimmed, full-screen backdrop
 * that swallows presses. BasSensorSettingsManualVibrationView keeps a step counter and picks one
 * of four private step composables to draw inside a scrolling card. Its two buttons either move
 * the counter by one or, at the ends of the range, pass control back to the caller through
 * onCancelEvent or onConfirmEvent. After each step change, a LaunchedEffect may start
 * scrollHintAnimation when the page content overflows. The two previews render the same view at
 * two screen heights.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualVibration

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.Wallpapers
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.red1

import kotlinx.coroutines.launch

/**
 * Entry point of the guide; both callbacks default to no-ops and the view never hides itself, so
 * the caller decides what closing means. With reverse = true the guide opens on the last step
 * instead of the first; nothing else changes.
 */
@Composable
fun BasSensorSettingsManualVibrationView(
    onCancelEvent : () -> Unit = {},
    onConfirmEvent : () -> Unit = {},
    reverse : Boolean = false
){
    // Held in state but never reassigned, so the step count stays at 4; the counter text, the
    // last-step check in confirmClick and the reverse starting step all read it.
    val maxSteps = remember {mutableIntStateOf(4)}
    // Valid range is 1..maxSteps. The buttons only move by one and stop at the ends, so starting
    // at 1 or 4 keeps the value inside what the when below handles. remember has no key here, so a
    // later change to reverse does not reset the step.
    val step = remember {mutableIntStateOf(if (reverse) maxSteps.intValue else 1)}
    // Shared by the scrolling content column and the hint effect, so the effect measures whatever
    // page is currently shown.
    val scrollState = rememberScrollState()
    // Gate for the scroll hint: the effect below only launches it while this is false.
    val isHaveScrollShowed = remember { mutableStateOf(false) }
    // Scope tied to this composable's place in the composition, used so the hint animation does
    // not run in the LaunchedEffect coroutine, which Compose cancels whenever step changes.
    val coroutineScope = rememberCoroutineScope()

    // Full-screen backdrop: the primary color at 70% alpha dims what lies below, and the card is
    // centered both ways.
    Column(
        modifier = Modifier
            .background(color = colorResource(R.color.primary).copy(alpha = 0.7F))
            .fillMaxSize()
            .pointerInput(Unit) {
                // Keyed on Unit, so the detector is set up once and not restarted on
                // recomposition.
                detectTapGestures(
                    onPress = {
                        // Prevents touches from being passed down to parent layers
                        // Don't remove onPress block, it's intended to "consume" all pressed interactive signal
                    }
                )

            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The card is up to 350dp wide with a preferred height of 750dp, which layout coerces into
        // the parent's constraints, so on shorter screens it shrinks and the inner column scrolls
        // instead. clip comes before background so the fill follows the rounded corners.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .widthIn(max = 350.dp)
                .height(750.dp)
                .fillMaxWidth()
                .background(color = colorResource(R.color.primary))
                .padding(horizontal = 20.dp, vertical = 25.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header
            Box(modifier = Modifier.fillMaxWidth(),contentAlignment = Alignment.TopStart){
                // Title stays centered in the full-width box whatever the counter's width.
                Text(
                    modifier = Modifier
                        .align(Alignment.Center),
                    text = "Режим работы",
                    color = colorResource(R.color.gray),
                    fontSize = 15.sp
                )
                // Progress counter pinned to the right edge and raised 10dp; it counts the intro
                // page too, so on step 2 it reads "2 / 4" while the badge in the content reads
                // "1".
                Text(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .offset(y = -10.dp),
                    text = "${step.intValue} / ${maxSteps.intValue}",
                    color = colorResource(R.color.gray),
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Scrolling area for the step content and the buttons, capped at 300dp wide; the
            // buttons scroll with the content rather than staying pinned.
            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No else branch: a step outside 1..4 would draw no content, but the button logic
                // never produces one.
                when(step.intValue){
                    1 -> {
                        BasSensorSettingsManualVibrationStep1View()
                    }
                    2 -> {
                        BasSensorSettingsManualVibrationStep2View()
                    }
                    3 -> {
                        BasSensorSettingsManualVibrationStep3View()
                    }
                    4 -> {
                        BasSensorSettingsManualVibrationStep4View()
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))
                Spacer(modifier = Modifier.weight(1f))
                // Navigation
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top

                ) {
                    // Weighted spacers on both sides of the buttons split the leftover width
                    // equally, which centers the pair.
                    Spacer(modifier = Modifier.weight(1f))
                    // Remembered per onCancelEvent so a new callback from the caller is picked up;
                    // step is read through the state object at click time, so the lambda never
                    // sees a stale value. On step 1 it calls onCancelEvent, otherwise it steps
                    // back, e.g. 3 becomes 2.
                    val cancelClick = remember(onCancelEvent) {
                        {
                            if (step.intValue == 1) onCancelEvent() else step.intValue = step.intValue - 1
                        }
                    }
                    // The transparent container makes this a text-style button beside the filled
                    // confirm button; both are capped at 150dp.
                    Button(
                        onClick = cancelClick,
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp),
                    ) {
                        // Label and color use the same step-1 test as cancelClick, so the text
                        // matches what a click does: red "Отмена" calls onCancelEvent, blue
                        // "Назад" goes back a step.
                        Text(
                            text = if(step.intValue == 1) "Отмена" else "Назад",
                            color = if(step.intValue == 1) red1 else colorResource(R.color.blue),
                            fontSize = 15.sp
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    // Mirror of cancelClick at the other end: below maxSteps it advances, e.g. 1
                    // becomes 2, and on step 4 it calls onConfirmEvent instead. With reverse =
                    // true the first click already confirms.
                    val confirmClick = remember(onConfirmEvent) {
                        {
                            if (step.intValue == maxSteps.intValue) onConfirmEvent() else step.intValue = step.intValue + 1
                        }
                    }
                    Button(
                        onClick = confirmClick,
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.blue)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp),
                    ) {
                        // Shows "Включить" exactly when a click would call onConfirmEvent,
                        // otherwise "Далее".
                        Text(
                            text = if(step.intValue == maxSteps.intValue) "Включить" else "Далее",
                            color = colorResource(R.color.text1),
                            fontSize = 15.sp
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                }
            }

        }
    }
    // Keyed on the step value, so it runs on first composition and again after every page change,
    // each time checking the scroll extent of the newly shown page.
    LaunchedEffect(key1 = step.intValue) {
        // scrollState.maxValue is in pixels and is 0 when the content fits, so the hint is
        // considered only when the page overflows by more than 100px and the flag is still false.
        if(!isHaveScrollShowed.value && scrollState.maxValue > 100) {
            // Launched in coroutineScope rather than the effect's own scope, so moving to another
            // step does not cancel a hint that is already running; the helper receives both the
            // flag and the scroll state.
            coroutineScope.launch { scrollHintAnimation(isHaveScrollShowed,scrollState)}
        }
    }
}
/**
 * Intro page with no step badge: an icon, the title and one sentence naming the machinery this
 * mode suits, with its middle phrase highlighted.
 */
@Composable
private fun BasSensorSettingsManualVibrationStep1View(){
    Image(
        painter = painterResource(id = R.drawable.bas_manual_icon_vibration),
        contentDescription = "Vibration",
        modifier = Modifier.size(40.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Вибрация",
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(5.dp))
    // Each withStyle block appends one span. An empty SpanStyle keeps the Text's own color and
    // light weight, while the blue bold span overrides both for its own text only.
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = buildAnnotatedString {
            withStyle(style = SpanStyle()){
                append("Данный режим предназначен для контроля работы ")
            }
            withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)){
                append("бензиновых генераторов, портативной мототехники ")
            }
            withStyle(style = SpanStyle()){
                append("и других механизмов с электродвигателями и ДВС.")
            }
        },
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
}
/**
 * First instruction page, badge "1": mount the sensor on a dry, flat surface away from heating
 * units, with the sentence about firm fastening highlighted, then an illustration.
 */
@Composable
private fun BasSensorSettingsManualVibrationStep2View(){
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Вибрация",
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    // Numbered badge: clip then background gives a rounded blue chip, and padding after background
    // keeps the chip around the digit.
    Text(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(color = colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        text = "1",
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = buildAnnotatedString {
            withStyle(style = SpanStyle()){
                append("Установить датчик на сухую, ровную поверхность, вдали от нагревающихся агрегатов техники. ")
            }
            withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)){
                append("Убедиться, что корпус датчика надежно закреплен")
            }
        },
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )
    Spacer(modifier = Modifier.height(15.dp))
    // Light rounded panel holding the illustration; the image has top padding only, so it sits
    // flush on the panel's bottom edge, and Crop fills its width.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(color = colorResource(R.color.primary_light)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top

    ) {
        Image(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 0.dp, top = 20.dp),
            painter = painterResource(id = R.drawable.bas_manual_vibration_slide_1_1),
            contentDescription = "Angle",
            contentScale = ContentScale.Crop,

        )
    }
}
/**
 * Second instruction page, badge "2": run the engine for two minutes, then press calibration on
 * the current-data screen; the panel shows a picture of that button above the illustration.
 */
@Composable
private fun BasSensorSettingsManualVibrationStep3View(){
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Вибрация",
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(color = colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        text = "2",
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = buildAnnotatedString {
            withStyle(style = SpanStyle()){
                append("Запустить двигатель и оставить в рабочем состоянии ")
            }
            withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)){
                append("на 2 минуты")
            }
        },
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )
    Spacer(modifier = Modifier.height(15.dp))
    // Clipped panel whose children mostly fill its width; the calibration picture overrides the
    // Start alignment to sit centered.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(color = colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(10.dp))
        // Caption built from six alternating spans, so the time, the button name and the screen
        // name stand out in blue bold.
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = buildAnnotatedString {
                withStyle(style = SpanStyle()){
                    append("Спустя ")
                }
                withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)){
                    append("2 минуты ")
                }
                withStyle(style = SpanStyle()){
                    append("работы нажать кнопку ")
                }
                withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)){
                    append("«калибровка» ")
                }
                withStyle(style = SpanStyle()){
                    append("на экране ")
                }
                withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)){
                    append("«Текущие данные»")
                }
            },
            color = colorResource(R.color.text1),
            fontSize = 14.sp,
            fontWeight = FontWeight.Light,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        Spacer(modifier = Modifier.height(5.dp))
        // Capped at 260dp so the button picture stays narrower than the panel on wide cards.
        Image(
            modifier = Modifier
                .widthIn(max = 260.dp)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally),
            painter = painterResource(id = R.drawable.bas_manual_calibrate_value),
            contentDescription = "Calibrate",
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.height(20.dp))
        Image(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 20.dp, top = 0.dp),
            painter = painterResource(id = R.drawable.bas_manual_vibration_slide_2_1),
            contentDescription = "Angle",
            contentScale = ContentScale.Crop,
        )
    }
}
/**
 * Third instruction page, badge "3": five minutes after starting the engine, check that
 * engine-hour counting has begun; the panel shows a picture of the counter above the illustration.
 */
@Composable
private fun BasSensorSettingsManualVibrationStep4View(){
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Вибрация",
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(color = colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        text = "3",
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    // Two highlighted spans, the elapsed time and the check to make, joined by plain connecting
    // words.
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = buildAnnotatedString {
            withStyle(style = SpanStyle()){
                append("Спустя ")
            }
            withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)){
                append("5 минут ")
            }
            withStyle(style = SpanStyle()){
                append("с момента запуска двигателя ")
            }
            withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)){
                append("убедиться, что подсчет моточасов начался и работает исправно")
            }
        },
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )
    Spacer(modifier = Modifier.height(15.dp))
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(color = colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(10.dp))
        // Same pattern as the calibration picture on the previous page, but narrower at 160dp.
        Image(
            modifier = Modifier
                .widthIn(max = 160.dp)
                .fillMaxWidth()
                .align(Alignment.CenterHorizontally),
            painter = painterResource(id = R.drawable.manual_engine_hours_value),
            contentDescription = "Calibrate",
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.height(20.dp))
        Image(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 20.dp, top = 0.dp),
            painter = painterResource(id = R.drawable.bas_manual_vibration_slide_3_1),
            contentDescription = "Angle",
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Preview on a 740dp-tall screen, shorter than the card's preferred 750dp. It uses default
 * arguments, so the guide starts on step 1 and the callbacks do nothing.
 */
@Preview(
    name = "BasSensorSettingsEngineHoursManualView",
    showBackground = true,
    wallpaper = Wallpapers.GREEN_DOMINATED_EXAMPLE,
    device = "spec:width=360dp,height=740dp,dpi=480",
)
@Composable
fun BasSensorSettingsManualVibrationViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualVibrationView()
    }
}

/**
 * Smaller preview at 640dp tall, where the card has to shrink further and the content area
 * overflows sooner, which is when the scroll hint can trigger.
 */
@Preview(
    name = "BasSensorSettingsEngineHoursManualViewSmall",
    showBackground = true,
    wallpaper = Wallpapers.GREEN_DOMINATED_EXAMPLE,
    device = "spec:width=360dp,height=640dp,dpi=420",
)
@Composable
fun BasSensorSettingsManualVibrationViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualVibrationView()
    }
}
