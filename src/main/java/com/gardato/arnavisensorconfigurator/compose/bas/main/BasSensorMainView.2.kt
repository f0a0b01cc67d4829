package com.gardato.arnavisensorconfigurator.compose.bas.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.extension.ResponsiveTextView
import com.gardato.arnavisensorconfigurator.data.BasManualType
import com.gardato.arnavisensorconfigurator.data.TrainingModeDescriptionTrianglePosition
import com.gardato.arnavisensorconfigurator.data.TrainingModeElement
import com.gardato.arnavisensorconfigurator.data.TrainingModeScrollDirection
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

// The record*Position functions store an element's on-screen bounds and hint text
// for the manual (training) overlay while it is shown.
fun recordStateValuePosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    it: LayoutCoordinates
) {
    // Nothing is recorded in mode 0 or while the manual is hidden, so the entry then keeps its
    // last stored bounds or stays absent.
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        // The fixed key means each layout pass replaces the entry rather than adding one, keeping
        // the bounds current.
        manualElements["stateValue"] = TrainingModeElement(
            position = it.positionInRoot(),
            size = it.size,
            description = "Индикатор сработки датчика с динамическои\u0306 иконкои\u0306.",
            triangleAt = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            step = 1,
            direction = TrainingModeScrollDirection.UP
        )
    }
}

fun recordUseCounterPosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    it: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        // Readings share step 1 and the calibration button uses step 2.
        manualElements["useCounter"] = TrainingModeElement(
            position = it.positionInRoot(),
            size = it.size,
            description = "Счетчик моточасов. Обновляется каждые 5 сек, " +
                "когда датчик находится в состоянии сработки.",
            triangleAt = TrainingModeDescriptionTrianglePosition.TOP_RIGHT,
            step = 1,
            direction = TrainingModeScrollDirection.DOWN
        )
    }
}

fun recordTempValuePosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    it: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        manualElements["tempValue"] = TrainingModeElement(
            position = it.positionInRoot(),
            size = it.size,
            description = "Текущая температура датчика.",
            triangleAt = TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
            step = 1,
            direction = TrainingModeScrollDirection.DOWN
        )
    }
}

fun autoCalibrate(sharedViewModel: BasSharedViewModel) {
    sharedViewModel.autoCalibrateCommand()
}

fun recordAngleValueButtonPosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    it: LayoutCoordinates
) {
    // Unlike recordAngleValueButtonIfActive, this records the button even in mode 0. Both write
    // the "angleValueBtn" key, so whichever runs last sets the entry.
    if (sharedUiState.value.isShowManualSensor) {
        manualElements["angleValueBtn"] = TrainingModeElement(
            position = it.positionInRoot(),
            size = it.size,
            description = "Кнопка калибровки.",
            direction = TrainingModeScrollDirection.DOWN,
            step = 2,
            triangleAt = TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT
        )
    }
}

fun onCalibrateClick(
    showStoreModeWarning: () -> Unit,
    sharedViewModel: BasSharedViewModel,
    sharedUiState: State<BasSensorSharedState>
) {
    // Mode 0 never sends a command to the sensor; it only shows the store-mode warning.
    if (sharedUiState.value.detectionModeValue == 0) {
        showStoreModeWarning()
    } else {
        val detectionMode = sharedUiState.value.detectionModeValue
        when (detectionMode) {
            // Modes 4 and 5 reset revolutions and every other nonzero mode resets the angle.
            // CalibrationButtonLabel uses the same split, so change both together.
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
    it: LayoutCoordinates
) {
    // Skipped in mode 0, so the button gets no manual hint there.
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        manualElements["angleValueBtn"] = TrainingModeElement(
            position = it.positionInRoot(),
            size = it.size,
            description = "Кнопка калибровки.",
            direction = TrainingModeScrollDirection.DOWN,
            step = 2,
            triangleAt = TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT
        )
    }
}

@Composable
private fun RowScope.CalibrationButtonLabel(sharedUiState: State<BasSensorSharedState>) {
    val detectionMode = sharedUiState.value.detectionModeValue
    ResponsiveTextView(
        text = when (detectionMode) {
            // Keep this split in step with onCalibrateClick so the label matches the command the
            // button sends.
            4, 5 -> "сброс оборотов"
            else -> "калибровка"
        },
        style = TextStyle(
            color = colorResource(id = R.color.text1),
            fontSize = 14.sp
        )
    )
}

fun recordAngleValuePosition(
    manualElements: MutableMap<String, TrainingModeElement>,
    sharedUiState: State<BasSensorSharedState>,
    it: LayoutCoordinates
) {
    if (sharedUiState.value.isShowManualSensor &&
        sharedUiState.value.detectionModeValue > 0
    ) {
        manualElements["angleValue"] = TrainingModeElement(
            position = it.positionInRoot(),
            size = it.size,
            description = when (sharedUiState.value.detectionModeValue) {
                // Only mode 32 gets the revolutions hint; all other nonzero modes get the angle
                // hint.
                32 -> "Индикатор текущих оборотов в минуту."
                else -> "Индикатор текущего угла наклона датчика."
            },
            triangleAt = TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
            step = 1,
            direction = TrainingModeScrollDirection.DOWN
        )
    }
}

fun invokeBackClick(onBackClick: () -> Unit) {
    onBackClick.invoke()
}

fun onManualDialogDismissed(
    sharedViewModel: BasSharedViewModel,
    sharedUiState: State<BasSensorSharedState>
) {
    // The shown flag is cleared first. In mode 0 the manual is then re-enabled unless the user
    // opted out of the STORE manual.
    sharedViewModel.setManualSensorShowedState(false)
    if (sharedUiState.value.detectionModeValue == 0 &&
        !sharedViewModel.isDontShowManualMode(BasManualType.STORE)
    ) {
        sharedViewModel.enableManualSensor()
    }
}

fun onDontShowManualSensorChanged(sharedViewModel: BasSharedViewModel, it: Boolean) {
    sharedViewModel.setDontShowManualSensor(it)
}

fun onSettingsManualModeClick(
    sharedViewModel: BasSharedViewModel,
    onSettingsClick: () -> Unit
) {
    // The reverse flag, dialog state and disabled manual are all set before onSettingsClick runs,
    // so they are in place when navigation happens.
    sharedViewModel.setReverseManualMode(true)
    sharedViewModel.setSettingsShowManualModeDialogState(true)
    sharedViewModel.disableManualSensor()
    onSettingsClick.invoke()
}

fun onSettingsClickWithoutReverse(
    sharedViewModel: BasSharedViewModel,
    onSettingsClick: () -> Unit
) {
    // Cleared so a true value left by onSettingsManualModeClick does not carry into a plain
    // settings visit.
    sharedViewModel.setReverseManualMode(false)
    onSettingsClick.invoke()
}

/**
 * This only sets the flag to true and never clears it.
 */
fun setScrollToUp(scrollToUp: MutableState<Boolean>) {
    scrollToUp.value = true
}

fun setScrollToDown(scrollToDown: MutableState<Boolean>) {
    scrollToDown.value = true
}

fun invokeBackClickFromBar(onBackClick: () -> Unit) {
    onBackClick.invoke()
}

@Preview
@Composable
fun BasSensorMainViewPreview() {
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
