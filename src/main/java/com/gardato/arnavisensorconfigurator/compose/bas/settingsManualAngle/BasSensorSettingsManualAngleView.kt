/*
 * Shows a full-screen dimmed overlay with a fixed-height card that walks the user through four
 * pages about the angle sensor mode. The card has a page counter, a scrollable page body and two
 * navigation buttons. The public composable owns all of the state: the current page number, a
 * scroll state and a flag recording whether the scroll hint has played. The page number picks one
 * of four private page composables. The buttons move it by one, or hand control to the caller's
 * callbacks at either end, and an effect keyed on the page number may play a short scroll hint.
 * Two previews render the overlay inside the app theme.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualAngle

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import kotlinx.coroutines.launch

/**
 * onCancelEvent runs only when the back button is pressed on page 1, and onConfirmEvent runs only
 * when the forward button is pressed on the last page; neither callback changes the page. When
 * reverse is true the wizard opens on the last page instead of the first, so step starts at 4 and
 * the counter reads "4 / 4".
 */
@Composable
fun BasSensorSettingsManualAngleView(
    onCancelEvent: () -> Unit = {},
    onConfirmEvent: () -> Unit = {},
    reverse: Boolean = false,
) {
    // Page count kept in remembered state; nothing here changes it. It bounds the forward button
    // and feeds the counter, and it must match the number of branches in the when below, since a
    // page number with no branch renders no page body.
    val maxSteps = remember { mutableIntStateOf(4) }
    // Current page, 1-based. All button logic compares it against 1 and maxSteps, so it stays
    // within 1..maxSteps as long as only the buttons below change it.
    val step = remember { mutableIntStateOf(if(reverse) maxSteps.intValue else 1) }
    val scrollState = rememberScrollState()
    // Becomes true when the scroll hint starts. Because it is remembered, the hint plays at most
    // once while this composable stays in composition, even if later pages also overflow.
    val isHaveScrollShowed = remember { mutableStateOf(false) }
    // Scope tied to this composable's lifetime; the hint animation is launched in it rather than
    // in the effect's own coroutine.
    val coroutineScope = rememberCoroutineScope()

    // Fills the screen with the primary color at 70% opacity, dimming whatever lies behind, and
    // centers the card both ways.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary).copy(alpha = 0.7f))
            // Consume presses so they don't reach the content behind the overlay
            .pointerInput(Unit) { detectTapGestures(onPress = {}) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The card's width grows to fill up to 350 dp, and its height is fixed at 750 dp whatever
        // the page holds, so longer pages rely on the inner scroll. Padding comes after
        // background, so it insets the content but not the colored area, and clip comes first so
        // the fill gets the rounded corners.
        Column(modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .widthIn(max = 350.dp)
            .height(750.dp)
            .fillMaxWidth()
            .background(colorResource(R.color.primary))
            .padding(horizontal = 20.dp, vertical = 25.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Two texts share one Box: the mode title is centered across the full width, and the
            // page counter is pinned to the right edge and lifted 10 dp above the title.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    modifier = Modifier.align(Alignment.Center),
                    text = "Режим работы",
                    color = colorResource(R.color.gray),
                    fontSize = 15.sp
                )
                // Reads current/total, e.g. "2 / 4" on the second page, and recomposes whenever
                // either state value changes.
                Text(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .offset(y = (-10).dp),
                    text = "${step.intValue} / ${maxSteps.intValue}",
                    color = colorResource(R.color.gray),
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(10.dp))
            // The only scrolling region. It fills the remaining card space up to 300 dp wide and
            // scrolls with scrollState, which the hint effect below also drives. The page content
            // and the buttons both live inside it, so on a tall page the buttons scroll along with
            // the content.
            Column(modifier = Modifier
                .widthIn(max = 300.dp)
                .fillMaxSize()
                .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Picks the page body from step. The when has no else branch, so any value outside
                // 1..4 shows only the buttons.
                when(step.intValue) {
                    1 -> BasSensorSettingsManualAngleStep1View()
                    2 -> BasSensorSettingsManualAngleStep2View()
                    3 -> BasSensorSettingsManualAngleStep3View()
                    4 -> BasSensorSettingsManualAngleStep4View()
                }
                // Keeps at least 20 dp between the page body and the buttons.
                Spacer(Modifier.height(20.dp))
                Spacer(Modifier.weight(1f))
                // The weighted spacers at both ends share the leftover row width equally, which
                // centers the button pair. Each button grows up to 150 dp, with 10 dp between
                // them.
                Row(verticalAlignment = Alignment.Top) {
                    Spacer(Modifier.weight(1f))
                    // On page 1 this button calls onCancelEvent and leaves step unchanged; on any
                    // later page it steps back by one, e.g. page 3 becomes 2. The transparent
                    // container makes it a text-only button.
                    Button(
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        onClick = {
                            if (step.intValue == 1) {
                                onCancelEvent()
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
                        // Label and color use the same test as onClick: Cancel in red1 on page 1,
                        // and Back in blue on every other page.
                        Text(
                            text = if (step.intValue == 1) "Отмена" else "Назад",
                            color = if (step.intValue == 1) red1 else colorResource(R.color.blue),
                            fontSize = 15.sp,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // On the last page this button calls onConfirmEvent and leaves step as is;
                    // otherwise it advances by one, e.g. 3 becomes 4. This equality test against
                    // maxSteps is what stops step from passing the last page.
                    Button(
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        onClick = {
                            if(step.intValue == maxSteps.intValue) {
                                onConfirmEvent()
                            } else {
                                step.intValue++
                            }
                        },
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue)
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp)
                    ) {
                        // The label mirrors onClick: Enable on the last page, and Next on the
                        // others.
                        Text(
                            text = if(step.intValue == maxSteps.intValue) "Включить" else "Далее",
                            color = colorResource(R.color.text1),
                            fontSize = 15.sp,
                        )
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
    // Runs after the first composition and again each time step changes. scrollState.maxValue is
    // how many pixels of the body lie beyond the viewport; the hint launches only when more than
    // 100 px are hidden and it has not played yet.
    LaunchedEffect(step.intValue) {
        if(!isHaveScrollShowed.value && scrollState.maxValue > 100) {
            // Launched in the composable's scope instead of the effect's coroutine, so a page
            // change that restarts the effect does not cancel an animation already running.
            coroutineScope.launch {
                // Briefly scroll down and back to hint that the content is scrollable
                isHaveScrollShowed.value = true
                // animateScrollTo suspends until it finishes, so the two calls run in sequence:
                // down to 100 px, then back to the top.
                scrollState.animateScrollTo(100)
                scrollState.animateScrollTo(0)
            }
        }
    }
}

/**
 * Intro page: an icon, the mode name in bold blue, a line on what the mode is for, and a sentence
 * whose middle span, the list of example vehicles, is blue and bold. Spans with an empty SpanStyle
 * take the Text's own color, size and weight.
 */
@Composable
private fun BasSensorSettingsManualAngleStep1View() {
    Image(
        modifier = Modifier.size(40.dp),
        painter = painterResource(R.drawable.bas_manual_icon_angle),
        contentDescription = "Angle",
    )
    Spacer(Modifier.height(10.dp))
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Угол",
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(5.dp))
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Применяется для контроля работы подвижных частеи\u0306 механизмов.",
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
    Spacer(Modifier.height(10.dp))
    val string = buildAnnotatedString {
        withStyle(style = SpanStyle()) {
            append("Может быть установлен на ")
        }
        withStyle(
            style = SpanStyle(
                color = colorResource(R.color.blue),
                fontWeight = FontWeight.Bold
            )
        ) {
            append("самосвал, стрелу крана, мусоровоз ")
        }
        withStyle(style = SpanStyle()) {
            append("или другие подобные механизмы спецтехники.")
        }
    }
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = string,
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
}

/**
 * First instruction page, badged 1: the title, a rounded blue number badge, the mounting
 * instruction and an illustration on a light rounded panel. Badge numbers on pages 2 to 4 run one
 * lower than the page number, because page 1 has no badge.
 */
@Composable
private fun BasSensorSettingsManualAngleStep2View() {
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Угол",
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(10.dp))
    // The badge is as wide as its text plus 13 dp on each side. Clip comes before background, so
    // the blue fill gets the rounded corners.
    Text(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        text = "1",
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(10.dp))
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Установить датчик на самую подвижную часть механизма",
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )
    Spacer(Modifier.height(15.dp))
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The image fills the panel width and is cropped to fit. Padding leaves 20 dp above it and
        // 10 dp on the right but none on the left or bottom, so the picture meets those two panel
        // edges.
        Image(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 0.dp,
                    end = 10.dp,
                    top = 20.dp,
                    bottom = 0.dp,
                ),
            painter = painterResource(R.drawable.bas_manual_angle_slide_1_1),
            contentDescription = "Angle",
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Second instruction page, badged 2: a sentence that names the calibration button and the
 * current-data screen in bold blue. Below it is a panel holding an image, a blue-line legend row
 * for the zero angle and an illustration.
 */
@Composable
private fun BasSensorSettingsManualAngleStep3View() {
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Угол",
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(10.dp))
    Text(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        text = "2",
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(10.dp))
    val string = buildAnnotatedString {
        withStyle(style = SpanStyle()) {
            append("Сложить механизм и нажать кнопку ")
        }
        withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
            append("«калибровка» ")
        }
        withStyle(style = SpanStyle()) {
            append("на экране ")
        }
        withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
            append("«Текущие данные»")
        }
    }
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = string,
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )
    Spacer(Modifier.height(15.dp))

    Column (
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(20.dp))
        Image(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            painter = painterResource(R.drawable.bas_manual_calibrate_value),
            contentDescription = "Calibrate",
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(20.dp))
        // Each legend row pairs a line image with its caption, centered vertically. The end
        // padding keeps the caption off the panel's right edge, and the same layout repeats on the
        // last page.
        Row (
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.manual_blue_line),
                contentDescription = "Blue Line",
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Нулевой угол. Отправная точка для контроля наклона",
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(40.dp))
        Image(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            painter = painterResource(R.drawable.bas_manual_angle_slide_2_1),
            contentDescription = "Angle",
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Third instruction page, badged 3. A panel holds three legend rows and then an illustration: blue
 * for the zero angle, red for the value below which the sensor reports no trigger, and green for
 * the value above which it reports a trigger. The no-trigger state name is bold red1, while the
 * trigger state name is bold blue.
 */
@Composable
private fun BasSensorSettingsManualAngleStep4View() {
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Угол",
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(10.dp))
    Text(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        text = "3",
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(20.dp))
    Column (
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(20.dp))
        Row (
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.manual_blue_line),
                contentDescription = "Blue Line",
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Нулевой угол. Отправная точка для контроля наклона",
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row (
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.manual_red_line),
                contentDescription = "RedLine",
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = buildAnnotatedString {
                    withStyle(style = SpanStyle()) {
                        append("Если угол ниже этого значения, датчик переи\u0306дет в состояние ")
                    }
                    withStyle(style = SpanStyle(color = red1, fontWeight = FontWeight.Bold)) {
                        append("«нет сработки»")
                    }
                },
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row (
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.manual_green_line),
                contentDescription = "Green Line",
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = buildAnnotatedString {
                    withStyle(style = SpanStyle()) {
                        append("При превышении этого значения угла датчик переи\u0306дет в состояние ")
                    }
                    withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                        append("«сработка»")
                    }
                },
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(20.dp))
        Image(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            painter = painterResource(R.drawable.bas_manual_angle_slide_3_1),
            contentDescription = "Angle",
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Renders the overlay with default arguments, so it opens on page 1 and both callbacks do nothing.
 */
@Preview
@Composable
fun BasSensorSettingsManualAngleViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualAngleView()
    }
}

/**
 * Shows the same default overlay on the Pixel 2 device profile, where the fixed 750 dp card height
 * meets a different screen size.
 */
@Preview(device = Devices.PIXEL_2)
@Composable
fun BasSensorSettingsManualAngleViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualAngleView()
    }
}
