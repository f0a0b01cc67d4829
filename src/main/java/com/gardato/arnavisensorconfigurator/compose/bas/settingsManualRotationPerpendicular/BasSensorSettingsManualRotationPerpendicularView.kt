package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationPerpendicular

import android.content.res.Configuration
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.red1

@Composable
fun BasSensorSettingsManualRotationPerpendicularView(
    onCancelEvent: () -> Unit,
    onConfirmEvent: () -> Unit,
) {

    // Current page, kept in 1..maxSteps by the two buttons. It is held by remember, so it restarts
    // at 1 whenever the dialog leaves composition and is shown again.
    var step by remember { mutableIntStateOf(1) }

    // Never reassigned. On the last step "Next" calls onConfirmEvent instead of incrementing, so
    // step never exceeds 2. Adding a page means raising this and adding a branch to the when
    // below.
    val maxSteps by remember { mutableIntStateOf(2) }

    // onDismissRequest does nothing, so an outside tap or the back gesture leaves the dialog open.
    // It closes only through onCancelEvent or onConfirmEvent, and the caller must stop showing it
    // there.
    AlertDialog(
        onDismissRequest = { },
        title = {
            Text(
                text = "Параметры",
                color = colorResource(R.color.blue),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    if (step == maxSteps) onConfirmEvent()
                    else step++
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 8.dp,
                    hoveredElevation = 8.dp,
                    pressedElevation = 8.dp,
                    focusedElevation = 8.dp,
                ),
                shape = RoundedCornerShape(20.dp)
            ) {
                // Uses the same step == maxSteps test as onClick, so the label switches to the
                // confirm text exactly when a press will confirm.
                Text(
                    text = if (step == maxSteps) "Включить" else "Далее",
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )
            }
        },
        dismissButton = {
            Button(
                onClick = {
                    if (step == 1) onCancelEvent()
                    else step--
                },
            ) {
                // Step 1 shows the cancel text in red1 because a press there calls onCancelEvent.
                // Later steps show the back label in blue and only decrement.
                Text(
                    text = if (step == 1) "Отмена" else "Назад",
                    color = if (step == 1) red1 else colorResource(R.color.blue),
                    fontSize = 15.sp
                )
            }
        },
        text = {
            AnimatedContent(targetState = step, label = "manualRotationView") { st ->
                when (st) {
                    // The when has no else branch, so a step value without a branch renders empty
                    // content.
                    1 -> BasSensorSettingsManualRotationPerpendicularStep1View()
                    2 -> BasSensorSettingsManualRotationPerpendicularStep2View()
                }
            }
        }
    )
}

@Composable
private fun BasSensorSettingsManualRotationPerpendicularStep1View(
) {
    Image(
        painter = painterResource(R.drawable.bas_manual_icon_rotation_left),
        contentDescription = "Angle",
        modifier = Modifier.size(40.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        text = "Вращение\nперпендикулярно оси",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp
    )
    Spacer(modifier = Modifier.height(5.dp))
    Text(
        text = "Применяется для контроля работы бетоносмесителеи\u0306 " +
                "при расположении датчика параллельно оси вращения цистерны.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
    Spacer(modifier = Modifier.height(20.dp))
    Image(
        painter = painterResource(R.drawable.manual_warning_icon),
        contentDescription = "Warning",
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        text = "Необходимо строго соблюдать ориентацию корпуса датчика при установке " +
                "в данном режиме для корректного определения направления вращения цистерны.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
}

@Composable
private fun BasSensorSettingsManualRotationPerpendicularStep2View(
) {
    Image(
        painter = painterResource(R.drawable.bas_manual_icon_rotation_right),
        contentDescription = "Angle",
        modifier = Modifier.size(40.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        text = "Вращение\nпараллельно оси",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp
    )
    Spacer(modifier = Modifier.height(5.dp))
    Text(
        text = "Применяется для контроля работы бетоносмесителей " +
                "при положении датчика параллельно оси вращения чистерны.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
    Spacer(modifier = Modifier.height(20.dp))
    Image(
        painter = painterResource(R.drawable.manual_warning_icon),
        contentDescription = "Warning",
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        text = "Необходимо строго соблюдать ориентацию корпуса датчика при установке " +
                "в данном режиме для корректного определения направления вращения чистерны.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
}

/**
 * Light and dark previews share one device spec so the two renders compare at equal size.
 */
@Preview(
    showBackground = true,
    showSystemUi = true,
    device = "spec:width=411dp,height=823dp,dpi=420",
    uiMode = Configuration.UI_MODE_NIGHT_NO
)
@Preview(
    showBackground = true,
    showSystemUi = true,
    device = "spec:width=411dp,height=823dp,dpi=420",
    uiMode = Configuration.UI_MODE_NIGHT_YES
)
@Composable
private fun BasSensorSettingsManualRotationPerpendicularViewsPreview() {
    // The callbacks are empty, and step starts at 1, so the static preview shows only the first
    // page.
    BasSensorSettingsManualRotationPerpendicularView(
        onCancelEvent = {

        },
        onConfirmEvent = {
        }
    )
}
