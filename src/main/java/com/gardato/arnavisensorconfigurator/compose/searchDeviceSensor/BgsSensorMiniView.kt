/*
 * Draws a compact rounded card summarizing one BGS sensor: an icon on the left, then the address
 * above a row with battery percentage, a fixed "BGS" label and signal strength. All values arrive
 * as parameters, and the card keeps no state of its own.
 */
package com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.gardato.arnavisensorconfigurator.data.BgsDeviceMiniData
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

import java.util.Locale

/**
 * Every parameter has a default, so the previews below can call it with no data. Battery and
 * signal then show as "0%" and "0dB".
 */
@Composable
fun BgsSensorMiniView(address: String = "00:00:00:00:00:00", data: BgsDeviceMiniData? = null, batValue: Double = 0.0, isMini: Boolean=false, fwValue: Double = 0.0, signalValue: Int = 0) {

    val bgsData = data ?: BgsDeviceMiniData(0.0, 0.0)

    // The clip comes before the background so the fill takes the 25dp rounded shape. Padding
    // placed after the background works as inner spacing inside the card.
    Row(modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(25.dp))
        .background(colorResource(R.color.primary_light))
        .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically) {

        // A fixed 80dp column centers the 50dp icon, so the text column starts at the same x
        // position on every card.
        Column(modifier = Modifier.width(80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.bgs_icon),
                contentDescription = null,
                modifier = Modifier.size(50.dp)
            )
        }

        Spacer(modifier = Modifier.size(5.dp))
        Column(horizontalAlignment = Alignment.Start) {
            ResponsiveTextView(
                text = address,
                textStyle = TextStyle(
                    color = colorResource(id = R.color.text1),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
                modifier = Modifier.padding(start = 7.dp)
            )

            Spacer(modifier = Modifier.size(10.dp))

            // The 220dp cap bounds the row, and the two weighted spacers split whatever width is
            // left after the battery, label and signal groups.
            Row(modifier = Modifier.widthIn(max=220.dp), verticalAlignment = Alignment.CenterVertically) {
                // BATTERY INDICATOR
                Image(
                    painter = painterResource(id = R.drawable.battery_indicator),
                    contentDescription = null,
                    modifier = Modifier.size(25.dp)
                )
                Spacer(modifier = Modifier.size(1.dp))
                // "%.0f" rounds to a whole number, so a batValue of 87.6 shows as "88%". Locale.US
                // keeps the digit formatting independent of the device locale.
                Text(
                    text = String.format(Locale.US, "%.0f", batValue) + "%",
                    color=colorResource(id = R.color.text1),
                    fontSize = 15.sp
                )

                // This spacer and the one after the label carry equal weight 1f, so "BGS" gets
                // equal gaps on both sides.
                Spacer(modifier = Modifier.weight(1f))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "BGS",
                        color = colorResource(id = R.color.text1),
                        fontSize = 15.sp
                    )
                }
                Spacer(modifier = Modifier.weight(1f))

                // SIGNAL STRENGTH INDICATOR
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is picked from the raw signalValue, the same number printed next to
                    // it, so the icon and the text always describe one reading.
                    Image(
                        painter = painterResource(id = UtilsService.getSigIconByValue(signalValue)),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp)
                    )
                    Spacer(modifier = Modifier.size(3.dp))
                    // The value is printed unscaled with a "dB" suffix, so -70 shows as "-70dB".
                    Text(
                        text = "${signalValue}dB",
                        color = colorResource(id = R.color.text1),
                        fontSize = 15.sp
                    )
                }
            }
        }
    }

}

/**
 * Renders the card with every default inside the app theme.
 */
@Preview(showBackground = true)
@Composable
fun BgsSensorMiniViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorMiniView(isMini = false)
    }
}

/**
 * Renders the card with every default except isMini set to true.
 */
@Preview(showBackground = true)
@Composable
fun BgsSensorMiniViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BgsSensorMiniView(isMini = true)
    }
}
