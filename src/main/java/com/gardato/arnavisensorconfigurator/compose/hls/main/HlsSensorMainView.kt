/*
 * Renders the live-readings screen for a fuel level sensor. It collects the shared view model's UI
 * state with lifecycle awareness and redraws everything from that one snapshot: a connection
 * status banner, a tank gauge with an animated green fill, and cards for MAC address, signal,
 * supply voltage, temperature, fuel level and fuel volume. Nothing here writes back to the view
 * model. Control leaves the screen only through the four callbacks, and the back arrow, the system
 * back gesture, the connecting overlay and a connection error all end in onBackClick. Three
 * preview functions wrap the screen in the app theme with a freshly built view model.
 */
package com.gardato.arnavisensorconfigurator.compose.hls.main

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context.CLIPBOARD_SERVICE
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.blue2
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import java.util.Locale

/**
 * Apart from animation and scroll state, the screen keeps no state of its own, so each new state
 * emitted by the view model recomposes the parts that read it. The four callbacks default to
 * no-ops, which lets the previews call it with only a view model. The back arrow, the system back
 * handler, the connection overlay and the connection-error effect all reach onBackClick.
 */
@Composable
fun HlsSensorMainView(
    viewModel: HlsSharedViewModel,
    onBackClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onTableClick: () -> Unit = {},
    onServiceClick: () -> Unit = {}
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. The
    // values below freeze while the screen is in the background and resume from the latest state
    // when it returns.
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Looked up again on every recomposition, but only used inside the copy icon's click handler.
    val clipboardManager = context.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
    // Animates the green fill toward each new fuelValueHeight instead of jumping. The raw number
    // is read as dp, so a value of 120 targets a 120dp tall column. The wave offset further down
    // reads the unanimated value, so the wave reaches its new place before the fill finishes
    // moving.
    val animatedFuelValueHeight by animateDpAsState(
        targetValue = sharedUiState.fuelValueHeight.toFloat().dp,
        label = ""
    )
    // The outer Box exists so the connection overlay near the end can be drawn over the whole
    // Scaffold, because later Box children are drawn on top of earlier ones.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // The top bar adds status bar padding so its content starts below the system status bar,
        // and the bottom bar marks tab 0 as selected and forwards its three taps to the matching
        // callbacks. Scaffold measures both bars and hands their heights to the content as
        // innerPadding, of which only top and bottom are applied.
        Scaffold(
            topBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.secondary))
                        .statusBarsPadding()
                        .padding(top = 10.dp, bottom = 10.dp),

                    ) {
                    // The transparent container and zero content padding leave only the arrow
                    // visible inside a 50 by 40 dp touch area. It calls onBackClick directly, the
                    // same as the system back handler at the end.
                    Button(
                        onClick = onBackClick,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(50.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ){
                        // contentDescription is null, so accessibility services get no label for
                        // this button.
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null, tint = colorResource(id = R.color.text1))

                    }
                    // The title is aligned to the Box centre independently of the button, so it
                    // stays centred on screen whatever the arrow's width.
                    Text(
                        text = "ТЕКУЩИЕ ДАННЫЕ",
                        modifier = Modifier.align(Alignment.Center),
                        color = colorResource(R.color.text1),
                        fontSize = 18.sp
                    )
                }
            },
            bottomBar = {
                FuelTableSensorNavigationBarView(
                    selectedIndex = 0,
                    onSettingsClick = {
                        onSettingsClick()
                    },
                    onServiceClick = {
                        onServiceClick()
                    },
                    onTableClick = {
                        onTableClick()
                    }
                )
            },
            content = { innerPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.primary))
                        .padding(
                            top = innerPadding.calculateTopPadding(),
                            bottom = innerPadding.calculateBottomPadding(),
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The inner column scrolls vertically and is capped at 500dp wide. On wide
                    // screens it stays a strip centred by the outer column's CenterHorizontally
                    // instead of stretching.
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .widthIn(max = 500.dp)
                            .padding(horizontal = 15.dp)
                        ,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(modifier = Modifier.height(25.dp))
                        // Maps the connection state to the banner label. CONNECTING,
                        // CONNECTION_ERROR and any other state fall through to else and read as
                        // connecting. Both of those also get their own handling at the end of this
                        // function.
                        val connectionStateText: String = (when(sharedUiState.connectionState) {
                            BleDeviceConnectionState.CONNECTED -> "ПОДКЛЮЧЕНО"
                            BleDeviceConnectionState.NEED_STABILIZATION -> "ТРЕБУЕТСЯ КАЛИБРОВКА"
                            BleDeviceConnectionState.DEVICE_ERROR -> "ОШИБКА"
                            BleDeviceConnectionState.STABILIZATION -> "СТАБИЛИЗАЦИЯ"
                            else -> "ПОДКЛЮЧЕНИЕ"
                        })
                        // STABILIZATION has no branch of its own here. It shares blue2 with the
                        // connecting states, while NEED_STABILIZATION and DEVICE_ERROR both use
                        // red1.
                        val connectionColor: Color = (when(sharedUiState.connectionState) {
                            // Only CONNECTED uses the green colour resource. red1 and blue2 come
                            // from the theme package rather than from color resources.
                            BleDeviceConnectionState.CONNECTED -> colorResource(R.color.green)
                            BleDeviceConnectionState.NEED_STABILIZATION -> red1
                            BleDeviceConnectionState.DEVICE_ERROR -> red1
                            else -> blue2
                        })
                        // Clip comes before background so the rounded corners cut the light
                        // backing. Padding comes after both, so it only spaces the text inside the
                        // banner.
                        Text(
                            text = connectionStateText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(colorResource(R.color.primary_light))
                                .padding(horizontal = 15.dp, vertical = 12.dp),
                            color = connectionColor,
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(35.dp))
                        // The gauge sits on the left and the reading cards on the right. The two
                        // weight(1f) spacers split the row's spare width equally, one before the
                        // gauge and one between gauge and cards, with a fixed 5dp added in the
                        // middle.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Spacer(modifier = Modifier.weight(1f))
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Starts the gauge 40dp lower than the top of the card column.
                                Spacer(modifier = Modifier.height(40.dp))
                                // Gauge layers are drawn in order: empty tank outline, optional
                                // wave, green fill, triangle, then scale divisions on top.
                                // TopCenter is the default, but the wave and fill override it with
                                // BottomCenter, so their negative offsets count upward from the
                                // bottom of the Box.
                                Box(
                                    contentAlignment = Alignment.TopCenter
                                ) {
                                    // Drawn first, so every later layer covers it.
                                    Image(
                                        painter = painterResource(R.drawable.fuel_big_empty),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .width(150.dp)
                                    )
                                    // Wave on top of the fuel level while calibration is needed
                                    if(sharedUiState.isStabilizationNeed) {
                                        // The 15dp tall wave strip is moved up by fuelValueHeight.
                                        // For a height of 100 it spans 100 to 115dp above the
                                        // bottom, overlapping the fill top at 101dp (15dp fill
                                        // offset plus 86dp fill height) by 1dp. Below 14 the strip
                                        // is lifted a further 14dp, so a height of 10 puts it 24dp
                                        // up while the fill collapses to zero.
                                        Box(
                                            modifier = Modifier
                                                .size(130.dp, 15.dp)
                                                .offset(
                                                    x = 0.dp,
                                                    y = if(sharedUiState.fuelValueHeight >= 14) (-sharedUiState.fuelValueHeight).toFloat().dp
                                                    else (-sharedUiState.fuelValueHeight - 14).toFloat().dp
                                                )
                                                .align(Alignment.BottomCenter),
                                            contentAlignment = Alignment.TopStart
                                        ) {
                                            // WaveView takes no parameters, so its look and motion
                                            // are decided entirely inside it.
                                            WaveView()
                                        }
                                    }
                                    // The green fill is 130dp wide, aligned to the Box bottom and
                                    // then raised 15dp by the offset. Offset moves only the
                                    // drawing, not the space the Box measures, so the lift does
                                    // not shift the other layers.
                                    Box(
                                        modifier = Modifier
                                            .size(
                                                width = 130.dp,
                                                height = if (sharedUiState.isStabilizationNeed)
                                                {
                                                    // While the wave is shown, the fill gives up 14dp of
                                                    // height to the wave strip, so a fuelValueHeight of
                                                    // 100 draws an 86dp fill. Below 14 the fill is set
                                                    // to 0dp instead of subtracting 14dp.
                                                    if(sharedUiState.fuelValueHeight >= 14)
                                                        animatedFuelValueHeight - 14.dp
                                                    else
                                                        0.dp
                                                }
                                                else {
                                                    // Without the wave, the fill takes the full animated
                                                    // height.
                                                    animatedFuelValueHeight
                                                }
                                            )
                                            .offset(x = 0.dp, y = (-15).dp)
                                            .align(Alignment.BottomCenter)
                                            .background(colorResource(R.color.green))
                                    )
                                    // Drawn above the green fill. Its height and small x/y offset
                                    // are fixed dp values with no link to the tank image's size,
                                    // so replacing either drawable means checking their placement
                                    // again.
                                    Image(
                                        painter = painterResource(R.drawable.fuel_triangle),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .height(298.6.dp)
                                            .offset(
                                                x = 0.1.dp, y = 3.dp
                                            ),

                                        )
                                    // The scale divisions are drawn last so their marks stay
                                    // visible over the fill. The image is 160dp wide and shifted
                                    // 25dp down from the top-centre alignment.
                                    Image(
                                        painter = painterResource(R.drawable.fuel_big_empty_divisions),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .width(160.dp)
                                            .offset(
                                                x = 0.dp, y = 25.dp
                                            )
                                    )
                                }
                            }
                            // The fixed 5dp gap plus the weighted spacer on the next line separate
                            // the gauge from the cards.
                            Spacer(modifier = Modifier.width(5.dp))
                            Spacer(modifier = Modifier.weight(1f))
                            // Inside a vertical scroll the available height is unbounded, and the
                            // 550dp cap gives the weighted cards below a finite height to share.
                            // After the MAC row and spacers, the five cards split the rest
                            // 1:1:1:1:1.3, so the volume card gets 1.3/5.3 (about 25%) and each
                            // other card about 19%.
                            Column(
                                modifier = Modifier
                                    .widthIn(max = 220.dp)
                                    .heightIn(max = 550.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Label and address sit on the left. The copy icon is held between
                                // two weighted spacers, so it is centred in the width left over.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text(
                                            text = "MAC АДРЕС:",
                                            color = colorResource(R.color.text1),
                                            fontSize = 17.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                        // Shown exactly as stored in the state, separators
                                        // included. Only the copied value is changed.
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
                                                // Colons are stripped before copying, so "12:34"
                                                // goes to the clipboard as "1234". The first
                                                // argument is only the clip's label, not the copied
                                                // text.
                                                val clip= ClipData.newPlainText("MAC адрес", sharedUiState.sensorAddress.replace(":", ""))
                                                clipboardManager.setPrimaryClip(clip)
                                                // The toast confirms the copy, using the composition
                                                // context captured at the top.
                                                Toast.makeText(context, "MAC адрес скопирован", Toast.LENGTH_SHORT).show()
                                            },
                                        tint = colorResource(R.color.text3)
                                    )
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                                Spacer(modifier = Modifier.height(14.dp))
                                // The signal card's modifier chain works in order: clip then
                                // background gives the rounded light backing, padding insets the
                                // content, and weight plus fillMaxSize make the card take its
                                // share of the column height and the full width. The four cards
                                // below repeat this chain, the last one with weight 1.3f.
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(colorResource(R.color.primary_light))
                                        .padding(horizontal = 15.dp, vertical = 5.dp)
                                        .weight(1f)
                                        .fillMaxSize(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The icon resource is chosen by
                                    // UtilsService.getSigIconByValue from the same value printed
                                    // beside it.
                                    Image(
                                        painter = painterResource(UtilsService.getSigIconByValue(sharedUiState.sensorSigValue)),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(30.dp)
                                    )
                                    Spacer(modifier = Modifier.width(5.dp))
                                    Column(
                                        horizontalAlignment = Alignment.End,
                                    ) {
                                        // The raw value gets a dB suffix, with no rounding or
                                        // formatting.
                                        Text(
                                            text = "${sharedUiState.sensorSigValue} dB",
                                            color = colorResource(R.color.text1),
                                            fontSize = 17.sp
                                        )

                                        Text(
                                            text = "уровень сигнала",
                                            color = colorResource(R.color.text3),
                                            fontSize = 12.sp,
                                            textAlign = TextAlign.End,
                                            lineHeight = 15.sp,
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.height(5.dp))
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(colorResource(R.color.primary_light))
                                        .padding(horizontal = 15.dp, vertical = 5.dp)
                                        .weight(1f)
                                        .fillMaxSize(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.battery),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(30.dp),
                                        tint = colorResource(R.color.text1)
                                    )
                                    Column(
                                        horizontalAlignment = Alignment.End,
                                    ) {
                                        // Locale.US keeps the decimal separator a dot whatever the
                                        // device language. For example, 3.6 prints as "3.60V" and
                                        // 3.456 as "3.46V".
                                        Text(
                                            text = String.format(Locale.US, "%.2f", sharedUiState.sensorBatValue) + "V",
                                            color = colorResource(R.color.text1),
                                            fontSize = 17.sp
                                        )

                                        Text(
                                            text = "напряжение питания",
                                            color = colorResource(R.color.text3),
                                            fontSize = 12.sp,
                                            textAlign = TextAlign.End,
                                            lineHeight = 15.sp,
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.height(5.dp))
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(colorResource(R.color.primary_light))
                                        .padding(horizontal = 15.dp, vertical = 5.dp)
                                        .weight(1f)
                                        .fillMaxSize(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Only temperatures strictly below zero get the blue
                                    // thermometer; exactly 0 and above get the orange one.
                                    Image(
                                        painter = painterResource(if (sharedUiState.termValue<0) {
                                            R.drawable.thermometer_blue
                                        }
                                        else {
                                            R.drawable.thermometer_orange
                                        }),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .width(40.dp)

                                    )
                                    Spacer(modifier = Modifier.width(5.dp))
                                    Column(
                                        horizontalAlignment = Alignment.End,
                                    )
                                    {
                                        // Uses the same two-decimal US formatting as the voltage,
                                        // so -5.0 shows as "-5.00°C". This reading is set at 15sp
                                        // while the other readings use 17sp.
                                        Text(
                                            text = String.format(Locale.US, "%.2f", sharedUiState.termValue) + "°C",
                                            color = colorResource(R.color.text1),
                                            fontSize = 15.sp
                                        )

                                        Text(
                                            text = "температура",
                                            color = colorResource(R.color.text3),
                                            fontSize = 12.sp,
                                            textAlign = TextAlign.End,
                                            lineHeight = 15.sp,
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.height(5.dp))
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(colorResource(R.color.primary_light))
                                        .padding(horizontal = 15.dp, vertical = 5.dp)
                                        .weight(1f)
                                        .fillMaxSize(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.fuel_level),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(30.dp),
                                        tint = colorResource(R.color.text1),

                                        )
                                    Spacer(modifier = Modifier.width(5.dp))
                                    Column(
                                        horizontalAlignment = Alignment.End,
                                    ) {
                                        // The fuel level is printed through toString with no unit
                                        // and no rounding, unlike the voltage and temperature.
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
                                            lineHeight = 15.sp,
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.height(5.dp))
                                // With weight 1.3f, the volume card is taller than each of the
                                // four cards above it.
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(colorResource(R.color.primary_light))
                                        .padding(horizontal = 15.dp, vertical = 5.dp)
                                        .weight(1.3f)
                                        .fillMaxSize(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.fuel_indicator),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(40.dp),
                                        tint = colorResource(R.color.text1)
                                    )
                                    Spacer(modifier = Modifier.width(5.dp))
                                    Column(
                                        horizontalAlignment = Alignment.End,
                                    )
                                    {
                                        // The percentage is shown as stored, with a % sign
                                        // appended and no rounding here.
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
                                            lineHeight = 15.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        )
        // Placed after the Scaffold in the same Box, so it covers the screen only while the state
        // is exactly CONNECTING. It gets the isRequestServices flag and the same back callback, so
        // the user can leave while connecting.
        if(sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING){
            DeviceConnectionView(sharedUiState.isRequestServices, onBackClick)
        }
    }
    // This block draws nothing, so it sits outside the Box. LaunchedEffect keyed on Unit runs once
    // each time this branch enters composition: it shows the toast, then calls onBackClick. If the
    // state leaves CONNECTION_ERROR and later returns, the effect starts again.
    if(sharedUiState.connectionState == BleDeviceConnectionState.CONNECTION_ERROR){
        LaunchedEffect(Unit) {
            Toast.makeText(context, "Ошибка подключения", Toast.LENGTH_SHORT).show()
            onBackClick()
        }
    }
    // BackHandler is always enabled, so the system back gesture on this screen goes to onBackClick
    // instead of the default back navigation.
    BackHandler {
        onBackClick()
    }
}

/**
 * Builds a real HlsSharedViewModel on a plain Application() instance, so whatever the view model's
 * constructor does also runs when the preview renders.
 */
@Preview
@Composable
fun HlsSensorMainViewPreview() {
    ArnaviSensorConfiguratorTheme {
        HlsSensorMainView(HlsSharedViewModel(Application()))
    }
}

@Preview
@Composable
fun HlsSensorMainViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        HlsSensorMainView(HlsSharedViewModel(Application()))
    }
}

@Preview
@Composable
fun HlsSensorMainViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        HlsSensorMainView(HlsSharedViewModel(Application()))
    }
}
