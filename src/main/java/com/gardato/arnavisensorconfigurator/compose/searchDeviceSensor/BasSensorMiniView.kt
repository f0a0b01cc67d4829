/*
 * Draws one compact, rounded card for a BAS sensor, built from the values passed in, with no state
 * of its own. A fixed-width left column shows the sensor icon and a text label for the device
 * mode. A right column shows the address in bold and, below it, a row of metrics. The isMini flag
 * alone decides whether that row shows battery volts with the firmware version, or battery percent
 * with a MINI label. The signal strength is shown after either branch. Two previews at the end of
 * the file render the regular layout and the mini layout in light and dark themes.
 */
package com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.extension.ResponsiveTextView
import com.gardato.arnavisensorconfigurator.data.BasDeviceMiniData
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

import java.util.Locale

/**
 * Компактное представление BAS‑датчика, отображающее ключевую информацию о состоянии.
 *
 * Макет содержит:
 * - иконку датчика и подпись текущего режима,
 * - MAC‑адрес,
 * - уровень заряда батареи,
 * - версию прошивки (или пометку MINI для мини‑версии),
 * - уровень сигнала (dB).
 *
 * @param address MAC‑адрес датчика.
 * @param data данные о режиме устройства (можно не передавать — тогда используется значение по умолчанию).
 * @param batValue текущий уровень заряда батареи (В для обычной версии, % для мини‑версии).
 * @param isMini признак мини‑версии устройства.
 * @param fwValue версия прошивки устройства.
 * @param signalValue уровень сигнала (dB).
 */
@Composable
fun BasSensorMiniView(
    address: String = "00:00:00:00:00:00",
    data: BasDeviceMiniData? = null,
    batValue: Double = 0.0,
    isMini: Boolean = false,
    fwValue: Double = 0.0,
    signalValue: Int = 0
) {
    // A null data argument is replaced with BasDeviceMiniData(0), so the mode lookup below always
    // has an object to read and never needs a null check.
    val data = data ?: BasDeviceMiniData(0)
    // The order of the modifiers matters here. clip comes before background, so the colour fills
    // only the 25dp rounded shape. padding comes after background, so the 15dp gap stays inside
    // the coloured area.
    Row(modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(25.dp))
        .background(colorResource(R.color.primary_light))
        .padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically)
    {
        // The fixed 80dp width keeps the icon and mode column the same size on every card,
        // whatever the length of the mode label.
        Column(modifier = Modifier
            .width(80.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.bas_white),
                contentDescription = null,
                modifier = Modifier.size(35.dp))
            Spacer(modifier = Modifier.size(10.dp))
            // Known mode codes map to Russian labels, and codes 4 and 5 share the same rotation
            // label. Any other code falls through and shows its number as text, so mode 7 displays
            // as "7".
            val bas_mode = when (data.mode) {
                0 -> "склад"
                4 -> "вращение"
                5 -> "вращение"
                6 -> "угол"
                10 -> "отвал"
                9 -> "ковш"
                32 -> "вибрация"
                else -> {
                    data.mode.toString()
                }
            }
            ResponsiveTextView(
                text = bas_mode,
                textAlign = TextAlign.Start,
                textStyle = TextStyle(
                    color = colorResource(R.color.text1),
                    fontSize = 14.sp,
                    lineHeight = 14.sp
                ),
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.size(5.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start)
        {
            ResponsiveTextView(
                modifier = Modifier.padding(start = 7.dp),
                text= address,
                textStyle = TextStyle(
                    color = colorResource(R.color.text1),
                    fontWeight = FontWeight.Bold,
                    fontSize = 22.sp
                )
            )
            Spacer(modifier = Modifier.size(10.dp))
            // The metrics row is capped at 220dp. The Modifier.weight(1f) spacers inside it share
            // whatever width is left over equally, which pushes the battery, firmware or MINI, and
            // signal groups apart.
            Row(
                modifier = Modifier.widthIn(max = 220.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start)
            {
                // Only the regular branch uses fwValue. In the mini branch, batValue is read as a
                // percentage rather than volts.
                if (!isMini) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.battery_indicator),
                            contentDescription = null,
                            modifier = Modifier.size(25.dp)
                        )
                        Spacer(modifier = Modifier.size(1.dp))
                        Text(
                            text = "${String.format(Locale.US, "%.1f", batValue)}V",
                            color = colorResource(id = R.color.text1),
                            fontSize = 15.sp,
                        )
                    }
                    // This weighted spacer and the one after the if/else are both in the same row,
                    // so they split the free space between them in equal parts.
                    Spacer(modifier = Modifier.weight(1f))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = "FW ${String.format(Locale.US, "%.1f", fwValue)}",
                            color = colorResource(id = R.color.text1),
                            fontSize = 15.sp,
                        )
                    }
                }
                else {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.battery_indicator),
                            contentDescription = null,
                            modifier = Modifier.size(25.dp)
                        )
                        Spacer(modifier = Modifier.size(1.dp))
                        Text(
                            text = "${String.format(Locale.US, "%.0f", batValue)}%",
                            color = colorResource(id = R.color.text1),
                            fontSize = 15.sp,
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "MINI",
                            color = colorResource(id = R.color.text1),
                            fontSize = 15.sp,
                        )
                    }
                }
                // This spacer sits outside the branch, so the signal group stays at the right end
                // of the row in both layouts.
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The signal icon resource is chosen by UtilsService.getSigIconByValue from
                    // the same integer that is printed beside it.
                    Image(
                        painter = painterResource(id = UtilsService.getSigIconByValue(signalValue)),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp)
                    )
                    Spacer(modifier = Modifier.size(3.dp))
                    // The signal value is printed as a raw integer with no formatting, so -60
                    // becomes "-60dB".
                    Text(
                        text = "${signalValue}dB",
                        color = colorResource(id = R.color.text1),
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}

/**
 * Renders the regular layout in both light and dark themes. With data left out, the mode falls
 * back to the default object created above.
 */
@PreviewLightDark
@Composable
fun BasSensorMiniViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorMiniView(
            address = "AA:BB:CC:DD:EE:FF",
            batValue = 4.023,
            isMini = false,
            fwValue = 3.2,
            signalValue = -60
        )
    }
}

/**
 * Renders the mini layout. fwValue is passed but is not shown, because this branch prints MINI
 * instead of the firmware version.
 */
@PreviewLightDark
@Composable
fun BasSensorMiniViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorMiniView(
            address = "AA:BB:CC:DD:EE:FF",
            batValue = 80.0,
            isMini = true,
            fwValue = 3.2,
            signalValue = -60
        )
    }
}
