/*
 * Shows a four-page AlertDialog that walks the user through installing the sensor for
 * perpendicular rotation mode. The outer composable holds the page number in remembered state. The
 * two dialog buttons move that number forward and back, and at either end they call the cancel or
 * confirm callback instead. AnimatedContent swaps in one of four private page composables for the
 * current number. Pages 3 and 4 each run their own timed coroutine: it cycles through a set of
 * slide images and then highlights three indicator images one after another. Two standalone
 * previews and a light/dark preview pair render the dialog.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationPerpendicular

import android.content.res.Configuration
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.delay
import androidx.compose.ui.tooling.preview.Devices
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Takes the two button callbacks and a reverse flag; reverse only picks the page the dialog opens
 * on, so with reverse = true it opens on page 4 and the confirm button works at once. The dialog
 * never hides itself: closing it is left to whatever the callbacks do in the caller.
 */
@Composable
fun BasSensorSettingsManualRotationPerpendicularView(
    onCancelEvent: () -> Unit = {},
    onConfirmEvent: () -> Unit = {},
    reverse: Boolean = false,
) {

    // Never reassigned. On the last step "Next" calls onConfirmEvent instead of incrementing, so
    // step never exceeds 4. Adding a page means raising this and adding a branch to the when
    // below.
    val maxSteps by remember { mutableIntStateOf(4) }

    // Current page, kept in 1..maxSteps by the two buttons. It is held by remember, so it restarts
    // whenever the dialog leaves composition and is shown again: at maxSteps with reverse, else
    // at 1.
    var step by remember { mutableIntStateOf(if (reverse) maxSteps else 1) }

    // The empty onDismissRequest ignores outside taps and the back press, so the only ways out of
    // the flow are onCancelEvent from page 1 and onConfirmEvent from the last page.
    AlertDialog(
        onDismissRequest = { },
        title = {
            Text(
                text = "Параметры",
                color = colorResource(R.color.blue),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    if (step == maxSteps) onConfirmEvent()
                    else step++
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 8.dp,
                    hoveredElevation = 8.dp,
                    pressedElevation = 8.dp,
                    focusedElevation = 8.dp,
                ),
                shape = RoundedCornerShape(20.dp)
            ) {
                // The label uses the same step == maxSteps test as onClick, so the button reads as
                // the final action exactly when a press will call onConfirmEvent.
                Text(
                    text = if (step == maxSteps) "Включить" else "Далее",
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )
            }
        },
        dismissButton = {
            Button(
                onClick = {
                    if (step == 1) onCancelEvent()
                    else step--
                },
            ) {
                // On page 1 the dismiss button cancels and is tinted red1. On any later page it
                // steps back and uses the blue resource colour. Both the colour and the label
                // follow the same step == 1 test as onClick.
                Text(
                    text = if (step == 1) "Отмена" else "Назад",
                    color = if (step == 1) red1 else colorResource(R.color.blue),
                    fontSize = 15.sp
                )
            }
        },
        text = {
            AnimatedContent(targetState = step, label = "manualRotationView") { st ->
                Column {
                    // Branches on the lambda's st, not on step, so that during the transition the
                    // outgoing content keeps drawing its own page while the incoming one draws the
                    // new page. A value outside 1..4 would leave the Column empty.
                    when (st) {
                        1 -> BasSensorSettingsManualRotationPerpendicularStep1View()
                        2 -> BasSensorSettingsManualRotationPerpendicularStep2View()
                        // Each page is composed anew every time it becomes the target. Its
                        // remembered slide and phase state and its LaunchedEffect therefore
                        // restart on each entry. For example, going back from page 4 to page 3
                        // replays page 3's animation from the first slide.
                        3 -> BasSensorSettingsManualRotationPerpendicularStep3View()
                        4 -> BasSensorSettingsManualRotationPerpendicularStep4View()
                    }
                }
            }
        }
    )
}

/**
 * Intro page with a mode icon, the title, a description, a warning icon and an orientation note.
 * It emits its children straight into the Column inside AnimatedContent, which stacks them
 * vertically with the fixed spacers between them.
 */
