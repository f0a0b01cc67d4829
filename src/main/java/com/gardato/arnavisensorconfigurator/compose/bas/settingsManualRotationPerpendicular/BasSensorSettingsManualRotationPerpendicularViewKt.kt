package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationPerpendicular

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

// Step 2 of the manual perpendicular rotation flow: the title, the numbered
// badge, the hint with the sensor orientation note, and the slide image.
@Composable
private fun BasSensorSettingsManualRotationPerpendicularStep2View() {
    // These items go straight into the caller's layout; the height-only spacers separate them only
    // inside a vertical container.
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

    // Modifier order matters: clip, then background, then padding, so the blue fill is rounded and
    // also covers the padded area around the digit.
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

    // Empty SpanStyle spans keep the Text's own color and light weight; only the middle span
    // overrides them. The trailing spaces in the appended strings are the only separators between
    // spans.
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

    // Clipping before the background rounds the panel's fill, and the clip also trims the image
    // corners to the same 15 dp shape.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Crop scales the image to fill the full width and cuts off any overflow instead of
        // leaving empty bands.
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
