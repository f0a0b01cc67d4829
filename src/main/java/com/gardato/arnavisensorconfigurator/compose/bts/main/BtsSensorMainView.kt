/*
 * Draws the live-data screen for a BTS sensor, driven entirely by
 * BtsSharedViewModel.sharedUiState, which is collected with lifecycle awareness so every state
 * change recomposes the screen. Data flows one way: the state fills a connection banner, a large
 * thermometer whose fill height is animated, and a column of cards for MAC address, signal level,
 * battery, discrete input and temperature. User actions leave only through the three callbacks and
 * through one clipboard write. The connection state also decides two side paths: while CONNECTING
 * a progress overlay covers the screen, and on CONNECTION_ERROR a toast is shown and onBackClick
 * is invoked. The top-bar button, the system back key and the overlay's back action all end in the
 * same onBackClick.
 */
package com.gardato.arnavisensorconfigurator.compose.bts.main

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.blue2
import java.util.Locale

/**
 * Экран текущих данных датчика БТС
 *
 * @param onBackClick колбэк для обработки нажатия кнопки назад
 * @param onSettingsClick колбэк для обработки нажатия кнопки настроек в навигационной панели
 * @param onServiceClick колбэк для обработки нажатия кнопки сервиса в навигационной панели
 */
@Composable
fun BtsSensorMainView(
    viewModel: BtsSharedViewModel,
    onBackClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
) {
    // Подписка на состояние ViewModel
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()

    // Получение текущего контекста
    val activityContext = LocalContext.current

    // Получение системного менеджера буфера обмена
    val clipboard = activityContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    // Анимация степени заполнения термометра
    val animateTermIndicatorHeight by animateDpAsState(sharedUiState.termIndicatorHeight.dp, label = "")

    // The outer Box stacks its children in declaration order, so the connection overlay declared
    // after the Scaffold is drawn over the whole screen, top and bottom bars included.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // The Scaffold supplies the fixed top bar and the navigation bar; its innerPadding is
        // applied only as top and bottom padding below, because the content column centers itself
        // horizontally.
        Scaffold(
            topBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            colorResource(id = R.color.secondary)
                        )
                        .statusBarsPadding()
                        .padding(
                            top = 10.dp,
                            bottom = 10.dp
                        )
                ) {
                    // Кнопка назад
                    Button(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(50.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(0.dp),
                        onClick = onBackClick
                    ) {
                        // The button's content is delegated to
                        // ComposableSingletons.backButtonIcon, with the Button's RowScope passed
                        // as the receiver.
                        ComposableSingletons.backButtonIcon(this)
                    }

                    // Текст "Текущие данные"
                    Text(
                        modifier = Modifier
                            .align(Alignment.Center),
                        text = "ТЕКУЩИЕ ДАННЫЕ",
                        color = colorResource(id = R.color.text1),
                        fontSize = 18.sp
                    )
                }
            },
            bottomBar = {
                SensorNavigationBarView(
                    selectedIndex = 0,
                    onSettingsClick = onSettingsClick,
                    onServiceClick = onServiceClick
                )
            },
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = colorResource(id = R.color.primary)
                    )
                    .padding(
                        top = innerPadding.calculateTopPadding(),
                        bottom = innerPadding.calculateBottomPadding()
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only this inner column scrolls, so the banner and cards scroll together between
                // the bars. Its width is capped at 500dp and it is centered by the parent's
                // CenterHorizontally, so on a wide screen the content stays a centered 500dp
                // strip, of which 470dp is usable after the 15dp side padding.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .widthIn(max = 500.dp)
                        .padding(
                            horizontal = 15.dp
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The fixed top gap keeps the banner clear of the top bar inside the scrolling
                    // area.
                    Spacer(Modifier.height(25.dp))

                    // СТАТУС ПОДКЛЮЧЕНИЯ
                    Text(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(colorResource(id = R.color.primary_light))
                            .padding(
                                horizontal = 15.dp,
                                vertical = 12.dp
                            ),
                        text = when (sharedUiState.connectionState) {
                            // Only CONNECTED gives the "connected" label. Every other state,
                            // including CONNECTING and CONNECTION_ERROR, shows the "connecting"
                            // wording.
                            BleDeviceConnectionState.CONNECTED -> "ПОДКЛЮЧЕНО"
                            else -> "ПОДКЛЮЧЕНИЕ"
                        },
                        textAlign = TextAlign.Center,
                        color = when (sharedUiState.connectionState) {
                            // The color follows the same two-way split as the text, so the label
                            // and its color always change together.
                            BleDeviceConnectionState.CONNECTED -> colorResource(id = R.color.green)
                            else -> blue2
                        },
                        fontSize = 18.sp
                    )

                    // The fixed gap before the thermometer row is part of the scrolling content,
                    // so it shrinks off screen with the rest when the user scrolls.
                    Spacer(Modifier.height(35.dp))

                    // The row places weighted spacers left of the thermometer and between the
                    // thermometer and the cards, with none after the cards. The leftover width is
                    // split equally between the two spacers, and the card column sits against the
                    // right edge. For example, with 470dp of width, a thermometer T dp wide and
                    // cards at their 220dp cap, each spacer gets (470 − T − 5 − 220) / 2 dp.
                    Row {
                        // This spacer takes weight 1, matching the spacer after the thermometer,
                        // so the thermometer stays centered in the space left of the cards.
                        Spacer(Modifier.weight(1f))
                        // Термометр
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The 40dp gap plus the 400dp base image makes the thermometer column
                            // 440dp tall, close to the 450dp cap of the card column beside it.
                            Spacer(Modifier.height(40.dp))
                            // The layers are drawn in declaration order, all anchored TopCenter.
                            // The offset modifiers shift only where each layer is drawn, not its
                            // measured size, so the 400dp base image alone sets the box's size.
                            // Every overlay shares the same −13.5dp x-offset so they line up on
                            // one vertical channel. The colored image is cold when termValue is
                            // below 0 and hot otherwise, so −0.01 is cold and 0.0 is hot. It is
                            // then covered from the top by a rounded 45dp cap at y=18 and by a
                            // plain box starting at y=42, both in the same fixed color. The plain
                            // box's height is animateTermIndicatorHeight, so a larger
                            // termIndicatorHeight hides more of the colored fill from the top
                            // down. The division marks are drawn last so they stay visible above
                            // the covers.
                            Box(
                                contentAlignment = Alignment.TopCenter
                            ) {
                                // The empty outline sets the 400dp height of the whole stack;
                                // every other layer is positioned relative to its top center.
                                Image(
                                    modifier = Modifier.height(400.dp),
                                    painter = painterResource(id = R.drawable.thermometer_big_empty),
                                    contentDescription = null
                                )
                                // Изменение цвета термометра
                                Image(
                                    modifier = Modifier
                                        .height(375.dp)
                                        .offset(
                                            x = -13.5.dp,
                                            y = 11.dp
                                        ),
                                    painter = painterResource(
                                        id = if (sharedUiState.termValue < 0)
                                            R.drawable.thermometer_big_cold
                                        else R.drawable.thermometer_big_hot
                                    ),
                                    contentDescription = null
                                )
                                // Очистка центральной части термометра
                                Box(
                                    modifier = Modifier
                                        .size(width = 32.dp, height = 45.dp)
                                        .offset(x = -13.5.dp, y = 18.dp)
                                        .background(
                                            color = Color(0xFF414648),
                                            shape = RoundedCornerShape(20.dp)
                                        )
                                )

                                // Заполнение центральной части термометра
                                Box(
                                    modifier = Modifier
                                        .size(width = 32.dp, height = animateTermIndicatorHeight)
                                        .offset(x = -13.5.dp, y = 42.dp)
                                        .background(
                                            color = Color(0xFF414648)
                                        )
                                )

                                // Добавление делений на видимую часть термометра
                                Image(
                                    modifier = Modifier
                                        .height(250.dp)
                                        .offset(x = -13.5.dp, y = 52.dp),
                                    painter = painterResource(
                                        id = R.drawable.thermometer_big_divisions
                                    ),
                                    contentDescription = null
                                )
                            }
                        }
                        // The fixed 5dp spacer guarantees a minimum gap between the thermometer
                        // and the cards, even when the weighted spacers receive no width.
                        Spacer(Modifier.width(5.dp))
                        // This weighted spacer takes the other half of the leftover width, so the
                        // cards are pushed to the right edge of the row.
                        Spacer(Modifier.weight(1f))

                        // The card column is capped at 220dp wide and 450dp tall. Its four cards
                        // use weights 1, 1, 1 and 1.3, so they share whatever height remains under
                        // the 450dp cap after the MAC row and the spacers. Each of the first three
                        // cards gets 1/4.3, about 23% of that remainder, and the temperature card
                        // gets 1.3/4.3, about 30%.
                        Column(
                            modifier = Modifier
                                .widthIn(max = 220.dp)
                                .heightIn(max = 450.dp)
                        ) {
                            // MAC-адрес
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The label and the value are stacked so the copy icon can sit
                                // beside both on one vertically centered line.
                                Column {
                                    // The heading is bold and uses the primary text color, setting
                                    // it apart from the value below, which uses the secondary
                                    // color.
                                    Text(
                                        text = "MAC АДРЕС:",
                                        color = colorResource(id = R.color.text1),
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The address is shown exactly as stored, colons included;
                                    // only the copied text is reformatted.
                                    Text(
                                        text = sharedUiState.sensorAddress,
                                        color = colorResource(id = R.color.text3),
                                        fontSize = 17.sp
                                    )
                                }
                                // Together with the spacer after the icon, this weighted spacer
                                // centers the copy icon in the width left over to the right of the
                                // address text.
                                Spacer(Modifier.weight(1f))
                                // Копирование MAC-адреса
                                Icon(
                                    modifier = Modifier
                                        .clickable {
                                            // Every colon is removed before copying, so an address
                                            // made of six colon-separated pairs becomes twelve
                                            // characters with no separators. An address with no
                                            // colons is copied unchanged, and an empty one yields
                                            // an empty clip.
                                            val clip = ClipData.newPlainText(
                                                "MAC адрес",
                                                sharedUiState.sensorAddress.replace(":", "")
                                            )
                                            // setPrimaryClip replaces whatever the clipboard held
                                            // before; the ClipboardManager was obtained once from
                                            // the composition's context.
                                            clipboard.setPrimaryClip(clip)
                                            // The confirmation toast is shown only after the clip
                                            // has been set, on every tap, including repeated taps.
                                            Toast.makeText(
                                                activityContext,
                                                "MAC адрес скопирован",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        },
                                    painter = painterResource(id = R.drawable.copy),
                                    contentDescription = null,
                                    tint = colorResource(id = R.color.text3)
                                )
                                // This weighted spacer mirrors the one before the icon, so the
                                // icon stays centered in the free space.
                                Spacer(Modifier.weight(1f))
                            }
                            // This gap separates the MAC row from the first weighted card and
                            // comes out of the 450dp height budget.
                            Spacer(Modifier.height(14.dp))
                            // Уровень сигнала
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(colorResource(id = R.color.primary_light))
                                    .padding(
                                        horizontal = 15.dp,
                                        vertical = 5.dp
                                    )
                                    .weight(1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon is the drawable id that UtilsService.getSigIconByValue
                                // returns for the raw signal value, so the icon levels are decided
                                // there, not here.
                                Image(
                                    modifier = Modifier
                                        .size(30.dp),
                                    painter = painterResource(
                                        id = UtilsService.getSigIconByValue(
                                            sharedUiState.sensorSigValue
                                        )
                                    ),
                                    contentDescription = null
                                )
                                // The value and its caption are stacked and right-aligned,
                                // opposite the icon, because the row uses SpaceBetween.
                                Column(
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // The signal value is printed as stored, with only a " dB"
                                    // suffix and no rounding or formatting.
                                    Text(
                                        text = "${sharedUiState.sensorSigValue} dB",
                                        color = colorResource(id = R.color.text1),
                                        fontSize = 17.sp
                                    )
                                    // The caption uses the smaller secondary style shared by every
                                    // card, with a fixed 15sp line height so the cards line up.
                                    Text(
                                        modifier = Modifier,
                                        text = "уровень сигнала",
                                        color = colorResource(id = R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                            // The 5dp gaps between cards are fixed, so only the cards themselves
                            // stretch or shrink with the weights.
                            Spacer(Modifier.height(5.dp))
                            // Заряд батареи
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(colorResource(id = R.color.primary_light))
                                    .padding(
                                        horizontal = 15.dp,
                                        vertical = 5.dp
                                    )
                                    .weight(1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The battery icon and its voltage are stacked on the left, and
                                // the percentage sits on the right.
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // A sensorBatIcon of 0 falls back to battery_empty; any other
                                    // value is passed straight to painterResource, so a nonzero
                                    // value must be a drawable resource id. The 90° rotation in
                                    // graphicsLayer turns only the drawing, not the layout bounds,
                                    // so the 30dp width applies to the unrotated image.
                                    Image(
                                        modifier = Modifier
                                            .width(30.dp)
                                            .graphicsLayer(rotationZ = 90f),
                                        painter = painterResource(
                                            id = if (sharedUiState.sensorBatIcon == 0)
                                                R.drawable.battery_empty
                                            else sharedUiState.sensorBatIcon
                                        ),
                                        contentDescription = null
                                    )
                                    // Locale.US fixes the decimal point regardless of the device
                                    // language, and %.2f always shows two decimals, so 3.6 is
                                    // shown as "3.60 V".
                                    Text(
                                        text = "${
                                            String.format(
                                                Locale.US,
                                                "%.2f",
                                                sharedUiState.sensorBatValue
                                            )
                                        } V",
                                        color = colorResource(id = R.color.text1),
                                        fontSize = 13.sp
                                    )
                                }
                                // The percentage and caption are right-aligned against the card's
                                // end edge.
                                Column(
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // The percentage is shown exactly as stored in the state, with
                                    // a "%" appended and no clamping.
                                    Text(
                                        text = "${sharedUiState.sensorBatPercentValue}%",
                                        color = colorResource(id = R.color.text1),
                                        fontSize = 17.sp
                                    )
                                    // The caption matches the other cards so the right-hand
                                    // columns look uniform.
                                    Text(
                                        modifier = Modifier,
                                        text = "заряд батареи",
                                        color = colorResource(id = R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                            // This gap is the same 5dp used between every pair of cards.
                            Spacer(Modifier.height(5.dp))
                            // Дискретный вход
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(colorResource(id = R.color.primary_light))
                                    .padding(
                                        horizontal = 15.dp,
                                        vertical = 5.dp
                                    )
                                    .weight(1f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Only a wireValue of exactly 1 shows the locked-circuit
                                // indicator; 0 and any other value show the unlocked one.
                                Image(
                                    modifier = Modifier
                                        .width(60.dp),
                                    painter = painterResource(
                                        id = if (sharedUiState.wireValue == 1)
                                            R.drawable.indicator_circuit_locked_color
                                        else R.drawable.indicator_circuit_unlocked_color
                                    ),
                                    contentDescription = null
                                )
                                // The state text and caption are right-aligned, opposite the
                                // indicator image.
                                Column(
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // The text uses the same "equals 1" test as the image above,
                                    // so the icon and the on/off word always agree. For example, a
                                    // value of 2 shows "off" with the unlocked icon.
                                    Text(
                                        text = when (sharedUiState.wireValue) {
                                            1 -> "Вкл"
                                            else -> "Выкл"
                                        },
                                        color = colorResource(id = R.color.text1),
                                        fontSize = 15.sp
                                    )
                                    // The embedded line break forces a two-line, right-aligned
                                    // caption, which is one reason this card needs its share of
                                    // the weighted height.
                                    Text(
                                        modifier = Modifier,
                                        text = "дискретный вход\n(по минусу)",
                                        color = colorResource(id = R.color.text3),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.End,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                            // The temperature card that follows uses weight 1.3 instead of 1,
                            // giving it the largest share of the card column's height.
                            Spacer(Modifier.height(5.dp))
                            // Температура в термометре
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(colorResource(id = R.color.primary_light))
                                    .padding(
                                        horizontal = 15.dp,
                                        vertical = 5.dp
                                    )
                                    .weight(1.3f)
                                    .fillMaxSize(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // This uses the same "below 0" test as the large thermometer, so
                                // the small icon and the big fill switch between cold and warm
                                // together.
                                Image(
                                    modifier = Modifier
                                        .width(40.dp),
                                    painter = painterResource(
                                        id = if (sharedUiState.termValue < 0)
                                            R.drawable.thermometer_blue
                                        else R.drawable.thermometer_orange
                                    ),
                                    contentDescription = null
                                )
                                // The formatted temperature and the sensor-type caption are
                                // right-aligned.
                                Column(
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // The value is formatted with Locale.US to two decimals, so
                                    // −5.678 is shown as "-5.68°С" and 21 as "21.00°С".
                                    Text(
                                        text = "${
                                            String.format(
                                                Locale.US,
                                                "%.2f",
                                                sharedUiState.termValue
                                            )
                                        }°С",
                                        color = colorResource(id = R.color.text1),
                                        fontSize = 15.sp
                                    )
                                    // sensorType codes map to fixed captions; any code outside 0–3
                                    // is shown as its plain number.
                                    Text(
                                        modifier = Modifier,
                                        text = when (sharedUiState.termType) {
                                            // Code 0 shows the error caption instead of a sensor
                                            // type.
                                            0 -> "ошибка"
                                            // Codes 1 and 2 are both reported as the built-in
                                            // sensor.
                                            1, 2 -> "встроенный"
                                            // Code 3 is the external sensor; any other code, for
                                            // example 7, appears as "7".
                                            3 -> "внешний"
                                            else -> sharedUiState.termType.toString()
                                        },
                                        color = colorResource(id = R.color.text3),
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

        // Если выполняется подключение, отобразить окно с индикацией процесса
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            // The overlay is composed only while the state is CONNECTING and disappears on any
            // other state. isSecondStep comes from isRequestServices, and its back action is the
            // same onBackClick, so leaving from the overlay behaves like the top-bar button.
            DeviceConnectionView(
                isSecondStep = sharedUiState.isRequestServices,
                onBackClick = onBackClick
            )
        }
    }

    // Если произошла ошибка подключения, уведомить об этом пользователя
    // и вернуться назад
    if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTION_ERROR) {
        // This block runs in an effect, so the toast and the back call fire once each time the
        // state becomes CONNECTION_ERROR, not on every recomposition. Callers rely on
        // onBackClick taking the screen away so the state stops being observed here.
        LaunchedEffect(Unit) {
            // The toast uses the context captured from LocalContext during composition, which is
            // the same context used for the clipboard copy toast.
            Toast.makeText(
                activityContext,
                "Ошибка подключения",
                Toast.LENGTH_SHORT
            )
                .show()
            // onBackClick runs right after the toast is queued, so the message stays visible even
            // after the screen has been left.
            onBackClick()
        }
    }

    // Обработчик системной кнопки назад
    BackHandler {
        // The system back key is routed to the same callback as the top-bar button, so both paths
        // perform identical navigation.
        onBackClick()
    }
}

//=== Preview ===

@Preview(
    showBackground = true,
    backgroundColor = 0xFF191944,
    heightDp = 640,
    widthDp = 360,
    device = "spec:width=360dp,height=640dp,dpi=480"
)
/**
 * This small-phone preview renders at 360×640dp and 480dpi, to check how the 450dp card column and
 * the 440dp thermometer fit between the bars.
 */
@Composable
fun BtsSensorMainViewSmallPreview() {
    // The app theme wraps the preview content so colors and typography match the running app.
    ArnaviSensorConfiguratorTheme {
        // The preview content comes from ComposableSingletons.preview1.
        ComposableSingletons.preview1()
    }
}

/**
 * This preview uses a 411×891dp device with system UI shown, so the status-bar padding in the top
 * bar is visible.
 */
@Preview(
    showBackground = true,
    backgroundColor = 0xFF191944,
    showSystemUi = true,
    device = "spec:width=411dp,height=891dp"
)
/**
 * The Composable annotation lets the tooling render this function as a preview.
 */
@Composable
fun BtsSensorMainViewPreview() {
    // The same theme wrapper is used as in the other previews, so only the device size differs.
    ArnaviSensorConfiguratorTheme {
        // The preview content comes from ComposableSingletons.preview2.
        ComposableSingletons.preview2()
    }
}

/**
 * This larger 412×800dp preview at 480dpi shows how the weighted spacers and card heights spread
 * out when more room is available.
 */
@Preview(
    showBackground = true,
    backgroundColor = 0xFF191944,
    heightDp = 800,
    widthDp = 412,
    device = "spec:width=412dp,height=800dp,dpi=480"
)
/**
 * The Composable annotation lets the tooling render this function as a preview.
 */
@Composable
fun BtsSensorMainViewBigPreview() {
    // The theme wrapper is identical to the other previews.
    ArnaviSensorConfiguratorTheme {
        // The preview content comes from ComposableSingletons.preview3.
        ComposableSingletons.preview3()
    }
}
