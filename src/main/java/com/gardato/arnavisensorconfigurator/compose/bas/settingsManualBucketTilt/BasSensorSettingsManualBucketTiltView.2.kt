package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucketTilt

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.red1

val basSensorSettingsManualBucketTiltViewLambda1 = { }
val basSensorSettingsManualBucketTiltViewLambda3 = { }

/**
 * Step 1 is the first step. Back there cancels the flow instead of moving to step 0, so this path
 * never takes step below 1.
 */
fun backClick(step: MutableIntState, onCancelEvent: () -> Unit) {
    if (step.intValue == 1) {
        onCancelEvent()
    } else {
        step.intValue--
    }
}

/**
 * Keep this condition matched with backClick so the red "Отмена" label shows exactly when a click
 * would cancel. Reading intValue here makes the label recompose whenever the step changes.
 */
@Composable
fun RowScope.BackButtonLabel(step: MutableIntState) {
    Text(
        text = if (step.intValue == 1) "Отмена" else "Назад",
        color = if (step.intValue == 1) red1 else colorResource(id = R.color.blue),
        fontSize = 15.sp
    )
}

/**
 * Equality with maxSteps is the only confirm condition. On the last step Next confirms instead of
 * advancing, so this path never takes step past maxSteps.
 */
fun nextClick(step: MutableIntState, maxSteps: MutableIntState, onConfirmEvent: () -> Unit) {
    if (step.intValue == maxSteps.intValue) {
        onConfirmEvent()
    } else {
        step.intValue++
    }
}

/**
 * Mirrors nextClick, so "Включить" shows exactly when a click would confirm rather than advance.
 */
@Composable
fun RowScope.NextButtonLabel(step: MutableIntState, maxSteps: MutableIntState) {
    Text(
        text = if (step.intValue == maxSteps.intValue) "Включить" else "Далее",
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp
    )
}

/**
 * This emits its children with no layout of its own, so the caller's layout arranges them.
 */
@Composable
private fun BasSensorSettingsManualBucketTiltStep1View() {
    Image(
        painter = painterResource(id = R.drawable.bas_manual_icon_bucket_1),
        contentDescription = "Bucket",
        modifier = Modifier.size(40.dp)
    )

    Spacer(modifier = Modifier.height(10.dp))

    Text(
        text = "Отвал",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(5.dp))

    Text(
        text = "Данныи\u0306 режим предназначен для контроля работы снегоуборочных машин, греи\u0306деров, бульдозеров и подобнои\u0306 спецтехники.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
}

@Composable
private fun BasSensorSettingsManualBucketTiltStep2View() {
    Text(
        text = "Отвал",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    Text(
        text = "1",
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(id = R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    Text(
        text = "Установить датчик на самую подвижную часть механизма",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )

    Spacer(modifier = Modifier.height(15.dp))

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(id = R.color.primary_light)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Crop scales the picture to cover the padded width. The start and bottom padding leave
        // the rounded background showing only on those sides.
        Image(
            painter = painterResource(id = R.drawable.bas_manual_bucket_tilt_slide_1_1),
            contentDescription = "Angle",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, bottom = 20.dp),
            contentScale = ContentScale.Crop
        )
    }

}
