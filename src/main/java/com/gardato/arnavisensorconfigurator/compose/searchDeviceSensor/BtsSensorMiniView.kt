/*
 * Renders a compact card for one found temperature sensor. The left column shows the temperature.
 * To its right are the address and, below it, a status row. The isMini flag decides what the
 * status row shows for the battery and for the middle slot. Every shown value comes straight from
 * the parameters, and a null data falls back to a zero reading, so the card always renders. Two
 * previews call the composable once for each mode, inside the app theme.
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.extension.ResponsiveTextView
import com.gardato.arnavisensorconfigurator.data.BtsDeviceMiniData
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

import java.util.Locale

/**
 * Every parameter has a default, so a caller can pass only the values it has. Missing numbers then
 * render as zeros.
 */
@Composable
fun BtsSensorMiniView(
    address: String = "00:00:00:00:00:00",
    data: BtsDeviceMiniData? = null,
    batValue: Double = 0.0,
    isMini: Boolean = false,
    fwValue: Double = 0.0,
    signalValue: Int = 0,
) {

    // A null data becomes a zero reading, so the temperature column shows "0.0 °C" instead of
    // staying empty.
    val sensorData = data ?: BtsDeviceMiniData(0.0)

    Row(modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(25.dp))
        .background(colorResource(R.color.primary_light))
        .padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // The fixed 80.dp width keeps this column the same size whatever the temperature text is.
        Column(modifier = Modifier.width(80.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Locale.US forces a dot as the decimal separator on any device locale. One decimal is
            // kept, so 28.0 gives "28.0" and 23.46 gives "23.5".
            val valueStr = "%.1f".format(Locale.US, sensorData.value)
            Image(painter = painterResource(R.drawable.thermometer_white), contentDescription = null, modifier  = Modifier.size(35.dp))
            Spacer(modifier = Modifier.size(10.dp))
            Text(text = "$valueStr °C",  fontSize = 16.sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.text1))
        }
        Spacer(modifier = Modifier.size(5.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ResponsiveTextView(
                text = address,
                textStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.text1)),
                modifier = Modifier.padding(start = 7.dp)
            )
            Spacer(modifier = Modifier.size(10.dp))
            // The row is capped at 220.dp. The weighted spacers inside it share whatever width the
            // three groups leave free.
            Row(verticalAlignment = Alignment.CenterVertically ,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.widthIn(max = 220.dp)) {

                // In full mode the battery is printed as volts with one decimal, followed by the
                // firmware number. For example, 3.6 gives "3.6V" and fwValue 10.0 gives "FW 10.0".
                if (!isMini) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val batValueStr = "%.1f".format(Locale.US, batValue)
                        Image(painter = painterResource(R.drawable.battery_indicator), contentDescription = null, modifier = Modifier.size(25.dp))
                        Spacer(modifier = Modifier.size(1.dp))
                        Text(text = "${batValueStr}V", fontSize = 15.sp, color = colorResource(R.color.text1))
                    }

                    // This spacer and the one before the signal group both have weight 1f, so the
                    // free width is split equally between the two gaps.
                    Spacer(modifier = Modifier.weight(1f))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val fwValueStr = "%.1f".format(Locale.US, fwValue)
                        Text(text = "FW $fwValueStr", fontSize = 15.sp, color = colorResource(R.color.text1))
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // In mini mode the battery is shown as a whole percentage. The formatter
                        // rounds half up, so 34.0 gives "34%" and 34.6 gives "35%".
                        val batValueStr = "%.0f".format(Locale.US, batValue)
                        Image(painter = painterResource(R.drawable.battery_indicator), contentDescription = null, modifier = Modifier.size(25.dp))
                        Spacer(modifier = Modifier.size(1.dp))
                        Text(text = "$batValueStr%", fontSize = 15.sp, color = colorResource(R.color.text1))
                    }

                    Spacer(modifier = Modifier.weight(1f))
                    // The "MINI" label takes the firmware slot, so both branches keep the same
                    // three-group layout.
                    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "MINI", fontSize = 15.sp, color = colorResource(R.color.text1))
                    }
                }

                // This weighted spacer pushes the signal group toward the right end of the capped
                // row.
                Spacer(modifier = Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    // The icon is picked from signalValue by UtilsService.getSigIconByValue. The
                    // number itself is printed unchanged with a "dB" suffix, so -10 gives "-10dB".
                    Image(painter = painterResource(id = UtilsService.getSigIconByValue(signalValue)), contentDescription = null, modifier = Modifier.size(15.dp))
                    Spacer(modifier = Modifier.size(3.dp))
                    Text(text = "${signalValue}dB",fontSize = 15.sp, color = colorResource(R.color.text1))
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun BtsSensorMiniViewPreview() {
    ArnaviSensorConfiguratorTheme {
        // This previews full mode. The battery value is printed as given, so 1930.0 renders as
        // "1930.0V".
        BtsSensorMiniView(
            address = "00:11:22:33:44:55",
            data = BtsDeviceMiniData(28.0),
            batValue = 1930.0,
            fwValue = 10.0,
            signalValue = -10,
        )
    }
}

@Preview(showBackground = true)
@Composable
fun BtsSensorMiniViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        // This previews mini mode with the same reading and signal. 34.0 renders as "34%", and
        // "MINI" appears where the firmware would be.
        BtsSensorMiniView(
            address = "66:77:88:99:AA:BB",
            data = BtsDeviceMiniData(28.0),
            batValue = 34.0,
            fwValue = 10.0,
            isMini = true,
            signalValue = -10,
        )
    }
}
