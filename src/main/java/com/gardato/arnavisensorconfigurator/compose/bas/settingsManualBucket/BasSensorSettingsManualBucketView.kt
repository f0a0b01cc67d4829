/*
 * Shows a dimmed full-screen overlay with a centred card that walks the user through a four-step
 * guide for the bucket ("Ковш") mode. A 1-based step counter picks which private step view fills
 * the scrollable body. The same counter drives the "n / max" label and the two buttons: the left
 * one steps back or cancels, and the right one steps forward or confirms. A LaunchedEffect keyed
 * on the step scrolls the body down and back up once, as a hint, when the content is tall enough.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucket

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import kotlinx.coroutines.launch

/**
 * The caller is told about exits only through the two callbacks: onCancelEvent runs when the left
 * button is pressed on step 1, and onConfirmEvent when the right button is pressed on the last
 * step. Both default to no-ops, which the previews rely on. reverse only chooses the starting
 * step.
 */
@Composable
fun BasSensorSettingsManualBucketView(
    onCancelEvent: () -> Unit = {}, onConfirmEvent: () -> Unit = {}, reverse: Boolean = false
) {
    // Kept in state but never changed here. It is the upper bound for the counter and the
    // condition for confirming, so it must equal the number of branches in the when below; a
    // larger value would show an empty body on the extra steps.
    val maxSteps = remember { mutableIntStateOf(4) }
    // The initial value is computed once by remember, so flipping reverse after the first
    // composition does not move the counter. Example: reverse = true starts at 4, so the header
    // reads "4 / 4" and the right button reads "Включить".
    val step = remember { mutableIntStateOf(if (reverse) maxSteps.intValue else 1) }

    // Shared by the scrollable body and the hint effect. The position is not reset when the step
    // changes.
    val scrollState = rememberScrollState()
    // Keeps the scroll hint to at most one run while this composable stays in composition. It is
    // set true inside the launched coroutine, so every later step change skips the hint.
    val isHaveScrollShowed = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // Outer layer that fills the screen with the primary colour at 70% alpha and centres the card
    // in both directions.
    Column(
        Modifier
            .background(colorResource(R.color.primary).copy(alpha = 0.7f))
            .fillMaxSize()
            // Consumes presses so they don't reach the content behind the overlay
            .pointerInput(Unit) { detectTapGestures(onPress = { }) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // clip comes before background, so the rounded corners cut the card's fill. padding comes
        // after background, so the 20/25 dp inset lies inside the coloured area. widthIn(max =
        // 350) followed by fillMaxWidth makes the card as wide as the screen, up to 350 dp.
        Column(
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .widthIn(max = 350.dp)
                .height(800.dp)
                .fillMaxWidth()
                .background(colorResource(R.color.primary))
                .padding(horizontal = 20.dp, vertical = 25.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title is centred in the full width. The counter is pinned to the end and lifted
            // 10 dp, so the two never push each other.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    "Режим работы",
                    modifier = Modifier.align(Alignment.Center),
                    color = colorResource(R.color.gray),
                    fontSize = 15.sp
                )
                // Reads both state values, so it recomposes on every step change. Example: after
                // one press of "Далее" from the start it reads "2 / 4".
                Text(
                    "${step.intValue} / ${maxSteps.intValue}",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .offset(y = (-10).dp),
                    color = colorResource(R.color.gray),
                    fontSize = 12.sp
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Only this inner column scrolls, so the header and counter above stay fixed while
            // long step content moves.
            Column(
                Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxSize()
                    .verticalScroll(scrollState), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only values 1 to 4 render anything. The button handlers keep the step within
                // 1..maxSteps, so no other value is reached from here.
                when (step.intValue) {
                    1 -> { BasSensorSettingsManualBucketStep1View() }

                    2 -> { BasSensorSettingsManualBucketStep2View() }

                    3 -> { BasSensorSettingsManualBucketStep3View() }

                    4 -> { BasSensorSettingsManualBucketStep4View() }
                }

                // Fixed gap between the step content and the button row.
                Spacer(modifier = Modifier.height(20.dp))
                Spacer(modifier = Modifier.weight(1f))

                // Equal weighted spacers on both sides centre the two buttons, each capped at 150
                // dp.
                Row {
                    Spacer(modifier = Modifier.weight(1f))
                    // On step 1 the handler hands control to the caller instead of decrementing,
                    // so the step never drops below 1. Example: step 3 goes to 2, and pressing at
                    // step 1 calls onCancelEvent with the step unchanged.
                    Button(
                        onClick = {
                            if (step.intValue == 1) onCancelEvent()
                            else step.intValue -= 1
                        },
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(Color.Transparent),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp)
                    ) {
                        // Label and colour use the same test as the onClick handler, so the step-1
                        // button reads as a red "Отмена" and every later one as a blue "Назад".
                        val text = if (step.intValue == 1) "Отмена" else "Назад"
                        val textColor = if (step.intValue == 1) red1 else colorResource(R.color.blue)
                        Text(
                            text, color = textColor, fontSize = 15.sp
                        )
                    }

                    Spacer(modifier = Modifier.width(10.dp))

                    // On the last step the handler calls onConfirmEvent and leaves the step as it
                    // is; otherwise it increments. The step therefore never exceeds maxSteps.
                    // Example: 3 goes to 4, and a press at 4 confirms.
                    Button(
                        onClick = {
                            if (step.intValue == maxSteps.intValue) onConfirmEvent()
                            else step.intValue += 1
                        },
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(colorResource(R.color.blue)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp)
                    ) {
                        // The label follows the same condition as onClick, so "Включить" appears
                        // exactly when a press would confirm.
                        Text(
                            if (step.intValue == maxSteps.intValue) "Включить" else "Далее",
                            color = colorResource(R.color.text1),
                            fontSize = 15.sp
                        )
                    }

                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }

    // Restarts on the first composition and on every step change. maxValue is in pixels, so the
    // hint only runs when the body overflows by more than 100 px.
    LaunchedEffect(step.intValue) {
        if (!isHaveScrollShowed.value && scrollState.maxValue > 100) {
            // Hints once that the step content can be scrolled
            coroutineScope.launch {
                // The flag is set before the animation starts, so the hint never repeats even if
                // the scroll is interrupted. The coroutine belongs to the composition scope, not
                // to this effect, so a step change does not cancel a running hint.
                isHaveScrollShowed.value = true
                // animateScrollTo suspends until it finishes, so the two calls run in order: first
                // to the bottom, then back to the top.
                scrollState.animateScrollTo(scrollState.maxValue)
                scrollState.animateScrollTo(0)
            }
        }
    }
}

/**
 * First page of the guide, with no numbered badge: an icon, the mode title, and a sentence saying
 * the mode is used on excavators to monitor the bucket and count its working time.
 */
@Composable
private fun BasSensorSettingsManualBucketStep1View() {
    Image(
        painter = painterResource(R.drawable.bas_manual_icon_bucket),
        contentDescription = "Bucket",
        modifier = Modifier.size(40.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        "Ковш",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(5.dp))
    Text(
        "Режим применяется на экскаваторах для контроля работы и подсчета времени работы ковша.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
}

/**
 * Shown at counter step 2, but its badge reads "1": the numbered instructions begin after the
 * intro page, so each badge is one less than the header counter.
 */
@Composable
private fun BasSensorSettingsManualBucketStep2View() {
    Text(
        "Ковш",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    // Clip, background and padding in this order make a rounded blue pill with the number inset
    // from its edges.
    Text(
        "1",
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    // Tells the user to mount the sensor on the most mobile part of the mechanism.
    Text(
        "Установить датчик на самую подвижную часть механизма",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )
    Spacer(modifier = Modifier.height(15.dp))
    // The Row exists to give the illustration a rounded light background. Clipping before the
    // background rounds that fill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
    ) {
        // Crop scaling fills the width, and the top and end padding keep the picture off the panel
        // edges.
        Image(
            painter = painterResource(R.drawable.bas_manual_bucket_slide_1_1),
            contentDescription = "Angle",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp, end = 10.dp),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Badge "2" page: fold the mechanism and press the calibration button on the current-data screen.
 * A warning panel below asks the user to confirm the sensor then reads 0 degrees.
 */
@Composable
private fun BasSensorSettingsManualBucketStep3View() {
    Text(
        "Ковш",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        "2",
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    // The empty SpanStyle() segments take the colour and light weight given to the Text. The blue
    // bold segments override both, to pick out the quoted on-screen names.
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle()) {
                append("Сложить механизм и нажать кнопку ")
            }
            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                append("«калибровка» ")
            }
            withStyle(SpanStyle()) {
                append("на экране ")
            }
            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                append("«Текущие данные»")
            }
        },
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )
    Spacer(modifier = Modifier.height(10.dp))
    // widthIn(max = 280) with fillMaxWidth and 20 dp side padding keeps the screenshot narrower
    // than the text column.
    Image(
        painter = painterResource(R.drawable.bas_manual_calibrate_value),
        contentDescription = "Calibrate",
        modifier = Modifier
            .widthIn(max = 280.dp)
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        contentScale = ContentScale.Crop
    )
    Spacer(modifier = Modifier.height(15.dp))
    // Horizontal alignment is Start for the rows, so the warning icon is centred on its own
    // through align(CenterHorizontally).
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(10.dp))
        Image(
            painter = painterResource(R.drawable.manual_warning_icon),
            contentDescription = "Warning",
            modifier = Modifier
                .size(20.dp)
                .align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(5.dp))
        // The only highlighted part is the expected reading of 0 degrees, which is what this step
        // asks the user to check.
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle()) {
                    append("Убедитесь, что при сложенном ковше датчик показывает ")
                }
                withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                    append("0 градусов, ")
                }
                withStyle(SpanStyle()) {
                    append("независимо от положения поверхности установки")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = colorResource(R.color.text1),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Legend row: the blue line image is the key for the zero-angle reference shown in the
        // illustration below.
        Row(modifier = Modifier.padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.manual_blue_line), "Blue Line")
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                "Нулевой угол. Отправная точка для контроля наклона",
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }
        Spacer(modifier = Modifier.height(20.dp))
        Image(
            painter = painterResource(R.drawable.bas_manual_bucket_slide_2_1),
            contentDescription = "Angle",
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Badge "3" page, the last one: check that moving the mechanism beyond the "Дельта" value puts the
 * sensor into the "сработка" state. A yellow-line legend defines that threshold relative to the
 * last idle position.
 */
@Composable
private fun BasSensorSettingsManualBucketStep4View() {
    Text(
        "Ковш",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        "3",
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(20.dp))
    // Same span pattern as the calibration page: plain segments inherit the Text style, and the
    // two quoted names are blue and bold.
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle()) {
                append("Убедиться, что при движениях механизма в пределах заданного значения ")
            }
            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                append("«Дельта» ")
            }
            withStyle(SpanStyle()) {
                append("датчик переходит в состояние ")
            }
            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                append("«сработка»")
            }
        },
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )
    Spacer(modifier = Modifier.height(10.dp))
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(10.dp))
        // The Row centres the triggering-value image, because the enclosing column aligns its
        // children to Start.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = painterResource(R.drawable.manual_triggering_value),
                contentDescription = "Triggering",
                modifier = Modifier
                    .widthIn(max = 150.dp)
                    .fillMaxWidth(),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Yellow line image that serves as the key for the threshold angle drawn in the final
            // illustration.
            Image(painterResource(R.drawable.manual_yellow_line), "Yellow Line")
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle()) {
                        append("Пороговое значение угла относительно последнего положения бездеи\u0306ствия, при превышении которого датчик вновь переи\u0306дет в состояние ")
                    }
                    withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                        append("«сработка».")
                    }
                },
                modifier = Modifier.weight(3f),
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        Image(
            painter = painterResource(R.drawable.bas_manual_bucket_slide_3_1),
            contentDescription = "Bucket",
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Light and dark previews of the default start: step 1, showing "Отмена" and "Далее".
 */
@PreviewLightDark
@Composable
fun BasSensorSettingsManualBucketViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualBucketView()
    }
}

/**
 * Light and dark previews with reverse = true, so they open on step 4 with "Назад" and "Включить".
 */
@PreviewLightDark
@Composable
fun BasSensorSettingsManualBucketViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualBucketView(reverse = true)
    }
}
