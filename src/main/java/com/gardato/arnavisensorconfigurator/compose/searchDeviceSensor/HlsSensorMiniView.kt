/*
 * Renders one compact sensor card as a rounded horizontal row. The left side is a fixed-width
 * column with a fuel icon and, unless isMini is set, the level taken from data. The right side
 * shows the address above a line with the battery voltage, then either the firmware version or a
 * MINI label, and then the signal icon with its dB value. Every value comes in as a parameter, so
 * the card shows only what the caller passes. Two previews render it with all defaults, one at
 * normal width and one at 220 dp.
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
import com.gardato.arnavisensorconfigurator.data.HlsDeviceMiniData
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

import java.util.Locale

/**
 * Every parameter has a default, so the card can be called with no arguments, as the previews do.
 */
@Composable
fun HlsSensorMiniView(
    address: String = "00:00:00:00:00:00",
    data: HlsDeviceMiniData? = null,
    batValue: Double = 0.0,
    isMini: Boolean = false,
    fwValue: Double = 0.0,
    signalValue: Int = 0,
) {

    // A null data falls back to a value of 0.0, so the card then shows "0.0 %" rather than the
    // error label.
    val sensorData = data ?: HlsDeviceMiniData(0.0)

    // The clip comes before the background, so the fill is drawn inside the 25 dp rounded corners.
    // The padding comes after the background, so it insets the content and not the coloured area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(25.dp))
            .background(color = colorResource(R.color.primary_light))
            .padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 80 dp width keeps the right column at the same offset whatever the length of
        // the level text.
        Column(
            modifier = Modifier.width(80.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painterResource(R.drawable.fuel_indicator),
                modifier = Modifier.size(35.dp),
                contentDescription = null
            )
            if (!isMini) {
                Spacer(modifier = Modifier.size(10.dp))
                // Any negative level is shown as the fixed text label instead of a number.
                // Otherwise Locale.US keeps the separator a dot: 45.678 gives "45.7 %" even where
                // the device locale would write "45,7".
                val strVal = if (sensorData.value < 0.0) "ошибка" else "${
                    String.format(
                        Locale.US, "%.1f", sensorData.value
                    )
                } %"
                Text(
                    text = strVal, color = colorResource(R.color.text1), fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(modifier = Modifier.size(5.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ResponsiveTextView(
                text = address,
                textStyle = TextStyle(
                    color = colorResource(R.color.text1),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                ),
                modifier = Modifier.padding(start = 7.dp)
            )
            Spacer(modifier = Modifier.size(10.dp))
            // The bottom line is capped at 220 dp, so the weighted spacers spread its items over
            // at most that width.
            Row(
                modifier = Modifier.widthIn(max = 220.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In full mode the middle slot shows the firmware version, so fwValue 2.0 gives
                // "FW 2.0". In mini mode it shows the MINI label instead, while the battery group
                // is the same in both branches.
                if (!isMini) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painterResource(R.drawable.battery_indicator),
                            modifier = Modifier.size(25.dp),
                            contentDescription = null
                        )
                        Spacer(modifier = Modifier.size(1.dp))
                        // The voltage is shown with one decimal and a V suffix, so 3.61 gives
                        // "3.6V".
                        Text(
                            text = "${
                                String.format(
                                    Locale.US, "%.1f", batValue
                                )
                            }V",
                            color = colorResource(R.color.text1),
                            fontSize = 15.sp
                        )
                    }
                    // This spacer and the one after the branch both have weight 1, so the leftover
                    // width is split equally and the middle item sits between the battery and
                    // signal groups.
                    Spacer(modifier = Modifier.weight(1f))
                    Row(
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment
                            .CenterVertically
                    ) {
                        Text(
                            text = "FW ${String.format(Locale.US, "%.1f", fwValue)}",
                            color = colorResource(R.color.text1),
                            fontSize = 15.sp
                        )
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painterResource(R.drawable.battery_indicator),
                            modifier = Modifier.size(25.dp),
                            contentDescription = null
                        )
                        Spacer(modifier = Modifier.size(1.dp))
                        Text(
                            text = "${
                                String.format(
                                    Locale.US, "%.1f", batValue
                                )
                            }V",
                            color = colorResource(R.color.text1),
                            fontSize = 15.sp
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    Row(
                        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment
                            .CenterVertically
                    ) {
                        Text(
                            text = "MINI", color = colorResource(R.color.text1), fontSize = 15.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is chosen by UtilsService from the raw signalValue and used as a
                    // drawable resource id. The number beside it is printed as is, so -70 gives
                    // "-70dB".
                    Image(
                        painterResource(UtilsService.getSigIconByValue(signalValue)),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp)
                    )
                    Spacer(modifier = Modifier.size(3.dp))
                    Text(
                        text = "${signalValue}dB", color = colorResource(R.color.text1),
                        fontSize = 15.sp
                    )
                }
            }
        }
    }
}

/**
 * Uses only the defaults, so it shows the zero address, "0.0 %", "0.0V", "FW 0.0" and "0dB".
 */
@Preview(showBackground = true, backgroundColor = 0xFFCCCCCC)
@Composable
fun HlsSensorMiniViewPreview() {
    ArnaviSensorConfiguratorTheme {
        HlsSensorMiniView()
    }
}

/**
 * Shows the same default card limited to 220 dp wide, to check the layout on a narrow width.
 */
@Preview(showBackground = true, backgroundColor = 0xFFCCCCCC, widthDp = 220)
@Composable
fun HlsSensorMiniViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        HlsSensorMiniView()
    }
}
