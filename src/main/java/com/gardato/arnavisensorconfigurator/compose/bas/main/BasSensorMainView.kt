/*
 * Builds hint entries for the training overlay of the sensor main screen and sends that screen's
 * clicks to BasSharedViewModel. Most helpers take a shared map of TrainingModeElement, the shared
 * UI state and a layout's coordinates. When the overlay flag isShowManualSensor is set, and for
 * most of them detectionModeValue is above 0, they store the layout's root position, size, hint
 * text, arrow position, sort and optional scroll direction. Entries are keyed by string, so a
 * later call with the same key replaces the earlier entry and the map keeps one entry per key. The
 * click helpers check the detection mode or set view-model flags before they run the given
 * navigation callback.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.gardato.arnavisensorconfigurator.data.TrainingModeDescriptionTrianglePosition
import com.gardato.arnavisensorconfigurator.data.TrainingModeElement
import com.gardato.arnavisensorconfigurator.state.BasSensorSharedState
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.extension.ResponsiveTextView
import com.gardato.arnavisensorconfigurator.data.BasManualType
import com.gardato.arnavisensorconfigurator.data.TrainingModeScrollDirection
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

// With detection mode 0 the hint also warns in bold red that measuring is switched off.
fun connectionStateElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // With the overlay flag off nothing is written, and an entry already stored under this key
    // stays in the map unchanged.
    if (sharedUiState.value.isShowManualSensor) {
        // Only exactly 0 takes the two-span branch; every other value, negatives included, gets
        // the plain hint.
        if (sharedUiState.value.detectionModeValue == 0) {
            // Both branches write the key "connectionState", so switching modes replaces the entry
            // rather than adding a second one.
            manualElements["connectionState"] = TrainingModeElement(
                highlightPosition = coordinates.positionInRoot(),
                highlightSize = coordinates.size,
                annotatedDescription = buildAnnotatedString {
                    // The empty SpanStyle leaves the first sentence in default styling, and its
                    // trailing newline starts the red span on a new line.
                    withStyle(style = SpanStyle()) {
                        append("Индикатор статуса подключения и ошибок. Расшифровка ошибок - на экране «Сервисное меню».\n")
                    }
                    withStyle(style = SpanStyle(color = red1, fontWeight = FontWeight.Bold)) {
                        append("В этом режиме измерительная составляющая датчика отключена для максимального снижения энергопотребления")
                    }
                },
                descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_CENTER,
                sort = 0
            )
        } else {
            // Arrow position and sort match the mode-0 branch, so only the text differs between
            // the two cases.
            manualElements["connectionState"] = TrainingModeElement(
                highlightPosition = coordinates.positionInRoot(),
                highlightSize = coordinates.size,
                description = "Индикатор статуса подключения и ошибок. Расшифровка ошибок - на экране «Сервисное меню».",
                descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_CENTER,
                sort = 0
            )
        }
    }
}

fun sensorImageElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // This variant checks only the overlay flag, so the image hint is stored even in mode 0.
    if (sharedUiState.value.isShowManualSensor) {
        manualElements["sensorImage"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Анимированны\u0438\u0306 индикатор положения датчика.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
            sort = 3
        )
    }
}

fun sensorImageDetailElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // Same key and element as sensorImageElement but with a mode gate: with mode 0 and the overlay
    // on, this call skips and any entry sensorImageElement already wrote stays.
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        manualElements["sensorImage"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Анимированны\u0438\u0306 индикатор положения датчика.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
            sort = 3
        )
    }
}

fun sensorAddressElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // With the overlay on and mode 0 this returns without storing, so the address gets no hint in
    // that mode.
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        manualElements["sensorAddress"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "MAC-адрес датчика с иконко\u0438\u0306 быстрого копирования.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            sort = 0
        )
    }
}

// Copies the sensor address without colons.
fun copySensorAddress(
    clipboardManager: ClipboardManager,
    context: Context,
    sharedUiState: State<BasSensorSharedState>
) {
    // Colons are stripped before copying, e.g. "AA:BB:CC" becomes "AABBCC"; "MAC адрес" is the
    // clip's label, not its content.
    clipboardManager.setPrimaryClip(
        ClipData.newPlainText(
            "MAC адрес",
            sharedUiState.value.sensorAddress.replace(":", "")
        )
    )
    // The toast follows setPrimaryClip with no check, so it also shows when the address is empty.
    Toast.makeText(context, "MAC адрес скопирован", Toast.LENGTH_SHORT).show()
}

fun sensorSigValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        // The -75dB threshold exists here only as hint text; this function stores the text and
        // colours nothing.
        manualElements["sensorSigValue"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Динамически\u0438\u0306 индикатор уровня сигнала. При снижении уровня сигнала до -75dB, зелены\u0438\u0306 цвет индикатора сменяется красным.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            sort = 0
        )
    }
}

fun sensorFwValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        manualElements["sensorFwValue"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Версия прошивки датчика.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            sort = 0
        )
    }
}

fun sensorBatPercentValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        // As with the signal hint, the 3.3 V threshold is only text in the description.
        manualElements["sensorBatPercentValue"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Напряжение элемента питания и уровень заряда в %. При снижении напряжения до 3.3В зелены\u0438\u0306 цвет индикатора сменяется красным.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            sort = 0
        )
    }
}

fun detectionModeValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        // Stores a hint on the same terms as the other right-side items: overlay on and mode above
        // 0.
        manualElements["detectionModeValue"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Индикатор режима работы с динамическо\u0438\u0306 иконко\u0438\u0306.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            sort = 0
        )
    }
}

fun stateValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // Writes the key "stateValue", which recordStateValuePosition also writes; whichever runs
    // later decides whether the entry has a scroll direction.
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        // sort is 1 here, while the other right-side hints use 0 and the sensor image
        // uses 3.
        manualElements["stateValue"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Индикатор сработки датчика с динамическо\u0438\u0306 иконко\u0438\u0306.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            sort = 1
        )
    }
}

// The record*Position functions store an element's on-screen bounds and hint text
// for the manual (training) overlay while it is shown.
fun recordStateValuePosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        // Same key, gate, sort and arrow as stateValueElement, but adds UP scrolling, while the
        // nearby record functions use DOWN.
        manualElements["stateValue"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Индикатор сработки датчика с динамическои\u0306 иконкои\u0306.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            sort = 1,
            scrollDirection = TrainingModeScrollDirection.UP
        )
    }
}

fun recordUseCounterPosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        // The two literals join into one description; the entry has sort 1 and DOWN scrolling,
        // like the temperature and angle hints.
        manualElements["useCounter"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Счетчик моточасов. Обновляется каждые 5 сек, " +
                "когда датчик находится в состоянии сработки.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            sort = 1,
            scrollDirection = TrainingModeScrollDirection.DOWN
        )
    }
}

fun recordTempValuePosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        // The arrow sits at BOTTOM_RIGHT here, where the items above use TOP_RIGHT.
        manualElements["tempValue"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Текущая температура датчика.",
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
            sort = 1,
            scrollDirection = TrainingModeScrollDirection.DOWN
        )
    }
}

fun autoCalibrate(sharedViewModel: BasSharedViewModel) {
    // Calls the command directly, with none of the mode-0 check that onCalibrateClick makes.
    sharedViewModel.autoCalibrateCommand()
}

fun recordAngleValueButtonPosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // Gated by the overlay flag alone, so the calibration button gets a hint in mode 0 too.
    if (sharedUiState.value.isShowManualSensor) {
        // Position, sort 2, DOWN scroll and BOTTOM_LEFT arrow match the entry that
        // recordAngleValueButtonIfActive writes.
        manualElements["angleValueBtn"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Кнопка калибровки.",
            scrollDirection = TrainingModeScrollDirection.DOWN,
            sort = 2,
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT
        )
    }
}

fun onCalibrateClick(
    showStoreModeWarning: () -> Unit,
    sharedViewModel: BasSharedViewModel,
    sharedUiState: State<BasSensorSharedState>
) {
    // In mode 0 the warning callback runs and no command reaches the view model.
    if (sharedUiState.value.detectionModeValue == 0) {
        showStoreModeWarning()
    } else {
        val detectionMode = sharedUiState.value.detectionModeValue
        // Example: mode 4 or 5 calls resetRevo, while 1, 32 or a negative value falls to
        // resetAngle.
        when (detectionMode) {
            4, 5 -> sharedViewModel.resetRevo()
            else -> {
                sharedViewModel.resetAngle()
            }
        }
    }
}

fun recordAngleValueButtonIfActive(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // Same entry as recordAngleValueButtonPosition, but skipped when the mode is 0 or lower.
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        manualElements["angleValueBtn"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = "Кнопка калибровки.",
            scrollDirection = TrainingModeScrollDirection.DOWN,
            sort = 2,
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT
        )
    }
}

@Composable
fun RowScope.CalibrationButtonLabel(sharedUiState: State<BasSensorSharedState>) {
    // The label reads the same mode value onCalibrateClick branches on, so the caption and the
    // action change together.
    val detectionMode = sharedUiState.value.detectionModeValue
    ResponsiveTextView(
        text = when (detectionMode) {
            // The modes 4 and 5 here are the same pair that onCalibrateClick sends to resetRevo.
            4, 5 -> "сброс оборотов"
            else -> "калибровка"
        },
        textStyle = TextStyle(
            color = colorResource(id = R.color.text1),
            fontSize = 14.sp
        )
    )
}

fun recordAngleValuePosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // With the overlay on and mode above 0, e.g. mode 32, an entry is stored; mode 0 stores none.
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        manualElements["angleValue"] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = when (sharedUiState.value.detectionModeValue) {
                // Only mode 32 selects the revolutions text; every other mode that passes the
                // gate, 4 and 5 included, gets the angle text.
                32 -> "Индикатор текущих оборотов в минуту."
                else -> "Индикатор текущего угла наклона датчика."
            },
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
            sort = 1,
            scrollDirection = TrainingModeScrollDirection.DOWN
        )
    }
}

fun invokeBackClick(onBackClick: () -> Unit) {
    // Forwards to the caller's back handler with no state change.
    onBackClick.invoke()
}

fun onManualDialogDismissed(
    sharedViewModel: BasSharedViewModel,
    sharedUiState: State<BasSensorSharedState>
) {
    // The shown state is cleared first, and only after that may enableManualSensor run, so nothing
    // here overwrites what that call sets.
    sharedViewModel.setManualSensorShowedState(false)
    // Example: mode 0 with the STORE hint not opted out calls enableManualSensor; mode 2 only
    // clears the shown state.
    if (sharedUiState.value.detectionModeValue == 0 &&
        !sharedViewModel.isDontShowManualMode(BasManualType.STORE)
    ) {
        sharedViewModel.enableManualSensor()
    }
}

fun onDontShowManualSensorChanged(sharedViewModel: BasSharedViewModel, dontShow: Boolean) {
    // Passes the checkbox value through unchanged.
    sharedViewModel.setDontShowManualSensor(dontShow)
}

fun onSettingsManualModeClick(
    sharedViewModel: BasSharedViewModel,
    onSettingsClick: () -> Unit
) {
    // All three view-model updates finish before navigation, so the settings screen sees reverse
    // mode and the dialog flag already set.
    sharedViewModel.setReverseManualMode(true)
    sharedViewModel.setSettingsShowManualModeDialogState(true)
    // Turns off the sensor screen's manual here, before the callback that leaves the screen.
    sharedViewModel.disableManualSensor()
    onSettingsClick.invoke()
}

fun onSettingsClickWithoutReverse(
    sharedViewModel: BasSharedViewModel,
    onSettingsClick: () -> Unit
) {
    // Clears reverse mode and leaves the dialog flag and the manual state as they are.
    sharedViewModel.setReverseManualMode(false)
    onSettingsClick.invoke()
}

fun setScrollToUp(scrollToUp: MutableState<Boolean>) {
    // Only ever sets true; nothing in this file sets it back to false.
    scrollToUp.value = true
}

fun setScrollToDown(scrollToDown: MutableState<Boolean>) {
    // Like setScrollToUp, this only raises the flag.
    scrollToDown.value = true
}

fun invokeBackClickFromBar(onBackClick: () -> Unit) {
    // Same forwarding as invokeBackClick, for the top bar's back action.
    onBackClick.invoke()
}

@Preview
@Composable
fun BasSensorMainViewPreview() {
    // The preview gets a view model from viewModel() and four no-op callbacks inside the app
    // theme.
    ArnaviSensorConfiguratorTheme {
        BasSensorMainView(
            viewModel<BasSharedViewModel>(),
            {},
            {},
            {},
            {}
        )
    }
}

@Preview
@Composable
fun BasSensorMainViewSmallPreview() {
    // Same arguments as the default preview; only the function name differs.
    ArnaviSensorConfiguratorTheme {
        BasSensorMainView(
            viewModel<BasSharedViewModel>(),
            {},
            {},
            {},
            {}
        )
    }
}

@Preview(showBackground = true)
@Composable
fun BasSensorMainViewBigPreview() {
    // Only showBackground = true sets this preview apart from the other two.
    ArnaviSensorConfiguratorTheme {
        BasSensorMainView(
            viewModel<BasSharedViewModel>(),
            {},
            {},
            {},
            {}
        )
    }
}
