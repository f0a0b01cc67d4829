/*
 * Draws the live-data screen for the BRS sensor from the UI state exposed by BrsSharedViewModel.
 * The screen has a top bar with a back button and title, a connection status banner, a relay
 * image, and a column of tiles for MAC address, signal level, supply voltage and the two relay
 * contact states. The composable only reads sharedUiState and never writes to the view model, so
 * every way out of the screen goes through the three callbacks it receives. While the state is
 * CONNECTING, a connection overlay covers the whole screen, and on CONNECTION_ERROR the screen
 * reports the error and calls onBackClick. Three previews render it at default, small and large
 * sizes.
 */
package com.gardato.arnavisensorconfigurator.compose.brs.main

import android.app.Application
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
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.blue2
import java.util.Locale

/**
 * Stateless apart from what it collects from viewModel: every value shown is read from
 * sharedUiState on each recomposition, and the callbacks default to no-ops so previews can call it
 * with only a view model.
 */
@Composable
fun BrsSensorMainView(
    viewModel: BrsSharedViewModel,
    onBackClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen only recomposes with new sensor values while it is visible; each emitted state
    // redraws the fields read below.
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Looked up on every recomposition but used only inside the copy click handler; the cast
    // assumes the system returns a ClipboardManager for CLIPBOARD_SERVICE, as Android does.
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    // Box children are drawn in order, so the connection overlay declared after the Scaffold is
    // painted on top of it and fills the same area.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        // The Scaffold supplies top and bottom insets for the bars; only those two values are
        // applied to the content below, so horizontal insets from paddingValues are not used.
        Scaffold(
            topBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            colorResource(R.color.secondary)
                        )
                        .statusBarsPadding()
                        .padding(top = 10.dp, bottom = 10.dp)
                ) {
                    // Transparent container colors make the button show only the arrow icon on the
                    // bar background; zero content padding lets the icon use the full button area.
                    Button(
                        onClick = { onBackClick() },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(50.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                        ),
                        contentPadding = PaddingValues(0.dp),
                        content = {
                            Icon(
                                painter = painterResource(id = R.drawable.keyboard_arrow_left),
                                contentDescription = "",
                                tint = colorResource(R.color.text3),
                                modifier = Modifier
                                    .width(70.dp)
                                    .height(42.dp)
                            )
                        }
                    )
                    // Centered in the Box independently of the back button, so the title stays in
                    // the middle of the bar regardless of the button width.
                    Text(
                        "ТЕКУЩИЕ ДАННЫЕ",
                        modifier = Modifier
                            .align(Alignment.Center),
                        color = colorResource(R.color.text1),
                        fontSize = 18.sp,
                    )
                }
            },
            bottomBar = {
                SensorNavigationBarView(
                    selectedIndex = 0,
                    onSettingsClick = onSettingsClick,
                    onServiceClick = onServiceClick
                )
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.primary))
                    .padding(
                        top = paddingValues.calculateTopPadding(),
                        bottom = paddingValues.calculateBottomPadding(),
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The widthIn cap keeps the content at most 500 dp wide, and the parent column's
                // CenterHorizontally centers it on wider screens; verticalScroll lets the whole
                // block scroll on short screens instead of clipping it.
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .widthIn(max = 500.dp)
                        .padding(horizontal = 15.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(25.dp))
                    // The label and its color are chosen by the same rule: only CONNECTED gives
                    // the green connected text, and every other state, CONNECTION_ERROR included,
                    // shows the connecting text in blue2.
                    Text(
                        when (sharedUiState.connectionState) {
                            BleDeviceConnectionState.CONNECTED -> "ПОДКЛЮЧЕНО"
                            else -> "ПОДКЛЮЧЕНИЕ"
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(colorResource(R.color.primary_light))
                            .padding(horizontal = 15.dp, vertical = 12.dp),
                        color = when (sharedUiState.connectionState) {
                            BleDeviceConnectionState.CONNECTED -> colorResource(R.color.green)
                            else -> blue2
                        },
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(35.dp))
                    // The two weight(1f) spacers split the free width equally, one before the
                    // relay image and one between it and the info column, while the 5 dp spacer
                    // adds a fixed gap. With no spacer after the info column, that column sits
                    // against the right edge.
                    Row(
                        verticalAlignment = Alignment.Top,
                    ) {
                        Spacer(
                            modifier = Modifier.weight(1f)
                        )
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Pushes the relay image down by 40 dp so it starts lower than the top
                            // of the info column beside it.
                            Spacer(
                                modifier = Modifier.height(40.dp)
                            )
                            // Comparing with true means any value other than exactly true,
                            // including null if the field allows it, shows the unlocked relay
                            // picture.
                            Image(
                                painter = painterResource(
                                    when (sharedUiState.relayState == true) {
                                        true -> R.drawable.relay_locked
                                        else -> R.drawable.relay_unlocked
                                    }
                                ),
                                contentDescription = null,
                                modifier = Modifier
                                    .width(150.dp)
                            )
                        }
                        Spacer(
                            modifier = Modifier.width(5.dp)
                        )
                        Spacer(
                            modifier = Modifier.weight(1f)
                        )
                        Column(
                            modifier = Modifier
                                .widthIn(max = 220.dp)
                                .heightIn(max = 450.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The weighted spacers on both sides of the copy icon put it in the
                            // middle of the width left over after the address text.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column {
                                    Text(
                                        "MAC АДРЕС:",
                                        color = colorResource(R.color.text1),
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // Shown as stored in the state, with any separators it
                                    // contains; only the copied value is altered.
                                    Text(
                                        sharedUiState.sensorAddress,
                                        color = colorResource(R.color.text3),
                                        fontSize = 17.sp,
                                    )
                                }
                                Spacer(
                                    modifier = Modifier.weight(1f)
                                )
                                Icon(
                                    painter = painterResource(R.drawable.copy),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .clickable {
                                            // The address is copied without the colon separators
                                            val clip = ClipData.newPlainText(
                                                "MAC адрес",
                                                sharedUiState.sensorAddress.replace(":", "")
                                            )
                                            // setPrimaryClip replaces whatever the clipboard held.
                                            // For example, an address shown as AA:BB:CC:DD:EE:FF
                                            // is placed on the clipboard as AABBCCDDEEFF, and the
                                            // label given to newPlainText is only the clip
                                            // description.
                                            clipboardManager.setPrimaryClip(clip)
                                            Toast.makeText(
                                                context,
                                                "MAC адрес скопирован",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        },
                                    tint = colorResource(R.color.text3)
                                )
                                Spacer(
                                    modifier = Modifier.weight(1f)
                                )
                            }

                            Spacer(
                                modifier = Modifier.height(14.dp)
                            )
                            // Each of the four tiles carries weight(1f), so they share equally the
                            // height the column gets after the spacers and the MAC row, which
                            // heightIn caps at 450 dp. clip comes before background so the fill
                            // has rounded corners, and padding after background keeps the inset
                            // inside the colored area.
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
                                // The icon resource is picked by UtilsService.getSigIconByValue
                                // from the same signal value printed beside it, so icon and number
                                // always come from one state snapshot.
                                Image(
                                    painter = painterResource(
                                        UtilsService.getSigIconByValue(
                                            sharedUiState.sensorSigValue
                                        )
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(30.dp),
                                )
                                Column(
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    // The raw signal value is printed as it is, followed by a
                                    // space and the dB unit.
                                    Text(
                                        "${sharedUiState.sensorSigValue} dB",
                                        color = colorResource(R.color.text1),
                                        fontSize = 17.sp,
                                    )
                                    Text(
                                        "уровень сигнала",
                                        color = colorResource(R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }

                            Spacer(
                                modifier = Modifier.height(5.dp)
                            )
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
                                // Unlike the signal tile, the battery icon is fixed and does not
                                // change with the voltage; only the text below reflects
                                // sensorBatValue.
                                Icon(
                                    painter = painterResource(R.drawable.battery),
                                    contentDescription = null,
                                    tint = colorResource(R.color.text1),
                                    modifier = Modifier
                                        .size(30.dp),
                                )
                                Column(
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    // Locale.US forces a dot as the decimal separator even under
                                    // the Russian locale the previews use, and %.2f rounds to two
                                    // decimals: a value of 3.6 is shown as 3.60V and 3.456 as
                                    // 3.46V.
                                    Text(
                                        "${
                                            String.format(
                                                Locale.US,
                                                "%.2f",
                                                sharedUiState.sensorBatValue
                                            )
                                        }V",
                                        color = colorResource(R.color.text1),
                                        fontSize = 17.sp,
                                    )
                                    Text(
                                        "напряжение питания",
                                        color = colorResource(R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }

                            Spacer(
                                modifier = Modifier.height(5.dp)
                            )
                            // The normally-closed and normally-open tiles form a pair driven by
                            // relayState: the first is marked when it is exactly true, the second
                            // when it is exactly false.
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

                                // Green marker when relayState is true, matching the locked relay
                                // picture above; otherwise the plain circle.
                                Image(
                                    painter = painterResource(
                                        when (sharedUiState.relayState == true) {
                                            true -> R.drawable.stabilization_icon_green
                                            else -> R.drawable.circle
                                        }
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(25.dp),
                                )
                                Column(
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    Text(
                                        "нормально-\nзамкнуто",
                                        color = colorResource(R.color.text1),
                                        fontSize = 13.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 14.sp,
                                    )
                                }
                            }

                            Spacer(
                                modifier = Modifier.height(5.dp)
                            )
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

                                // Tested against exactly false rather than as the else branch of
                                // the tile above, so a relayState that is neither true nor false
                                // leaves both tiles on the circle, while the relay picture treats
                                // that case as unlocked.
                                Image(
                                    painter = painterResource(
                                        when (sharedUiState.relayState == false) {
                                            true -> R.drawable.stabilization_icon_green
                                            else -> R.drawable.circle
                                        }
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(25.dp),
                                )
                                Column(
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    // The explicit line break and the 14 sp line height keep the
                                    // two-word label on two tight lines aligned to the right edge
                                    // of the tile.
                                    Text(
                                        "нормально-\nразомкнуто",
                                        color = colorResource(R.color.text1),
                                        fontSize = 13.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 14.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }


        // Drawn only in the CONNECTING state; once the state changes, the overlay leaves
        // composition and the data screen beneath becomes visible again.
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            // isRequestServices is passed as isSecondStep, so the overlay can show which
            // connection phase is in progress. Its back action uses the same onBackClick as the
            // top bar, so leaving from the overlay and from the screen behave alike.
            DeviceConnectionView(
                isSecondStep = sharedUiState.isRequestServices,
                onBackClick = {
                    onBackClick()
                }
            )
        }
    }

    // This check runs once per entry into the error state. On a connection error, a short toast
    // is shown and the screen is left through onBackClick.
    if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTION_ERROR) {
        // Keyed on connectionState, and the block enters composition only in the error state, so
        // the effect starts when the state becomes CONNECTION_ERROR. It is not restarted by
        // recompositions that keep that state. The toast and callback run in the effect's
        // coroutine after composition, not during it.
        LaunchedEffect(sharedUiState.connectionState) {
            Toast.makeText(context, "Ошибка подключения", Toast.LENGTH_SHORT).show()
            onBackClick()
        }
    }

    BackHandler(
        enabled = false,
        onBack = {
            onBackClick()
        }
    )

}

/**
 * Builds a real BrsSharedViewModel on a bare Application, so the preview shows whatever initial UI
 * state the view model starts with; all navigation callbacks keep their no-op defaults.
 */
@Preview(showBackground = false, name = "info", locale = "ru")
@Composable
fun BrsSensorMainViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BrsSensorMainView(
            viewModel = BrsSharedViewModel(
                application = Application()
            ),
        )
    }
}

/**
 * A 300 by 550 dp canvas checks the narrow layout, where the relay image and the 220 dp info
 * column must share the width left after the 15 dp side padding.
 */
@Preview(
    showBackground = false,
    backgroundColor = 0xB3B3B3,
    name = "info small",
    widthDp = 300,
    heightDp = 550,
    locale = "ru"
)
@Composable
fun BrsSensorMainViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BrsSensorMainView(
            viewModel = BrsSharedViewModel(
                application = Application()
            ),
        )
    }
}

/**
 * At 500 dp wide the content reaches its widthIn cap exactly, so this preview shows the widest
 * layout the screen uses.
 */
@Preview(
    showBackground = false,
    backgroundColor = 0xB3B3B3,
    name = "info big",
    widthDp = 500,
    heightDp = 850,
    locale = "ru"
)
@Composable
fun BrsSensorMainViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        BrsSensorMainView(
            viewModel = BrsSharedViewModel(
                application = Application()
            ),
        )
    }
}
