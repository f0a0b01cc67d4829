/*
 * Shows the live-data screen for a sensor, drawn from BgsSharedViewModel's sharedUiState:
 * connection status, MAC address with a copy action, signal level, battery voltage and charge, and
 * latitude and longitude. Data flows one way: the composable collects the view model's state and
 * recomposes on each new value, while user actions leave through the three callbacks and
 * clearCommandSentFlag. A Box stacks a Scaffold (top bar, bottom navigation bar, scrolling
 * content) under a connection overlay shown only while the state is CONNECTING. Effects placed
 * after the layout react to state changes: leaving on connection error, scroll requests, and
 * toasts for command results.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.blue2
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import java.util.Locale

/**
 * The three callbacks default to no-ops, so a caller that passes none gets a screen whose back
 * arrow, system back and navigation items do nothing.
 */
@Composable
fun BgsSensorMainView(
    viewModel: BgsSharedViewModel,
    onBackClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onServiceClick: () -> Unit = {}
) {
    // Collection follows the lifecycle, so updates are gathered only while the screen's lifecycle
    // is at least STARTED; each new state object triggers recomposition of everything that reads
    // sharedUiState below.
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()

    val context = LocalContext.current
    // Remembered so the scroll position survives recompositions; the same state drives the
    // verticalScroll content and the two scroll effects at the end.
    val scroll = rememberScrollState()

    // Request flags for the scroll effects: setting one to true starts an animated scroll, and the
    // effect sets it back to false, so the next request changes the effect key again.
    val scrollToDown = remember { mutableStateOf(false) }
    val scrollToUp = remember { mutableStateOf(false) }

    // Looked up from the context on every recomposition; it is only used inside the copy icon's
    // click handler.
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    // A Box is used so that later children draw over earlier ones; the connection overlay below
    // therefore covers the whole Scaffold.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The Scaffold's innerPadding reports the measured heights of the top and bottom bars, and
        // the content column applies them so nothing is hidden behind either bar.
        Scaffold(
            topBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(color = colorResource(R.color.secondary))
                        .statusBarsPadding()
                        .padding(top = 10.dp, bottom = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Transparent container colours leave only the icon visible, and zero content
                    // padding keeps the 25 dp icon centred in the 50x40 dp touch area.
                    Button(
                        onClick = { onBackClick() },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(50.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.arrow_back),
                            contentDescription = null,
                            tint = colorResource(R.color.text1),
                            modifier = Modifier.size(25.dp)
                        )
                    }

                    // Centred in the Box independently of the back button, so the title stays in
                    // the middle of the bar whatever the button's width.
                    Text(
                        text = "ТЕКУЩИЕ ДАННЫЕ",
                        modifier = Modifier.align(Alignment.Center),
                        color = colorResource(R.color.text1),
                        fontSize = 18.sp
                    )
                }
            },
            bottomBar = {
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The 0 passed first is a fixed argument of SensorNavigationBarView;
                            // this screen only forwards the settings and service callbacks and has
                            // no handler for its own entry.
                            SensorNavigationBarView(
                                0,
                                onSettingsClick = onSettingsClick,
                                onServiceClick = onServiceClick
                            )
                        }
            }
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(color = colorResource(R.color.primary))
                    .padding(
                        top = innerPadding.calculateTopPadding(),
                        bottom = innerPadding.calculateBottomPadding()
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Capping the width at 500 dp and centring it in the parent keeps the layout
                // compact on tablets; on a phone narrower than 500 dp the column takes the full
                // width minus 15 dp on each side.
                Column(
                    modifier = Modifier
                        .verticalScroll(scroll)
                        .widthIn(max = 500.dp)
                        .padding(horizontal = 15.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ){
                    Spacer(modifier = Modifier.height(25.dp))

                    // CONNECTED and STORE_MODE each get their own label; every other state,
                    // including CONNECTING and CONNECTION_ERROR, falls to the else label.
                    Text(
                        text = when(sharedUiState.connectionState){
                            BleDeviceConnectionState.CONNECTED -> "ПОДКЛЮЧЕНО"
                            BleDeviceConnectionState.STORE_MODE -> "РЕЖИМ СКЛАД"
                            else -> "ПОДКЛЮЧЕНИЕ"
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(color = colorResource(R.color.primary_light))
                            .padding(horizontal = 15.dp, vertical = 12.dp),
                        color = when(sharedUiState.connectionState){
                            BleDeviceConnectionState.CONNECTED -> colorResource(R.color.green)
                            BleDeviceConnectionState.STORE_MODE -> red1
                            else -> blue2
                        },
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(35.dp))
                    // The two weighted spacers split the leftover width equally: one before the
                    // image and one between the image and the data column, which therefore sits at
                    // the right edge. The 5 dp spacer keeps a minimum gap even when nothing is
                    // left over.
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Spacer(modifier = Modifier.weight(1f))
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Pushes the device picture 80 dp down so it lines up roughly with the
                            // middle of the data cards on the right rather than their top.
                            Spacer(modifier = Modifier.height(80.dp))
                            Box(
                                contentAlignment = Alignment.Center
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.bgs_main),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(150.dp)
                                )
                            }
                        }

                        Spacer(modifier = Modifier.width(5.dp))

                        Spacer(modifier = Modifier.weight(1f))

                        // The height is bounded by heightIn so the weighted cards below can share
                        // a finite height inside the scrolling parent; weights 1, 1, 1.1 and 1.1
                        // sum to 4.2. For example, a weight of 1 gets about 23.8 percent of the
                        // leftover height and a weight of 1.1 gets about 26.2 percent.
                        Column(
                            modifier = Modifier
                                .widthIn(max = 220.dp)
                                .heightIn(max = 500.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The weighted spacers on both sides of the copy icon centre it in the
                            // space left to the right of the address text.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text(
                                        text = "MAC АДРЕС:",
                                        color = colorResource(R.color.text1),
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // Shown exactly as the state holds it; only the copied value
                                    // has its separators removed.
                                    Text(
                                        text = sharedUiState.sensorAddress,
                                        color = colorResource(R.color.text3),
                                        fontSize = 17.sp,
                                    )
                                }

                                Spacer(modifier = Modifier.weight(1f))

                                Icon(
                                    painter = painterResource(R.drawable.copy),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .clickable{
                                            // Colons are stripped before copying, so
                                            // "AA:BB:CC:DD:EE:FF" is placed on the clipboard as
                                            // "AABBCCDDEEFF" while the screen still shows the
                                            // colon form.
                                            val clip = ClipData.newPlainText(
                                                "MAC адрес",
                                                sharedUiState.sensorAddress
                                                    .replace(":", "")
                                            )
                                            // Replaces whatever was on the clipboard; the toast
                                            // afterwards is the only feedback, since the screen
                                            // itself does not change.
                                            clipboardManager.setPrimaryClip(clip)

                                            Toast.makeText(
                                                context,
                                                "MAC адрес скопирован",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        },
                                    tint = colorResource(R.color.text3)
                                )

                                Spacer(modifier = Modifier.weight(1f))

                            }

                            Spacer(modifier = Modifier.height(14.dp))

                            // clip comes before background so the fill gets rounded corners, and
                            // padding comes after both so the content is inset inside the coloured
                            // card.
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(color = colorResource(R.color.primary_light))
                                    .padding(horizontal = 15.dp, vertical = 5.dp)
                                    .weight(1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The drawable is chosen by UtilsService.getSigIconByValue from
                                // the raw signal value, and the same value is printed as text next
                                // to it.
                                Image(
                                    painter = painterResource(
                                        UtilsService.getSigIconByValue(sharedUiState.sensorSigValue)
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(30.dp)
                                )

                                Column(
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // The value is interpolated as it is, with no formatting or
                                    // rounding, followed by a fixed " dB" suffix.
                                    Text(
                                        text = "${ sharedUiState.sensorSigValue } dB",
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

                            Spacer(modifier = Modifier.height(5.dp))

                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(color = colorResource(R.color.primary_light))
                                    .padding(horizontal = 15.dp, vertical = 5.dp)
                                    .weight(1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // A resource id of 0 never names a valid Android resource, so
                                    // a 0 in sensorBatIcon falls back to the empty battery
                                    // drawable; any non-zero id is used as given.
                                    Image(
                                        painter = painterResource(
                                            sharedUiState.sensorBatIcon.takeIf { it != 0 } ?: R.drawable.battery_empty
                                        ),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .width(30.dp)
                                            .graphicsLayer(
                                                rotationZ = 90f
                                            )
                                    )

                                    // Locale.US forces a dot decimal separator whatever the device
                                    // locale; for example, 3.6 is shown as "3.60 V" and 3.605 is
                                    // rounded to two decimals.
                                    Text(
                                        text = "${ String.format(Locale.US, "%.2f", sharedUiState.sensorBatValue) } V",
                                        color = colorResource(R.color.text1),
                                        fontSize = 13.sp
                                    )
                                }

                                Column(
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // The percentage is shown as stored; the voltage and the
                                    // percent come from separate fields, so this view does not
                                    // keep them in step.
                                    Text(
                                        text = "${ sharedUiState.sensorBatPercentValue }%",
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

                            Spacer(modifier = Modifier.height(5.dp))

                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(color = colorResource(R.color.primary_light))
                                    .padding(horizontal = 15.dp, vertical = 5.dp)
                                    .weight(1.1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.bgs_lat),
                                    contentDescription = null,
                                    modifier = Modifier.size(40.dp)
                                )

                                Column(
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // Four decimals with Locale.US; for example, 55.75123 is shown
                                    // as "55.7512", with a dot even on a device set to a locale
                                    // that uses a comma.
                                    Text(
                                        text = String.format(Locale.US, "%.4f", sharedUiState.sensorLatValue),
                                        color = colorResource(R.color.text1),
                                        fontSize = 15.sp,
                                    )
                                    Text(
                                        text = "широта",
                                        color = colorResource(R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(5.dp))

                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(color = colorResource(R.color.primary_light))
                                    .padding(horizontal = 15.dp, vertical = 5.dp)
                                    .weight(1.1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.bgs_long),
                                    contentDescription = null,
                                    modifier = Modifier.size(40.dp)
                                )

                                Column(
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // Formatted the same way as latitude, so both coordinates have
                                    // matching precision and separator.
                                    Text(
                                        text = String.format(Locale.US, "%.4f", sharedUiState.sensorLonValue),
                                        color = colorResource(R.color.text1),
                                        fontSize = 15.sp,
                                    )
                                    Text(
                                        text = "долгота",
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

        // While CONNECTING, the overlay draws on top of the data screen. Its back action calls the
        // same onBackClick, so the user can leave during a connection attempt.
        if(sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING){
            DeviceConnectionView(
                isSecondStep = sharedUiState.isRequestServices,
                onBackClick = { onBackClick() }
            )
        }
    }

    // This check runs in an effect keyed on the connection state, so the toast and onBackClick
    // run once each time the state becomes CONNECTION_ERROR, not on every recomposition.
    LaunchedEffect(sharedUiState.connectionState) {
        if(sharedUiState.connectionState == BleDeviceConnectionState.CONNECTION_ERROR){
            Toast.makeText(context, "Ошибка подключения", Toast.LENGTH_SHORT).show()
            onBackClick()
        }
    }

    // When the effect sets the flag back to false, the key changes and the effect runs again with
    // false, which does nothing; this keeps the next true value a new key.
    LaunchedEffect(scrollToUp.value) {
        if (scrollToUp.value) {
            // animateScrollTo suspends until the animation ends, so the flag is reset only after
            // the scroll finishes. If the effect is cancelled first, the reset is skipped.
            scroll.animateScrollTo(0)
            scrollToUp.value = false
        }
    }

    LaunchedEffect(scrollToDown.value) {
        if (scrollToDown.value) {
            // maxValue is read when the effect starts, so content that grows during the animation
            // may not be fully reached.
            scroll.animateScrollTo(scroll.maxValue)
            scrollToDown.value = false
        }
    }

    // isCommandSent is treated as three states: true and false each show a toast and then call
    // clearCommandSentFlag, while null does nothing. Because the effect reruns only when the key
    // changes, the same result twice in a row shows a new toast only if the value changes in
    // between.
    LaunchedEffect(sharedUiState.isCommandSent) {
        when(sharedUiState.isCommandSent) {
            true -> {
                Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            false -> {
                Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            null -> {}
        }
    }

    // Captures the system back gesture while this composable is in the composition, so system back
    // and the top-bar arrow both end in onBackClick.
    BackHandler {
        onBackClick()
    }
}

@Preview(showBackground = true, device = Devices.DEFAULT)
@Composable
fun BgsSensorMainViewPreview() {
    ArnaviSensorConfiguratorTheme {

    }
}

@Preview(showBackground = true, device = Devices.PIXEL_4)
@Composable
fun BgsSensorMainViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {

    }
}

@Preview(showBackground = true, device = Devices.PIXEL_4_XL)
@Composable
fun BgsSensorMainViewBigPreview() {
    ArnaviSensorConfiguratorTheme {

    }
}
