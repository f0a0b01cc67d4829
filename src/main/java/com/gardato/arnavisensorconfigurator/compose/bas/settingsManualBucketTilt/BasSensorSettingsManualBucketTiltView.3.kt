package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucketTilt

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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

/**
 * This emits its children with no container of its own, so the caller's layout scope decides
 * placement. In a Column they stack; in a Box they would overlap.
 */
@Composable
private fun BasSensorSettingsManualBucketTiltStep3View() {
    Text(
        text = "Отвал",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Clip comes before background so the fill gets rounded corners. Padding comes after
    // background so the coloured area surrounds the digit.
    Text(
        text = "2",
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

    // Plain SpanStyle() segments inherit the Text's own colour and Light weight. Only the
    // highlighted segments override both.
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle()) {
                append("Перевести механизм отвала в рабочее состояние и нажать кнопку ")
            }
            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                // The trailing space inside this span separates it from the next segment. Dropping
                // it joins the two words.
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

    // widthIn caps the width at 280dp before fillMaxWidth applies, and the padding then takes 40dp
    // out of that. On a wide screen the image draws at most 240dp wide. Crop fills those bounds
    // and may cut off its edges.
    Image(
        painter = painterResource(R.drawable.bas_manual_calibrate_value),
        modifier = Modifier
            .widthIn(max = 280.dp)
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        contentDescription = "Calibrate",
        contentScale = ContentScale.Crop
    )

    Spacer(modifier = Modifier.height(15.dp))

    // The card has no width modifier of its own. Its fillMaxWidth children stretch it to the
    // available width.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(10.dp))

        // This overrides the Column's Alignment.Start for the icon only.
        Image(
            painter = painterResource(R.drawable.manual_warning_icon),
            modifier = Modifier
                .size(25.dp)
                .align(Alignment.CenterHorizontally),
            contentDescription = "Warning"
        )

        Spacer(modifier = Modifier.height(5.dp))

        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle()) {
                    append("Убедитесь, что в рабочем положении механизма датчик показывает ")
                }
                withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                    append("0 градусов ")
                }
                withStyle(SpanStyle()) {
                    append("и находится в состоянии сработки")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = colorResource(R.color.text1),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Only end padding is set, so the line image sits flush against the card's start edge.
        Row(
            modifier = Modifier
                .padding(end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.manual_blue_line),
                contentDescription = "Blue Line"
            )

            Spacer(modifier = Modifier.width(10.dp))

            Text(
                text = "Нулевой угол. Отправная точка для контроля наклона",
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // The bottom padding takes the place of a closing spacer inside the card.
        Image(
            painter = painterResource(R.drawable.bas_manual_bucket_tilt_slide_2_1),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 20.dp),
            contentDescription = "Angle",
            contentScale = ContentScale.Crop
        )
    }
}
