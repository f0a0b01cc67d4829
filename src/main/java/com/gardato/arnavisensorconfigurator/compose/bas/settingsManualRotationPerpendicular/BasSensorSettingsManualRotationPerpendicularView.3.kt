package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationPerpendicular

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import kotlinx.coroutines.delay

// Shows the fourth step of the perpendicular manual rotation settings screen:
// its instructional texts, the slide carousel, the step-dependent
// illustrations and a timed animation that advances through the steps.
@Composable
private fun BasSensorSettingsManualRotationPerpendicularStep4View() {
    // This index into slides is only changed by the effect below, which keeps it between 0 and
    // slides.size - 1.
    var slide = remember { mutableIntStateOf(0) }
    // Step runs from 1 to 5. It sets the panel's visibility, which phrase is bold and which images
    // are lit.
    var step = remember { mutableIntStateOf(1) }

    // The order of this array is the order the slides are shown in. Adding or removing entries
    // changes how long the carousel runs before step 2 starts.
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

    Text(
        text = "3",
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        color = colorResource(R.color.text1),
        textAlign = TextAlign.Center,
        modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(colorResource(R.color.blue)).padding(horizontal = 13.dp, vertical = 5.dp)
    )

    Spacer(modifier = Modifier.height(10.dp))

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

    Column(
        modifier = Modifier.clip(RoundedCornerShape(15.dp)).background(colorResource(R.color.primary_light))
    ) {
        Spacer(modifier = Modifier.height(10.dp))

        // Alpha 0 at step 1 hides the panel but keeps its space, so the layout does not jump when
        // step 2 makes it visible. heightIn caps the panel at 170 dp.
        Column(
            modifier = Modifier.heightIn(max = 170.dp).fillMaxHeight().alpha(if (step.intValue == 1) 0.0f else 1.0f)
        ) {
            // Step 1 has no branch because the panel is invisible then. Steps 2 to 4 each bold the
            // phrase that matches the image lit at that step. Step 5 shows the whole sentence
            // plain while all three images are lit.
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
                // This image is lit at step 2 and again at step 5.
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
                // This image is lit at step 3 and again at step 5.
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

                // This image is lit at step 4 and again at step 5.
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

        // The index is always in range because the effect never raises it past slides.size - 1.
        Image(
            painter = painterResource(slides[slide.intValue]),
            contentDescription = "",
            modifier = Modifier.fillMaxWidth().padding(end = 10.dp),
            contentScale = ContentScale.Crop
        )
    }

    // Runs the demo once each time this view enters composition and is cancelled when it leaves.
    // Timeline: slide 0 for 1 s, slides 1 to 5 for 1 s each, then at 6 s the carousel returns to
    // slide 0 and steps 2, 3, 4 and 5 follow at 6, 7, 8 and 9 s. It then stays on step 5.
    LaunchedEffect(Unit) {
        delay(1000)

        // The bound of size - 1 keeps the index inside slides. With 6 slides that is 5 increments,
        // ending on index 5.
        while(slide.intValue < slides.size - 1) {
            slide.intValue = slide.intValue + 1
            delay(1000)
        }

        // The reset and the switch to step 2 happen with no delay between them, so the first slide
        // returns as soon as the panel appears.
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
