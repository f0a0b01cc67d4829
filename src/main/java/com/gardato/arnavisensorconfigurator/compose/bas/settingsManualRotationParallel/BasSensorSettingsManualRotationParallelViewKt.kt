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

// Fourth step screen: the title, the animated slide sequence, and the
// rotation, RPM and engine-hours indicators that switch on as the step advances.
@Composable
private fun BasSensorSettingsManualRotationParallelStep4View(){
    // Index into slideList that the effect below advances once a second.
    val slide = remember { mutableIntStateOf(0) }
    // List order is the playback order of the slide animation.
    val slideList = listOf(
        R.drawable.bas_manual_rotation_parallel_slide_3_1,
        R.drawable.bas_manual_rotation_parallel_slide_3_2,
        R.drawable.bas_manual_rotation_parallel_slide_3_3,
        R.drawable.bas_manual_rotation_parallel_slide_3_4,
        R.drawable.bas_manual_rotation_parallel_slide_3_5,
        R.drawable.bas_manual_rotation_parallel_slide_3_6,
    )
    // Values run from 1 to 5 and are set only by the effect below. Any other value hides the hint
    // text and shows every indicator inactive.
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

    Text(
        text = buildAnnotatedString {
            // The instruction is split into spans so that only the direction phrase is emphasised.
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
        // heightIn caps the panel at 170 dp, so the longest hint text cannot push the slide image
        // further down.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .heightIn(max = 170.dp)
                .fillMaxHeight()
                .alpha(if (step.intValue ==1) 0f else 1f)
        ) {
            // Step 1 matches no branch and shows no hint text. Steps 2 to 4 each highlight the
            // phrase for the indicator that turns active in that step, and step 5 shows the whole
            // sentence unhighlighted while all three indicators are active.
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
                // Active only in step 2, its own step, and in step 5, where all indicators stay
                // lit.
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
                // Active only in step 3 and step 5.
                Image(
                    painter = painterResource(if (step.intValue == 3 || step.intValue == 5) R.drawable.manual_rpm_value else R.drawable.manual_no_active_rpm_value),
                    contentDescription = "RPM",
                    modifier = Modifier
                        .widthIn(max = 140.dp)
                        .fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(5.dp))

                // Active only in step 4 and step 5.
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

        // Indexing throws if the slide index is outside slideList. The loop above only stops on
        // the last index, then resets to 0.
        Image(
            painter = painterResource(slideList[slide.intValue]),
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            contentScale = ContentScale.Crop
        )

    }



    // Runs once when the screen enters composition and is cancelled if it leaves. Timeline with
    // six slides: slides advance every second from 0 s to 5 s, the last one shows for a further
    // second, then at 6 s the slide resets and step 2 starts, with steps 3, 4 and 5 following at 7
    // s, 8 s and 9 s. Step 5 is final and nothing loops afterwards.
    LaunchedEffect(Unit) {
        delay(1000)
        // Bounding by size - 1 leaves the index on the last slide, so the lookup below never goes
        // out of range. Each added slide lengthens the sequence by one second.
        while (slide.intValue < slideList.size -1){
            slide.intValue +=1
            delay(1000)
        }
        // Goes back to the first slide once the indicator steps begin and stays there.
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
