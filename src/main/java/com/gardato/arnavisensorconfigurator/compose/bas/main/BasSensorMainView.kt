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
import com.gardato.arnavisensorconfigurator.ui.theme.red1

// With detection mode 0 the hint also warns in bold red that measuring is switched off.
fun connectionStateElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiStateDelegate: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // When the manual is hidden nothing is written, and entries stored earlier stay in the map
    // until something replaces them.
    if (sharedUiStateDelegate.value.isShowManualSensor) {
        // Only a value of exactly 0 gets the warning. Every other value, negative ones included,
        // gets the plain description below.
        if (sharedUiStateDelegate.value.detectionModeValue == 0) {
            // This uses text instead of description because the hint mixes two styles.
            manualElements["connectionState"] = TrainingModeElement(
                position = coordinates.positionInRoot(),
                size = coordinates.size,
                text = buildAnnotatedString {
                    // The empty SpanStyle keeps the first sentence in the default style. Its
                    // trailing newline puts the red warning on a line of its own.
                    withStyle(style = SpanStyle()) {
                        append("Индикатор статуса подключения и ошибок. Расшифровка ошибок - на экране «Сервисное меню».\n")
                    }
                    withStyle(style = SpanStyle(color = red1, fontWeight = FontWeight.Bold)) {
                        append("В этом режиме измерительная составляющая датчика отключена для максимального снижения энергопотребления")
                    }
                },
                trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_CENTER,
                trianglePositionX = 0
            )
        } else {
            // Measuring is active in this branch, so the hint carries only the status sentence,
            // without the warning.
            manualElements["connectionState"] = TrainingModeElement(
                position = coordinates.positionInRoot(),
                size = coordinates.size,
                description = "Индикатор статуса подключения и ошибок. Расшифровка ошибок - на экране «Сервисное меню».",
                trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_CENTER,
                trianglePositionX = 0
            )
        }
    }
}

fun sensorImageElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiStateDelegate: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiStateDelegate.value.isShowManualSensor) {
        // This overwrites any entry that sensorImageDetailElement stored under "sensorImage", and
        // it does so in every detection mode.
        manualElements["sensorImage"] = TrainingModeElement(
            position = coordinates.positionInRoot(),
            size = coordinates.size,
            description = "Анимированны\u0438\u0306 индикатор положения датчика.",
            trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
            trianglePositionX = 3
        )
    }
}

fun sensorImageDetailElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiStateDelegate: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    // The guard is strictly greater than 0, so mode 0 and negative values leave this hint out of
    // the manual, in line with the warning that measuring is off.
    if (sharedUiStateDelegate.value.isShowManualSensor &&
        sharedUiStateDelegate.value.detectionModeValue > 0
    ) {
        // This shares the "sensorImage" key with sensorImageElement, so whichever of the two runs
        // last decides the entry. This one writes only while detectionModeValue is above 0.
        manualElements["sensorImage"] = TrainingModeElement(
            position = coordinates.positionInRoot(),
            size = coordinates.size,
            description = "Анимированны\u0438\u0306 индикатор положения датчика.",
            trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
            trianglePositionX = 3
        )
    }
}

fun sensorAddressElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiStateDelegate: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiStateDelegate.value.isShowManualSensor &&
        sharedUiStateDelegate.value.detectionModeValue > 0
    ) {
        manualElements["sensorAddress"] = TrainingModeElement(
            position = coordinates.positionInRoot(),
            size = coordinates.size,
            description = "MAC-адрес датчика с иконко\u0438\u0306 быстрого копирования.",
            trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            trianglePositionX = 0
        )
    }
}

// Copies the sensor address without colons.
fun copySensorAddress(
    clipboardManager: ClipboardManager,
    context: Context,
    sharedUiStateDelegate: State<BasSensorSharedState>
) {
    clipboardManager.setPrimaryClip(
        ClipData.newPlainText(
            "MAC адрес",
            sharedUiStateDelegate.value.sensorAddress.replace(":", "")
        )
    )
    // The confirmation appears on every call, even when the copied address was empty.
    Toast.makeText(context, "MAC адрес скопирован", Toast.LENGTH_SHORT).show()
}

fun sensorSigValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiStateDelegate: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiStateDelegate.value.isShowManualSensor &&
        sharedUiStateDelegate.value.detectionModeValue > 0
    ) {
        manualElements["sensorSigValue"] = TrainingModeElement(
            position = coordinates.positionInRoot(),
            size = coordinates.size,
            description = "Динамически\u0438\u0306 индикатор уровня сигнала. При снижении уровня сигнала до -75dB, зелены\u0438\u0306 цвет индикатора сменяется красным.",
            trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            trianglePositionX = 0
        )
    }
}

fun sensorFwValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiStateDelegate: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiStateDelegate.value.isShowManualSensor &&
        sharedUiStateDelegate.value.detectionModeValue > 0
    ) {
        manualElements["sensorFwValue"] = TrainingModeElement(
            position = coordinates.positionInRoot(),
            size = coordinates.size,
            description = "Версия прошивки датчика.",
            trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            trianglePositionX = 0
        )
    }
}

fun sensorBatPercentValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiStateDelegate: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiStateDelegate.value.isShowManualSensor &&
        sharedUiStateDelegate.value.detectionModeValue > 0
    ) {
        manualElements["sensorBatPercentValue"] = TrainingModeElement(
            position = coordinates.positionInRoot(),
            size = coordinates.size,
            description = "Напряжение элемента питания и уровень заряда в %. При снижении напряжения до 3.3В зелены\u0438\u0306 цвет индикатора сменяется красным.",
            trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            trianglePositionX = 0
        )
    }
}

fun detectionModeValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiStateDelegate: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiStateDelegate.value.isShowManualSensor &&
        sharedUiStateDelegate.value.detectionModeValue > 0
    ) {
        manualElements["detectionModeValue"] = TrainingModeElement(
            position = coordinates.positionInRoot(),
            size = coordinates.size,
            description = "Индикатор режима работы с динамическо\u0438\u0306 иконко\u0438\u0306.",
            trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            trianglePositionX = 0
        )
    }
}

fun stateValueElement(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiStateDelegate: State<BasSensorSharedState>,
    coordinates: LayoutCoordinates
) {
    if (sharedUiStateDelegate.value.isShowManualSensor &&
        sharedUiStateDelegate.value.detectionModeValue > 0
    ) {
        // trianglePositionX is 1 here, while the other right-side hints use 0 and the sensor image
        // uses 3.
        manualElements["stateValue"] = TrainingModeElement(
            position = coordinates.positionInRoot(),
            size = coordinates.size,
            description = "Индикатор сработки датчика с динамическо\u0438\u0306 иконко\u0438\u0306.",
            trianglePosition = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            trianglePositionX = 1
        )
    }
}
