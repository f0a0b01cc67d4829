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
import androidx.compose.foundation.layout.width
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

// Fourth step view of the manual bucket tilt screen: a title, a numbered badge, and three
// colored line legends that each explain a tilt threshold, followed by the bucket illustration.
@Composable
private fun BasSensorSettingsManualBucketTiltStep4View() {

    // No layout container wraps these children, so the calling layout decides how the title, badge
    // and panel are placed.
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Отвал",
        color = colorResource(R.color.blue),
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Clip comes before background so the fill follows the rounded corners. Padding comes last, so
    // the colored area surrounds the text.
    Text(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(color = colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        text = "3",
        color = colorResource(R.color.text1),
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(20.dp))

    // Clip is applied before background here too; if they were swapped, the panel fill would keep
    // square corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(color = colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Spacer(modifier = Modifier.height(10.dp))

        Row(
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(painter = painterResource(R.drawable.manual_blue_line), contentDescription = "Blue Line")

            Spacer(modifier = Modifier.width(10.dp))

            Text(
                text = "Нулевой угол. Отправная точка для контроля наклона",
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        Row(
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(painter = painterResource(R.drawable.manual_red_line), contentDescription = "RedLine")

            Spacer(modifier = Modifier.width(10.dp))

            // buildAnnotatedString is inline, so colorResource can be called inside its builder
            // during composition.
            Text(text = buildAnnotatedString {
                // An empty SpanStyle adds nothing, so this text takes the color and size passed to
                // Text.
                withStyle(style = SpanStyle()) {
                    append("Пороговое значение угла, при достижении которого" +
                            "датчик переи\u0306дет в состояние ")
                }

                withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                    append("«нет сработки» ")
                }

                withStyle(style = SpanStyle()) {
                    append("мгновенно")
                }
            },
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        Row(
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(painter =  painterResource(R.drawable.manual_yellow_line), contentDescription = "Yellow Line")

            Spacer(modifier = Modifier.width(10.dp))

            Text(text = buildAnnotatedString {
                withStyle(style = SpanStyle()) {
                    append("Пороговое значение угла, при достижении которого датчик переи\u0306дет в состояние ")
                }

                withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                    append("«нет сработки» ")
                }

                withStyle(style = SpanStyle()) {
                    append("после задержки отключения сработки.")
                }
            },
                modifier = Modifier.weight(3f),
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(15.dp))

        // Crop fills the full width and cuts off any overflow instead of leaving empty bars.
        Image(painter = painterResource(R.drawable.bas_manual_bucket_tilt_slide_3_1), contentDescription = "Bucket",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, bottom = 20.dp),
            contentScale = ContentScale.Crop
        )
    }
}
