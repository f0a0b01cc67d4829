package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationParallel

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

@Composable
private fun BasSensorSettingsManualRotationParallelStep3View(){
    // Array order is playback order. Each added or removed drawable lengthens or shortens the
    // slideshow by 1 s and shifts the step sequence by the same amount.
    val slides = intArrayOf(
        R.drawable.bas_manual_rotation_parallel_slide_2_1,
        R.drawable.bas_manual_rotation_parallel_slide_2_2,
        R.drawable.bas_manual_rotation_parallel_slide_2_3,
        R.drawable.bas_manual_rotation_parallel_slide_2_4,
        R.drawable.bas_manual_rotation_parallel_slide_2_5,
        R.drawable.bas_manual_rotation_parallel_slide_2_6
    )

    // Index into slides. The effect only moves it within 0 to slides.size - 1, so slides[slide]
    // stays in range.
    var slide by remember { mutableIntStateOf(0) }

    // Runs from 1 to 5: 1 hides the value panel, 2 to 4 highlight one value each, and 5 leaves all
    // of them highlighted.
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

    Column(
        modifier = Modifier
            .clip(
                RoundedCornerShape(15.dp)
            )
            .background(colorResource(R.color.primary_light))
    ) {
        Spacer(modifier = Modifier.height(10.dp))

        Column(
            modifier = Modifier
                .heightIn(
                    max = 170.dp,
                )
                .fillMaxHeight()
                .alpha(
                    if (step == 1) {
                        // Alpha 0 hides the panel but keeps its height, so the slide image below
                        // does not shift when the step 2 text and value images appear.
                        0f
                    } else {
                        1f
                    }
                )
        ){
            // Steps 2 to 4 bold the next part of the same sentence in blue, in the order rotation
            // direction, revolution count, engine hours. Step 1 matches no branch, so no text is
            // drawn then.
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
                // All three values are already active on step 5, so the sentence is shown without
                // any highlight.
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

                // Each value image is active on its own step and again on step 5, where all three
                // stay lit. Every other step, including 1, uses the inactive image.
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
                // Engine hours light up last, on step 4, matching the bold word in the step 4
                // text.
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
        // Keyed on Unit, this sequence does not restart on recomposition. It runs again only when
        // this view leaves and re-enters the composition, and then the remembered slide and step
        // start over from 0 and 1.
        delay(1000L)

        // Stops at the last index, so every slide, including the last, is shown for a full second
        // before the reset.
        while (slide < slides.size - 1){
            slide += 1
            delay(1000L)
        }

        // Back to the first slide while the values are highlighted; the slide loop does not run a
        // second time.
        slide = 0

        step = 2

        delay(1000L)

        step = 3

        delay(1000L)

        step = 4

        delay(1000L)

        step = 5
    }
}