@Composable
private fun BasSensorSettingsManualRotationPerpendicularStep1View(
) {
    Image(
        painter = painterResource(R.drawable.bas_manual_icon_rotation_left),
        contentDescription = "Angle",
        modifier = Modifier.size(40.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    // The embedded newline forces the title onto two lines. A 23sp line height for 20sp text keeps
    // the two lines close together and matches the title on the other pages.
    Text(
        text = "Вращение\nперпендикулярно оси",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp
    )
    Spacer(modifier = Modifier.height(5.dp))
    Text(
        text = "Применяется для контроля работы бетоносмесителеи\u0306 " +
                "при расположении датчика параллельно оси вращения цистерны.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
    Spacer(modifier = Modifier.height(20.dp))
    Image(
        painter = painterResource(R.drawable.manual_warning_icon),
        contentDescription = "Warning",
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        text = "Необходимо строго соблюдать ориентацию корпуса датчика при установке " +
                "в данном режиме для корректного определения направления вращения цистерны.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
}

/**
 * This annotation and the next render the same preview on an explicit 411x823dp, 420dpi device
 * spec, one in light mode and one in night mode. Neither is wrapped in the app theme.
 */
@Preview(
    showBackground = true,
    showSystemUi = true,
    device = "spec:width=411dp,height=823dp,dpi=420",
    uiMode = Configuration.UI_MODE_NIGHT_NO
)
@Preview(
    showBackground = true,
    showSystemUi = true,
    device = "spec:width=411dp,height=823dp,dpi=420",
    uiMode = Configuration.UI_MODE_NIGHT_YES
)
@Composable
private fun BasSensorSettingsManualRotationPerpendicularViewsPreview() {
    // Uses the default reverse = false, so the preview opens on page 1. The callbacks do nothing,
    // so in interactive preview Cancel has no effect while Next still advances through the pages.
    BasSensorSettingsManualRotationPerpendicularView(
        onCancelEvent = {

        },
        onConfirmEvent = {
        }
    )
}

// Step 2 of the manual perpendicular rotation flow: the title, the numbered
// badge, the hint with the sensor orientation note, and the slide image.
@Composable
private fun BasSensorSettingsManualRotationPerpendicularStep2View() {
    // The same two-line title is repeated on every page so it stays in place while AnimatedContent
    // swaps the body below it.
    Text(
        text = "Вращение\nперпендикулярно оси",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Numbered badge. Page 1 is an intro without a number, so the badges run one behind the page
    // number: page 2 shows 1, page 3 shows 2 and page 4 shows 3.
    Text(
        text = "1",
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

    // The empty SpanStyle() parts set nothing, so they take colour and weight from the Text below
    // (text1, Light). Only the middle span overrides them with the blue resource colour and bold
    // weight.
    val text2Annotated = buildAnnotatedString {
        withStyle(
            style = SpanStyle()
        ) {
            append("Установить датчик на цистерну ")
        }
        withStyle(
            style = SpanStyle(
                color = colorResource(R.color.blue),
                fontWeight = FontWeight.Bold
            )
        ) {
            append("строго соблюдая ориентацию корпуса датчика ")
        }
        withStyle(
            style = SpanStyle()
        ) {
            append("(как на изображении)")
        }
    }

    // Text's own color, fontWeight and fontSize act as defaults for every span in the annotated
    // string that does not set them.
    Text(
        text = text2Annotated,
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )

    Spacer(modifier = Modifier.height(15.dp))

    // Clipping before background gives the image strip rounded corners. The image fills the width
    // with 10dp of top padding, so a band of the light background shows above it.
    // ContentScale.Crop fills the bounds and trims any overflow instead of letterboxing.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Image(
            painter = painterResource(R.drawable.bas_manual_rotation_perpendicular_slide_1_1),
            contentDescription = "Rotation",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            contentScale = ContentScale.Crop
        )
    }
}

// This part shows the step 3 screen of the manual rotation perpendicular flow:
// the title, the animated slide image, the step-dependent instructions and
// the rotation, RPM and engine hours indicators, driven by a timed sequence.
@Composable
private fun BasSensorSettingsManualRotationPerpendicularStep3View() {
    // Frames of the slide animation, shown in array order by index. The LaunchedEffect below
    // bounds its counter by slides.size, so frames can be added or removed here without touching
    // the loop.
    val slides = intArrayOf(
        R.drawable.bas_manual_rotation_perpendicular_slide_2_1,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_2,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_3,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_4,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_5,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_6
    )

    // Index into slides. It starts at 0, and the LaunchedEffect only ever holds it in
    // 0..slides.size - 1, so slides[slide] stays in bounds.
    var slide by remember { mutableIntStateOf(0) }
    // Local phase from 1 to 5, separate from the dialog's page number. Phase 1 hides the indicator
    // block. Phases 2, 3 and 4 each highlight one indicator, and phase 5 highlights all three.
    var step by remember { mutableIntStateOf(1) }

    Text(
        text = "Вращение\nперпендикулярно оси",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp
    )

    Spacer(Modifier.height(10.dp))

    // Badge 2 for page 3, with the same clip, background and padding chain as the badge on page 2.
    Text(
        text = "2",
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(color = colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(Modifier.height(10.dp))

    // Instruction for this page. The bold blue span carries the direction of the turns, which is
    // the only wording that differs from the matching text on page 4.
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle()) { append("Сделать несколько оборотов цистерны ") }
            withStyle(
                SpanStyle(
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
            ) { append("против часовой стрелки") }
        },
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )

    Spacer(Modifier.height(15.dp))

    // Rounded light panel holding the indicator block on top and the slide image below it.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(color = colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(10.dp))

        // Alpha 0 hides the block during phase 1 but keeps its layout space, so the slide image
        // underneath does not jump when the block appears. The block takes the available height
        // capped at 170dp.
        Column(
            modifier = Modifier
                .heightIn(max = 170.dp)
                .fillMaxHeight()
                .alpha(if (step == 1) 0f else 1f)
        ) {
            // In phases 2, 3 and 4 the bold blue span moves along the same sentence to the part
            // that matches the indicator being lit. Phase 5 shows the sentence plain. Phase 1
            // matches no branch, which is unseen anyway because the block is transparent then.
            when (step) {
                2 -> {
                    Text(
                        text = buildAnnotatedString {
                            withStyle(SpanStyle()) { append("Убедиться, что определилось ") }
                            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) { append("направление вращения") }
                            withStyle(SpanStyle()) { append(", начался подсчет оборотов и моточасов") }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center
                    )
                }
                3 -> {
                    Text(
                        text = buildAnnotatedString {
                            withStyle(SpanStyle()) { append("Убедиться, что определилось направление вращения, ") }
                            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) { append("начался подсчет оборотов ") }
                            withStyle(SpanStyle()) { append("и моточасов") }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center
                    )
                }
                4 -> {
                    Text(
                        text = buildAnnotatedString {
                            withStyle(SpanStyle()) { append("Убедиться, что определилось направление вращения, начался подсчет оборотов и ") }
                            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) { append("моточасов") }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center
                    )
                }
                5 -> {
                    Text(
                        text = "Убедиться, что определилось направление вращения, начался подсчет оборотов и моточасов",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(Modifier.height(5.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Image(
                    painter = painterResource(
                        id = when (step) {
                            // The rotation indicator is active in its own phase and in the final
                            // phase. As a trace, phase 3 gives inactive rotation, active RPM and
                            // inactive engine hours, and phase 5 lights all three.
                            2, 5 -> R.drawable.manual_rotation_left_value
                            else -> R.drawable.manual_no_active_rotation_left_value
                        }
                    ),
                    contentDescription = "Rotation",
                    modifier = Modifier
                        .widthIn(max = 140.dp)
                        .fillMaxWidth(),
                    contentScale = ContentScale.Crop,
                )
            }

            Spacer(Modifier.height(5.dp))

            // Second row placing the RPM and engine-hours images side by side, each capped at
            // 140dp wide, with a 5dp gap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Image(
                    painter = painterResource(
                        id = when (step) {
                            // The RPM image is active in phases 3 and 5.
                            3, 5 -> R.drawable.manual_rpm_value
                            else -> R.drawable.manual_no_active_rpm_value
                        }
                    ),
                    contentDescription = "RPM",
                    modifier = Modifier
                        .widthIn(max = 140.dp)
                        .fillMaxWidth(),
                    contentScale = ContentScale.Crop,
                )

                Spacer(Modifier.width(5.dp))

                Image(
                    painter = painterResource(
                        id = when (step) {
                            // The engine-hours image is active in phases 4 and 5.
                            4, 5 -> R.drawable.manual_engine_hours_value
                            else -> R.drawable.manual_no_active_engine_hours_value
                        }
                    ),
                    contentDescription = "Engine",
                    modifier = Modifier
                        .widthIn(max = 140.dp)
                        .fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(Modifier.height(10.dp))
        }

        // The current slide frame. Its content description is empty, so screen readers get no
        // label for this image.
        Image(
            painter = painterResource(id = slides[slide]),
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            contentScale = ContentScale.Crop,
        )
    }

    // Keyed on Unit, so it starts once each time this page enters composition and is cancelled at
    // its next delay when the page leaves. Timeline: slide 0 until 1s, then slides 1 to 5 at 1s to
    // 5s. At 6s the slide resets to 0 and phase becomes 2, then phase 3 at 7s, 4 at 8s and 5 at
    // 9s, where it stays.
    LaunchedEffect(Unit) {
        delay(1000)

        // The loop stops once slide reaches the last index, slides.size - 1 (5 for six frames).
        // Each increment is followed by a one-second hold, including the last one.
        while (slide < slides.size - 1) {
            slide++
            delay(1000)
        }

        // The slide returns to the first frame while the indicators light up. Phase 5 is final and
        // the frames are not replayed unless the page is entered again.
        slide = 0
        step = 2

        delay(1000)
        step = 3

        delay(1000)
        step = 4

        delay(1000)
        step = 5
    }
}

// Shows the fourth step of the perpendicular manual rotation settings screen:
// its instructional texts, the slide carousel, the step-dependent
// illustrations and a timed animation that advances through the steps.
@Composable
private fun BasSensorSettingsManualRotationPerpendicularStep4View() {
    // Same state as page 3, but kept as MutableIntState objects rather than delegated properties.
    // Every read and write therefore goes through .intValue, which Compose still tracks for
    // recomposition.
    var slide = remember { mutableIntStateOf(0) }
    var step = remember { mutableIntStateOf(1) }

    // Frames for this page's animation, indexed by slide in the same way as on page 3.
    val slides = intArrayOf(
        R.drawable.bas_manual_rotation_perpendicular_slide_3_1,
        R.drawable.bas_manual_rotation_perpendicular_slide_3_2,
        R.drawable.bas_manual_rotation_perpendicular_slide_3_3,
        R.drawable.bas_manual_rotation_perpendicular_slide_3_4,
        R.drawable.bas_manual_rotation_perpendicular_slide_3_5,
        R.drawable.bas_manual_rotation_perpendicular_slide_3_6,
    )

    Text(
        text = "Вращение\nперпендикулярно оси",
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        color = colorResource(R.color.blue),
        textAlign = TextAlign.Center,
        lineHeight = 23.sp,
        modifier = Modifier.fillMaxWidth()
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Badge 3 for page 4.
    Text(
        text = "3",
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        color = colorResource(R.color.text1),
        textAlign = TextAlign.Center,
        modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(colorResource(R.color.blue)).padding(horizontal = 13.dp, vertical = 5.dp)
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Same span pattern as page 3's instruction. Only the bold direction phrase differs, so the
    // two pages differ only in the direction of the turns.
    var string = buildAnnotatedString {
        withStyle(SpanStyle()) {
            append("Сделать несколько оборотов цистерны ")
        }
        withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
            append("по часовой стрелке")
        }
    }

    Text(
        text = string,
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        lineHeight = 21.sp,
        textAlign = TextAlign.Center,
        color = colorResource(R.color.text1),
        modifier = Modifier.fillMaxWidth()
    )

    Spacer(modifier = Modifier.height(15.dp))

    // Rounded light panel with the same layout as page 3: the indicator block, then the slide
    // image.
    Column(
        modifier = Modifier.clip(RoundedCornerShape(15.dp)).background(colorResource(R.color.primary_light))
    ) {
        Spacer(modifier = Modifier.height(10.dp))

        // Uses the same rules as page 3. Alpha 0 in phase 1 keeps the space reserved, and the
        // height is capped at 170dp.
        Column(
            modifier = Modifier.heightIn(max = 170.dp).fillMaxHeight().alpha(if (step.intValue == 1) 0.0f else 1.0f)
        ) {
            // Same phase-to-text mapping as page 3: one bold span moving along the sentence in
            // phases 2 to 4, and plain text in phase 5.
            when (step.intValue) {
                2 -> {
                    var string = buildAnnotatedString {
                        withStyle(SpanStyle()) {
                            append("Убедиться, что определилось ")
                        }
                        withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                            append("направление вращения")
                        }
                        withStyle(SpanStyle()) {
                            append(", начался подсчет оборотов и моточасов")
                        }
                    }
                    Text(
                        text = string,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                        color = colorResource(R.color.text1),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)
                    )
                }
                3 -> {
                    var string = buildAnnotatedString {
                        withStyle(SpanStyle()) {
                            append("Убедиться, что определилось направление вращения, ")
                        }
                        withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                            append("начался подсчет оборотов ")
                        }
                        withStyle(SpanStyle()) {
                            append("и моточасов")
                        }
                    }
                    Text(
                        text = string,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                        color = colorResource(R.color.text1),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)
                    )
                }
                4 -> {
                    val string = buildAnnotatedString {
                        withStyle(SpanStyle()) {
                            append("Убедиться, что определилось направление вращения, начался подсчет оборотов и ")
                        }
                        withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                            append("моточасов")
                        }
                    }
                    Text(
                        text = string,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                        color = colorResource(R.color.text1),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)
                    )
                }
                5 -> {
                    Text(
                        text = "Убедиться, что определилось направление вращения, начался подсчет оборотов и моточасов",
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center,
                        color = colorResource(R.color.text1),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(5.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center,
            ) {
                // Uses the right-rotation drawables where page 3 uses the left ones. The rule that
                // lights them is unchanged: phases 2 and 5.
                Image(
                    painter = painterResource(
                        if (step.intValue == 2 || step.intValue == 5) R.drawable.manual_rotation_right_value
                        else R.drawable.manual_no_active_rotation_right_value
                    ),
                    contentDescription = "Rotation",
                    modifier = Modifier.widthIn(max = 140.dp).fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.height(5.dp))

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center,
            ) {
                // RPM image, active in phases 3 and 5, as on page 3.
                Image(
                    painter = painterResource(
                        if (step.intValue == 3 || step.intValue == 5) R.drawable.manual_rpm_value
                        else R.drawable.manual_no_active_rpm_value
                    ),
                    contentDescription = "RPM",
                    modifier = Modifier.widthIn(max = 140.dp).fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )

                Spacer(modifier = Modifier.width(5.dp))

                // Engine-hours image, active in phases 4 and 5.
                Image(
                    painter = painterResource(
                        if (step.intValue == 4 || step.intValue == 5) R.drawable.manual_engine_hours_value
                        else R.drawable.manual_no_active_engine_hours_value
                    ),
                    contentDescription = "Engine",
                    modifier = Modifier.widthIn(max = 140.dp).fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
        }

        // slide.intValue is held in 0..slides.size - 1 by the coroutine below, so this index stays
        // in bounds.
        Image(
            painter = painterResource(slides[slide.intValue]),
            contentDescription = "",
            modifier = Modifier.fillMaxWidth().padding(end = 10.dp),
            contentScale = ContentScale.Crop
        )
    }

    // Same one-second timeline as page 3: five slide advances, then a reset to frame 0 with phases
    // 2 to 5 one second apart. It restarts every time this page is entered.
    LaunchedEffect(Unit) {
        delay(1000)

        // Stops at the last index, so slide.intValue never goes past slides.size - 1.
        while(slide.intValue < slides.size - 1) {
            slide.intValue = slide.intValue + 1
            delay(1000)
        }

        // Returns to the first frame before the indicator phases begin.
        slide.intValue = 0

        step.intValue = 2

        delay(1000)

        step.intValue = 3

        delay(1000)

        step.intValue = 4

        delay(1000)

        step.intValue = 5
    }
}

@Preview
@Composable
fun BasSensorSettingsManualRotationPerpendicularViewPreview() {
    // Wraps the dialog in ArnaviSensorConfiguratorTheme, unlike the light/dark pair above, so this
    // preview also picks up the theme's Material values. The dialog opens on page 1.
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualRotationPerpendicularView(
            onCancelEvent = {},
            onConfirmEvent = {}
        )
    }
}

/**
 * The same themed preview on the PIXEL_3A_XL device preset, used to check how the dialog lays out
 * at that screen size.
 */
@Preview(device = Devices.PIXEL_3A_XL)
@Composable
fun BasSensorSettingsManualRotationPerpendicularViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualRotationPerpendicularView(
            onCancelEvent = {},
            onConfirmEvent = {}
        )
    }
}
