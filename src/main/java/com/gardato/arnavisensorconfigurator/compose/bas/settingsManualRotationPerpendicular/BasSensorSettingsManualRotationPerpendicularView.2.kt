package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationPerpendicular

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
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

// This part shows the step 3 screen of the manual rotation perpendicular flow:
// the title, the animated slide image, the step-dependent instructions and
// the rotation, RPM and engine hours indicators, driven by a timed sequence.
@Composable
private fun BasSensorSettingsManualRotationPerpendicularStep3View() {
    // Six frames, so the slide index runs 0 to 5; the effect below never moves it past slides.size
    // - 1.
    val slides = intArrayOf(
        R.drawable.bas_manual_rotation_perpendicular_slide_2_1,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_2,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_3,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_4,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_5,
        R.drawable.bas_manual_rotation_perpendicular_slide_2_6
    )

    // Both states are remembered so recomposition keeps them; they reset only when this view
    // leaves and re-enters composition, which is also when the effect restarts.
    var slide by remember { mutableIntStateOf(0) }
    // Step 1 is the slide-only phase; steps 2 to 5 light up the indicators one at a time, then all
    // together.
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

    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(color = colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(10.dp))

        // During step 1 this block is drawn fully transparent but still laid out, so it keeps its
        // height and the slide image below does not jump when the indicators appear. The height is
        // capped at 170 dp.
        Column(
            modifier = Modifier
                .heightIn(max = 170.dp)
                .fillMaxHeight()
                .alpha(if (step == 1) 0f else 1f)
        ) {
            // No branch for step 1, so no instruction text is composed then. In steps 2 to 4 the
            // bold blue phrase matches the single indicator that is active.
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
                // The final step highlights no phrase because all three indicators are active at
                // once.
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
                            // The rotation indicator is active only in step 2 and in the final
                            // step 5; every other step shows its inactive drawable.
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
                            // The RPM indicator follows the same pattern for step 3.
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
                            // The engine hours indicator follows the same pattern for step 4.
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

        // Indexing is in range because slide stays between 0 and slides.size - 1.
        Image(
            painter = painterResource(id = slides[slide]),
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            contentScale = ContentScale.Crop,
        )
    }

    // Keyed on Unit, so the sequence runs once per entry into composition and is not restarted by
    // the state changes it makes. Timeline: slides 1 to 5 show at 1 s to 5 s, then at 6 s slide 0
    // returns with step 2, then step 3 at 7 s, step 4 at 8 s and step 5 at 9 s.
    LaunchedEffect(Unit) {
        delay(1000)

        // Advances one frame per second and stops on the last frame, index 5, which stays up for a
        // full second.
        while (slide < slides.size - 1) {
            slide++
            delay(1000)
        }

        // The slide goes back to the first frame at the same moment the indicators become visible.
        slide = 0
        step = 2

        delay(1000)
        step = 3

        delay(1000)
        step = 4

        delay(1000)
        // Step 5 is final; nothing changes after it, so all three indicators stay active.
        step = 5
    }
}
