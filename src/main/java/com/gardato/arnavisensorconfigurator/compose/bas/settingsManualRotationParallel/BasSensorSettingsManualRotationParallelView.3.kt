package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationParallel

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

// Draws the second step of the manual rotation parallel-axis settings:
// the instruction texts, the numbered badge and the slide image.
@Composable
private fun BasSensorSettingsManualRotationParallelStep2View() {
    // These children have no parent layout here, so the caller's layout stacks them.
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

    // Clip comes before background so the blue fill gets the rounded corners; padding comes after
    // so the fill also covers the space around the digit.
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

    // Only the middle span overrides the style, in bold blue. The spans carry their own trailing
    // spaces because they are joined as-is.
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

    // Clip before background rounds the light panel behind the image, as with the badge.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(id = R.color.primary_light))
    ) {
        // Crop scales the image to fill the full width and cuts off any overflow. The top padding
        // leaves a strip of the panel colour visible above it.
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
