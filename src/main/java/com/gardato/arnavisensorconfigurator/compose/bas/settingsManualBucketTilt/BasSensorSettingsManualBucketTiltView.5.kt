package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucketTilt

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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

// Fifth step screen: texts and images that explain the bucket tilt check.
@Composable
private fun BasSensorSettingsManualBucketTiltStep5View() {
    // This function has no container of its own, so its items go into the caller's layout, and the
    // caller's Column decides where they are placed.
    Text(
        text = "Отвал",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Clip comes before background so the blue fill takes the rounded shape. Padding comes after
    // background so the fill also covers the space around the digit.
    Text(
        text = "4",
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(id = R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(20.dp))

    // Clip again precedes background, so the light panel gets 15dp rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(id = R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = buildAnnotatedString {
                // An empty SpanStyle keeps the Text's own color and weight. Only the quoted labels
                // switch to blue bold.
                withStyle(style = SpanStyle()) {
                    append("Убедиться, что при поднятии механизма до значения ")
                }

                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.blue),
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    // The trailing space sits inside the bold span and separates the label from
                    // the next plain span.
                    append("«Нижний угол» ")
                }

                withStyle(style = SpanStyle()) {
                    append("датчик перешел в состояние ")
                }

                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.blue),
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    append("«нет сработки»")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = colorResource(id = R.color.text1),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )

        Spacer(modifier = Modifier.height(5.dp))

        // widthIn must come before fillMaxSize. It first caps the width at 150dp, and the fill
        // then takes that cap. In the other order the fill would fix the width to the parent's,
        // and widthIn could not shrink it. Crop fills the bounds and cuts off any overflow instead
        // of leaving empty bars.
        Image(
            painter = painterResource(id = R.drawable.manual_no_triggering_value),
            contentDescription = "No Triggering",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 150.dp)
                .fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = buildAnnotatedString {
                withStyle(style = SpanStyle()) {
                    append("Убедиться, что при резком поднятии механизма до значения ")
                }

                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.blue),
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    append("«Верхний угол» ")
                }

                withStyle(style = SpanStyle()) {
                    append("датчик мгновенно перешел в состояние ")
                }

                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.blue),
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    append("«нет сработки»")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = colorResource(id = R.color.text1),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )

        Spacer(modifier = Modifier.height(5.dp))

        Text(
            text = buildAnnotatedString {
                withStyle(style = SpanStyle()) {
                    append("Убедиться, что при переводе механизма в рабочее положение, датчик перешел в состояние ")
                }

                // buildAnnotatedString is inline, so colorResource can be called inside its block.
                val boldSpan = SpanStyle(
                    color = colorResource(id = R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                withStyle(style = boldSpan) {
                    append("«сработка».")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = colorResource(id = R.color.text1),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )

        Spacer(modifier = Modifier.height(5.dp))

        Image(
            painter = painterResource(id = R.drawable.manual_triggering_value),
            contentDescription = "Triggering",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 150.dp)
                .fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Spacer(modifier = Modifier.height(15.dp))

        // Padding comes after fillMaxWidth, so it is taken from inside that width. On a wide
        // screen the box is 250dp and the picture 200dp (250 - 50), pushed against the end edge.
        Image(
            painter = painterResource(id = R.drawable.bas_manual_bucket_tilt_slide_3_1),
            contentDescription = "Bucket",
            modifier = Modifier
                .align(Alignment.End)
                .widthIn(max = 250.dp)
                .fillMaxWidth()
                .padding(start = 50.dp, end = 0.dp, top = 0.dp, bottom = 10.dp),
            contentScale = ContentScale.Crop
        )
    }
}
