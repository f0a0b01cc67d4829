/*
 * Draws a rounded card that summarises one scanned sensor. On the left is a fuel icon with its
 * reading; on the right is the address above a row of battery, firmware or MINI label, and signal
 * strength. The isMini flag switches between two layouts: the full one shows the reading, battery
 * in volts with one decimal and the firmware version, while the mini one hides the reading, shows
 * battery as a whole percentage and puts a MINI label where firmware would be. Every number is
 * formatted with Locale.US, and the two previews at the end render one card of each layout.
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
import com.gardato.arnavisensorconfigurator.data.BlsDeviceMiniData
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Stateless: everything shown comes from the parameters, so the caller must pass new values to
 * change the card.
 */
@Composable
fun BlsSensorMiniView(
    address: String = "00:00:00:00:00:00",
    data: BlsDeviceMiniData? = null,
    batValue: Double = 0.0,
    isMini: Boolean = false,
    fwValue: Double = 0.0,
    signalValue: Int = 0
) {
    // A null data falls back to a reading of 0.0, so the full layout then prints "0.0 %" rather
    // than the error label; the local name shadows the parameter, so every later use sees a
    // non-null value.
    val data = data ?: BlsDeviceMiniData(0.0)

    // Modifier order matters: clip comes before background so the colour gets rounded corners, and
    // padding comes after background so the 15dp inset stays inside the coloured area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape = RoundedCornerShape(25.dp))
            .background(colorResource(id = R.color.primary_light))
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The fixed 80dp width keeps the address column at the same horizontal position whatever
        // the reading text's length.
        Column(
            modifier = Modifier.width(80.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.fuel_indicator),
                contentDescription = null,
                modifier = Modifier.size(35.dp)
            )
            // Only the full layout shows the numeric reading under the icon.
            if (!isMini) {
                Spacer(modifier = Modifier.size(10.dp))
                // A negative reading shows a fixed error label instead of a number. Otherwise it
                // gets one decimal with Locale.US, so the separator stays a dot even under a
                // locale such as ru that uses a comma; for example 12.34 becomes "12.3 %".
                Text(
                    text = if (data.value < 0.0) "ошибка" else "${
                        String.format(
                            java.util.Locale.US,
                            "%.1f",
                            data.value
                        )
                    } %",
                    color = colorResource(id = R.color.text1),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(modifier = Modifier.size(5.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ResponsiveTextView(
                modifier = Modifier.padding(start = 7.dp),
                text = address,
                textStyle = TextStyle(
                    color = colorResource(id = R.color.text1),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.size(10.dp))
            // The row is capped at 220dp, and the weighted spacers share whatever width is left
            // between the groups.
            Row(
                modifier = Modifier.widthIn(max = 220.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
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
                        // Full layout treats batValue as volts, for example 3.4 becomes "3.4V".
                        Text(
                            text = "${
                                String.format(
                                    java.util.Locale.US,
                                    "%.1f",
                                    batValue
                                )
                            }V",
                            color = colorResource(id = R.color.text1),
                            fontSize = 15.sp
                        )
                    }
                    // Together with the spacer before the signal group, both at weight 1f, the
                    // leftover width is split equally, so the firmware group sits midway between
                    // battery and signal.
                    Spacer(modifier = Modifier.weight(1f))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = "FW ${
                                String.format(
                                    java.util.Locale.US,
                                    "%.1f",
                                    fwValue
                                )
                            }",
                            color = colorResource(id = R.color.text1),
                            fontSize = 15.sp
                        )
                    }
                } else {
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
                        // The same batValue is printed here as a rounded whole percentage, so 3.9
                        // becomes "4%"; only the layout decides which unit the number is shown in.
                        Text(
                            text = "${
                                String.format(
                                    java.util.Locale.US,
                                    "%.0f",
                                    batValue
                                )
                            }%",
                            color = colorResource(id = R.color.text1),
                            fontSize = 15.sp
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
                            fontSize = 15.sp
                        )
                    }
                }

                // This spacer belongs to both branches, so the signal group is always pushed to
                // the row's right side.
                Spacer(modifier = Modifier.weight(1f))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The icon is picked by UtilsService.getSigIconByValue from the same
                    // signalValue that is printed beside it, so the two always match.
                    Image(
                        painter = painterResource(id = UtilsService.getSigIconByValue(signalValue)),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp)
                    )
                    Spacer(modifier = Modifier.size(3.dp))
                    // The value is printed as a raw integer with no formatting, for example -69
                    // becomes "-69dB".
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
 * Renders the mini layout under the ru locale. The 5236.0 reading is not shown because that layout
 * hides it, and battery 3.9 appears as "4%".
 */
@Preview(showBackground = true, locale = "ru")
@Composable
fun BlsSensorMiniViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BlsSensorMiniView(
            address = "AA BB CC DD EE FF",
            data = BlsDeviceMiniData(5236.0),
            batValue = 3.9,
            isMini = true,
            fwValue = 3.5,
            signalValue = -69
        )
    }
}

/**
 * Renders the full layout. The card reads "4999.0 %", "3.4V", "FW 3.5" and "-56dB".
 */
@Preview(showBackground = true, name = "Small Preview")
@Composable
fun BlsSensorMiniViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BlsSensorMiniView(
            address = "AA BB CC DD EE FF",
            data = BlsDeviceMiniData(4999.0),
            batValue = 3.4,
            isMini = false,
            fwValue = 3.5,
            signalValue = -56
        )
    }
}
