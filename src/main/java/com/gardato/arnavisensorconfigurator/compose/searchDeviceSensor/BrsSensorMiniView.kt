/*
 * Draws a rounded, tinted card for one sensor. The left column holds a relay icon above a circuit
 * icon, which shows locked or unlocked depending on the data's boolean value. The right column
 * shows the address in bold, and below it one row with battery voltage, firmware number and signal
 * strength. Two previews render the card, once with all defaults and once with sample values.
 */
package com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import com.gardato.arnavisensorconfigurator.data.BrsDeviceMiniData
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

import java.util.Locale

/**
 * Every parameter has a default, so the card can be built with no arguments, as the first preview
 * does.
 */
@Composable
fun BrsSensorMiniView(
    address: String = "00:00:00:00:00:00",
    data: BrsDeviceMiniData? = null,
    batValue: Double = 0.0,
    fwValue: Double = 0.0,
    signalValue: Int = 0
) {
    // When data is null, a BrsDeviceMiniData built from false is used instead, so the circuit icon
    // falls back to the unlocked image.
    val sensorData = data ?: BrsDeviceMiniData(false)

    // Modifier order matters here: clipping comes before the background, so the fill gets the
    // rounded corners, and padding comes after it, so the 15dp gap sits inside the coloured area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape = RoundedCornerShape(25.dp))
            .background(color = colorResource(R.color.primary_light))
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 80dp width makes the text column start at the same horizontal offset whatever
        // size the icons have.
        Column(
            modifier = Modifier.width(80.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.indicator_relay),
                contentDescription = null,
                modifier = Modifier.size(40.dp)
            )
            Spacer(modifier = Modifier.size(10.dp))
            // A true value selects the locked circuit image and false selects the unlocked one.
            Image(
                painter = painterResource(id = if(sensorData.value) R.drawable.indicator_circuit_locked_white else R.drawable.indicator_circuit_unlocked_white),
                contentDescription = null,
                modifier = Modifier.width(55.dp)
            )
        }

        Spacer(modifier = Modifier.size(5.dp))

        Column(
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            ResponsiveTextView(
                text = address,
                modifier = Modifier.padding(start = 7.dp),
                textStyle = TextStyle(
                    color = colorResource(R.color.text1),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            Spacer(modifier = Modifier.size(10.dp))

            // The row is capped at 220dp, and the two weight(1f) spacers split the leftover width
            // equally, which spreads the three groups across it.
            Row(
                modifier = Modifier.widthIn(max=220.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = R.drawable.battery_indicator),
                        contentDescription = null,
                        modifier = Modifier.size(25.dp)
                    )

                    Spacer(modifier = Modifier.size(1.dp))

                    // Locale.US keeps a dot as the decimal separator, and %.1f rounds to one
                    // place, so 2.1 shows as "2.1V" and 3.14159 as "3.1V".
                    Text(text = String.format(Locale.US, "%.1f", batValue) + "V", color = colorResource(R.color.text1), fontSize = 15.sp)
                }

                Spacer(modifier = Modifier.weight(1f))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The firmware value is also rounded to one decimal, so the preview's 0.31
                    // appears as "FW 0.3".
                    Text(text = "FW "+String.format(Locale.US, "%.1f", fwValue), color = colorResource(R.color.text1), fontSize = 15.sp)
                }

                Spacer(modifier = Modifier.weight(1f))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The signal icon resource is chosen by UtilsService from the same integer
                    // that is printed beside it.
                    Image(
                        painter = painterResource(id = UtilsService.getSigIconByValue(signalValue)),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp)
                    )

                    Spacer(modifier = Modifier.size(3.dp))

                    // The integer is printed unchanged with a "dB" suffix, for example -71 becomes
                    // "-71dB".
                    Text(text = signalValue.toString()+"dB", color = colorResource(R.color.text1), fontSize = 15.sp)
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun BrsSensorMiniViewPreview() {
    ArnaviSensorConfiguratorTheme {
        // With defaults only, this shows the all-zero address, the unlocked icon, "0.0V", "FW 0.0"
        // and "0dB".
        BrsSensorMiniView()
    }
}

@Preview(showBackground = true)
@Composable
fun BrsSensorMiniViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        // This call leaves data null, so the icon stays unlocked while the address, voltage,
        // firmware and signal text show sample values.
        BrsSensorMiniView(
            address = "11:22:33:44:55:66",
            batValue = 2.1,
            fwValue = 0.31,
            signalValue = -71,
        )
    }
}
