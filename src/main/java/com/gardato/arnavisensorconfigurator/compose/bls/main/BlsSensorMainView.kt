/*
 * Shows the live readings screen for a BLS sensor, driven by the sharedUiState flow of
 * BlsSharedViewModel: a connection banner, an animated tank gauge, and a column of cards for MAC
 * address, signal, battery, temperature, fuel level and fuel volume. Each new state emission
 * recomposes whatever reads it. The view never writes back to the view model; its only side
 * effects are a clipboard copy and toasts. Navigation goes out through four callbacks. The top-bar
 * button, system back, the connecting overlay and the connection-error effect all end in the same
 * onBackClick.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.main

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.FuelTableSensorNavigationBarView
import com.gardato.arnavisensorconfigurator.compose.wave.WaveView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.blue2
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import java.util.Locale

/**
 * Holds no state of its own beyond the gauge animation and the scroll position, so every value on
 * screen comes from sharedUiState, and changing what is shown means changing what the view model
 * emits. The callbacks default to no-ops, so a caller that omits one gets a tap that does nothing.
 * The DefaultLocale lint check is suppressed for the whole function, while the number formatting
 * below passes Locale.US explicitly.
 */
@SuppressLint("DefaultLocale")
@Composable
fun BlsSensorMainView(
    viewModel: BlsSharedViewModel,
    onBackClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onTableClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
) {
    // Collection follows the lifecycle: while the owner is below STARTED no new values are read,
    // and the screen keeps the last state it received.
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Looked up from the composition's context on every recomposition. It is used only inside the
    // copy-icon click handler further down.
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager


    // Converts the raw fuelValueHeight number to dp and animates toward it whenever the state
    // changes, so the green fill grows or shrinks smoothly instead of jumping. On first
    // composition it starts at the target with no animation. The stabilization branches below test
    // the raw value, not this animated one.
    val fuelValueHeight by animateDpAsState(sharedUiState.fuelValueHeight.dp, label = "")

    // The outer Box exists so the connecting overlay, composed after the Scaffold, is drawn on top
    // of the whole screen, bars included.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.secondary))
                        .statusBarsPadding()
                        .padding(top = 10.dp, bottom = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A transparent button with no content, pinned to the left edge of the bar.
                    // Its 50 by 40 dp area is the tap target that calls onBackClick, and it stays
                    // transparent in both its enabled and disabled colours.
                    Button(
                        onBackClick,
                        Modifier
                            .align(Alignment.CenterStart)
                            .width(50.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) { }

                    // The title reads "current data". It is centred within the same Box as the
                    // back button, so its position does not depend on the button.
                    Text(
                        "ТЕКУЩИЕ ДАННЫЕ",
                        Modifier.align(Alignment.Center),
                        colorResource(R.color.text1),
                        fontSize = 18.sp
                    )
                }
            },
            bottomBar = {
                FuelTableSensorNavigationBarView(
                    0,
                    onSettingsClick = onSettingsClick,
                    onServiceClick = onServiceClick,
                    onTableClick = onTableClick
                )
            }
        ) { innerPadding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.primary))
                    .padding(
                        top = innerPadding.calculateTopPadding(),
                        bottom = innerPadding.calculateBottomPadding()
                    ),
                Arrangement.Top,
                Alignment.CenterHorizontally
            ) {
                // The scrollable content is capped at 500 dp wide and centred by the parent
                // Column, so on wide screens the layout stays in the middle instead of stretching.
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .widthIn(max = 500.dp)
                        .padding(horizontal = 15.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(25.dp))

                    // The labels mean connected, calibration required, error and stabilization.
                    // Any state not listed here, including CONNECTING and CONNECTION_ERROR, falls
                    // to the generic connecting label.
                    Text(
                        text = when (sharedUiState.connectionState) {
                            BleDeviceConnectionState.CONNECTED -> "ПОДКЛЮЧЕНО"
                            BleDeviceConnectionState.NEED_STABILIZATION -> "ТРЕБУЕТСЯ КАЛИБРОВКА"
                            BleDeviceConnectionState.DEVICE_ERROR -> "ОШИБКА"
                            BleDeviceConnectionState.STABILIZATION -> "СТАБИЛИЗАЦИЯ"
                            else -> "ПОДКЛЮЧЕНИЕ"
                        },
                        Modifier
                            .fillMaxWidth()
                            .clip(shape = RoundedCornerShape(12.dp))
                            .background(colorResource(R.color.primary_light))
                            .padding(vertical = 12.dp, horizontal = 15.dp),
                        color = when (sharedUiState.connectionState) {
                            // Colours are grouped more coarsely than the labels. STABILIZATION has
                            // its own label but falls to the else branch and shows blue, like the
                            // connecting state. NEED_STABILIZATION and DEVICE_ERROR both use red1.
                            BleDeviceConnectionState.CONNECTED -> colorResource(R.color.green)
                            BleDeviceConnectionState.NEED_STABILIZATION -> red1
                            BleDeviceConnectionState.DEVICE_ERROR -> red1
                            else -> blue2
                        },
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(35.dp))

                    // The two weight(1f) spacers split the leftover width equally, one before the
                    // gauge and one between the gauge and the readings column, so both blocks
                    // spread apart as the screen widens. The fixed 5 dp spacer keeps a minimum gap
                    // between them.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                    ) {
                        Spacer(Modifier.weight(1f))
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Spacer(Modifier.height(40.dp))
                            // Children of this Box are drawn in order, each over the previous one:
                            // the empty tank outline, the optional wave, the green fill, the
                            // triangle overlay, and the division marks on top. The wave and fill
                            // are bottom-aligned, so their height grows upward from the bottom of
                            // the Box.
                            Box(
                                Modifier,
                                contentAlignment = Alignment.TopCenter
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.fuel_big_empty),
                                    contentDescription = null,
                                    modifier = Modifier.width(150.dp)
                                )
                                // While stabilization is needed, a 130 by 15 dp wave strip is
                                // lifted by the raw fuelValueHeight. At 100 it rises 100 dp and
                                // covers 100 to 115 dp above the Box bottom. At 14 or more the
                                // lift equals the value; below that it gets 14 extra dp, so a
                                // value of 10 lifts it 24 dp, covering 24 to 39 dp.
                                if (sharedUiState.isStabilizationNeed) {
                                    Box(
                                        Modifier
                                            .size(130.dp, 15.dp)
                                            .offset(
                                                x = 0.dp,
                                                y = if (sharedUiState.fuelValueHeight >= 14) {
                                                    (-sharedUiState.fuelValueHeight).toFloat()
                                                        .dp
                                                } else {
                                                    (-sharedUiState.fuelValueHeight - 14).toFloat()
                                                        .dp
                                                }
                                            )
                                            .align(Alignment.BottomCenter),
                                        Alignment.TopStart
                                    ) {
                                        // Offset only moves where the strip is drawn, not the
                                        // space it takes in the Box, so the wave can rise freely
                                        // without pushing the other layers.
                                        WaveView()
                                    }

                                }
                                // The green fill is 130 dp wide and drawn 15 dp above the Box
                                // bottom. Without stabilization its height is the animated value.
                                // With stabilization, 14 dp is taken off: an animated 100 dp gives
                                // an 86 dp bar spanning 15 to 101 dp, one dp into the wave's 100
                                // to 115 dp band.
                                Box(
                                    Modifier
                                        .size(
                                            130.dp, if (sharedUiState.isStabilizationNeed) {
                                                if (sharedUiState.fuelValueHeight >= 14) {
                                                    (fuelValueHeight - 14.dp)
                                                } else {
                                                    // When the raw value is under 14 the fill gets zero
                                                    // height instead of having 14 dp subtracted, so only
                                                    // the wave strip shows.
                                                    0.dp
                                                }


                                            } else {
                                                fuelValueHeight
                                            }
                                        )
                                        .offset(
                                            x = 0.dp,
                                            y = (-15).dp
                                        )
                                        .align(Alignment.BottomCenter)
                                        .background(colorResource(R.color.green))
                                )
                                // The triangle artwork is drawn over the fill at a fixed 298.6 dp
                                // height. The small x and y offsets shift only where it is painted
                                // relative to the tank outline, not the layout.
                                Image(
                                    painter = painterResource(R.drawable.fuel_triangle),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .height(298.6f.dp)
                                        .offset(
                                            x = 0.1f.dp,
                                            y = 3.0f.dp
                                        )
                                )
                                // The scale marks are drawn last so they stay visible over the
                                // fill and the wave. They are 160 dp wide, 10 dp wider than the
                                // tank outline, and painted 25 dp lower.
                                Image(
                                    painter = painterResource(R.drawable.fuel_big_empty_divisions),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(160.dp)
                                        .offset(y = 25.dp)
                                )
                            }
                        }

                        Spacer(Modifier.width(5.dp))

                        Spacer(Modifier.weight(1f))
                        // The readings column is capped at 220 dp wide and 550 dp tall. The five
                        // cards below use weights to share the height left after the MAC block and
                        // the fixed spacers. The fuel volume card has weight 1.3 of a total 5.3,
                        // about a quarter of that space, and each other card has 1 of 5.3, about
                        // 19 percent.
                        Column(
                            Modifier
                                .widthIn(max = 220.dp)
                                .heightIn(max = 550.dp),
                            Arrangement.Top,
                            Alignment.Start
                        ) {
                            //MAC АДРЕС
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        text = "MAC АДРЕС:",
                                        color = colorResource(R.color.text1),
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // The address is shown exactly as stored, separators included;
                                    // only the copied text has them removed.
                                    Text(
                                        text = sharedUiState.sensorAddress,
                                        color = colorResource(R.color.text3),
                                        fontSize = 17.sp
                                    )
                                }
                                // Equal weighted spacers on both sides of the icon centre it in
                                // the width the address text leaves free.
                                Spacer(Modifier.weight(1f))
                                // Tapping the icon copies the address to the system clipboard and
                                // confirms with a short toast saying it was copied.
                                Icon(
                                    painter = painterResource(R.drawable.copy),
                                    contentDescription = null,
                                    Modifier.clickable {
                                        // Colons are stripped before copying, so an address shown
                                        // as AA:BB:CC:DD:EE:FF is copied as AABBCCDDEEFF. The
                                        // first argument is the clip's label, not part of the
                                        // copied text.
                                        val clip = ClipData.newPlainText(
                                            "MAC адрес", sharedUiState.sensorAddress.replace(
                                                ":", ""
                                            )
                                        )
                                        clipboardManager.setPrimaryClip(clip)
                                        Toast.makeText(
                                            context,
                                            "MAC адрес скопирован",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    },
                                    tint = colorResource(R.color.text3)
                                )
                                Spacer(Modifier.weight(1f))
                            }
                            Spacer(Modifier.height(14.dp))
                            //УРОВЕНЬ СИГНАЛА
                            Row(
                                Modifier
                                    .clip(shape = RoundedCornerShape(12.dp))
                                    .background(colorResource(R.color.primary_light))
                                    .padding(horizontal = 15.dp, vertical = 5.dp)
                                    .weight(1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon resource is chosen by UtilsService.getSigIconByValue
                                // from the same signal value shown as text beside it.
                                Image(
                                    painter = painterResource(
                                        UtilsService.getSigIconByValue(sharedUiState.sensorSigValue)
                                    ),
                                    contentDescription = null,
                                    Modifier.size(30.dp)
                                )
                                Spacer(Modifier.width(5.dp))
                                Column(
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    // Plain concatenation: the value appears as its toString
                                    // result followed by " dB", with no rounding or formatting
                                    // applied here.
                                    Text(
                                        text = sharedUiState.sensorSigValue.toString() + " dB",
                                        color = colorResource(R.color.text1),
                                        fontSize = 17.sp
                                    )
                                    Text(
                                        text = "уровень сигнала",
                                        color = colorResource(R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                            Spacer(Modifier.height(5.dp))
//ЗАРЯД БАТАРЕИ
                            Row(
                                Modifier
                                    .clip(shape = RoundedCornerShape(12.dp))
                                    .background(colorResource(R.color.primary_light))
                                    .padding(horizontal = 15.dp, vertical = 5.dp)
                                    .weight(1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // sensorBatIcon is used directly as a drawable resource id,
                                    // with 0 treated as unset. In that case the empty battery
                                    // image is used, since 0 is never a valid resource id for
                                    // painterResource. The 90° rotation is applied at draw time,
                                    // so the 30 dp width is measured before the turn.
                                    Image(
                                        painter = painterResource(
                                            if (sharedUiState.sensorBatIcon == 0)
                                                R.drawable.battery_empty
                                            else sharedUiState.sensorBatIcon
                                        ),
                                        contentDescription = null,
                                        Modifier
                                            .width(30.dp)
                                            .graphicsLayer(rotationZ = 90f)
                                    )
                                    // Locale.US fixes a dot as the decimal separator and two
                                    // decimals whatever the device locale. For example, 3.6 shows
                                    // as "3.60 V" and 3.456 as "3.46 V".
                                    Text(
                                        text = "${
                                            String.format(
                                                Locale.US,
                                                "%.2f",
                                                sharedUiState.sensorBatValue
                                            )
                                        } V",
                                        color = colorResource(R.color.text1),
                                        fontSize = 13.sp
                                    )
                                }
                                Spacer(Modifier.width(5.dp))
                                Column(
                                    horizontalAlignment = Alignment.End,

                                    ) {
                                    // The battery percentage is inserted as-is through the string
                                    // template, so no clamping or rounding happens here.
                                    Text(
                                        text = "${sharedUiState.sensorBatPercentValue}%",
                                        color = colorResource(R.color.text1),
                                        fontSize = 17.sp
                                    )
                                    Text(
                                        text = "заряд батареи",
                                        color = colorResource(R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                            Spacer(Modifier.height(5.dp))
                            //ТЕМПЕРАТУРА
                            Row(
                                Modifier
                                    .clip(shape = RoundedCornerShape(12.dp))
                                    .background(colorResource(R.color.primary_light))
                                    .padding(horizontal = 15.dp, vertical = 5.dp)
                                    .weight(1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Only strictly negative readings get the blue thermometer; 0.0
                                // and above, including exactly 0.0, get the orange one.
                                Image(
                                    painter = painterResource(
                                        if (sharedUiState.termValue < 0.0) R.drawable.thermometer_blue
                                        else {
                                            R.drawable.thermometer_orange
                                        }
                                    ),
                                    contentDescription = null,
                                    Modifier.width(40.dp)
                                )
                                Spacer(Modifier.width(5.dp))
                                Column(
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    // The same fixed US two-decimal formatting as the voltage:
                                    // -5.5 shows as "-5.50°C" and 21.347 as "21.35°C".
                                    Text(
                                        text = "${
                                            String.format(
                                                Locale.US,
                                                "%.2f",
                                                sharedUiState.termValue
                                            )
                                        }°C",
                                        color = colorResource(R.color.text1),
                                        fontSize = 15.sp
                                    )
                                    Text(
                                        text = "температура",
                                        color = colorResource(R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                            Spacer(Modifier.height(5.dp))

                            //УРОВЕНЬ ТОПЛИВА
                            Row(
                                Modifier
                                    .clip(shape = RoundedCornerShape(12.dp))
                                    .background(colorResource(R.color.primary_light))
                                    .padding(horizontal = 15.dp, vertical = 5.dp)
                                    .weight(1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.fuel_level),
                                    contentDescription = null,
                                    Modifier.size(30.dp),
                                    tint = colorResource(R.color.text1)
                                )
                                Spacer(Modifier.width(5.dp))
                                Column(
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    // The fuel level is shown through toString with no unit or
                                    // rounding, unlike the volume card below, which adds a percent
                                    // sign.
                                    Text(
                                        text = sharedUiState.fuelValue.toString(),
                                        color = colorResource(R.color.text1),
                                        fontSize = 17.sp
                                    )
                                    Text(
                                        text = "уровень топлива",
                                        color = colorResource(R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                            Spacer(Modifier.height(5.dp))

                            //ОБЪЕМ ТОПЛИВА
                            Row(
                                Modifier
                                    .clip(shape = RoundedCornerShape(12.dp))
                                    .background(colorResource(R.color.primary_light))
                                    .padding(horizontal = 15.dp, vertical = 5.dp)
                                    .weight(1.3f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // This card's icon is 40 dp against 30 dp on the signal and level
                                // cards, and its row carries the larger 1.3 weight, so it is the
                                // tallest card in the column.
                                Icon(
                                    painter = painterResource(R.drawable.fuel_indicator),
                                    contentDescription = null,
                                    Modifier.size(40.dp),
                                    tint = colorResource(R.color.text1)
                                )
                                Spacer(Modifier.width(5.dp))
                                Column(
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    // The volume percentage is shown as received, followed by a
                                    // percent sign.
                                    Text(
                                        text = "${sharedUiState.fuelPercentValue}%",
                                        color = colorResource(R.color.text1),
                                        fontSize = 17.sp
                                    )
                                    Text(
                                        text = "объем топлива",
                                        color = colorResource(R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        //CONNECTING DIALOG
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            // The overlay is composed only while the state is CONNECTING, so it disappears by
            // itself once the state changes. The lambda passed to DeviceConnectionView leaves the
            // screen through onBackClick.
            DeviceConnectionView(sharedUiState.isRequestServices) {
                onBackClick()
            }
        }
    }
    //ERROR DIALOG
    if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTION_ERROR) {
        // Runs once when the state turns CONNECTION_ERROR: a toast, then back.
        LaunchedEffect(Unit) {
            // Keyed on Unit, so recompositions while still in the error state do not repeat the
            // toast or the navigation. If the state leaves CONNECTION_ERROR and later returns, the
            // effect has left composition and runs again. It emits no UI, so sitting outside the
            // outer Box changes nothing on screen.
            Toast.makeText(context, "Ошибка подключения", Toast.LENGTH_SHORT).show()
            onBackClick()
        }
    }

    // Intercepts the system back gesture while this screen is composed and sends it to
    // onBackClick, the same path as the top-bar button, so the host's default back handling does
    // not run here.
    BackHandler(onBack = { onBackClick() })
}


@Preview
@Composable
fun BlsSensorMainViewPreview() {
    ArnaviSensorConfiguratorTheme {
    }
}

@Preview(device = Devices.PIXEL_C)
@Composable
fun BlsSensorMainViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
    }
}

@SuppressLint("UnrememberedMutableState")
@Preview(device = Devices.PIXEL_4_XL)
@Composable
fun BlsSensorMainViewBigPreview() {
    ArnaviSensorConfiguratorTheme {

    }
}
