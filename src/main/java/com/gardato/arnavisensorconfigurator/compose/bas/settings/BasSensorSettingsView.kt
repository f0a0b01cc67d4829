/*
 * Renders the BAS sensor settings form and works through BasSharedViewModel: sharedUiState carries
 * the connection, password and settings-exchange flags, settingsUiState carries the form fields,
 * and each edit goes back to the view model as an event. Remembered local state drives the
 * overlays drawn over the Scaffold inside one Box: the password, interval and save dialogs, a
 * detection mode's manual, and the settings manual. The settings manual reads field bounds that
 * each field records through onGloballyPositioned into a shared map. It asks for scrolling through
 * scrollTarget, which a LaunchedEffect carries out. Other effects load settings once they arrive
 * and turn the view model's one-shot status flags into Toasts, clearing each flag afterwards.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settings

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.bas.settingsManual.BasSensorSettingsManualView
import com.gardato.arnavisensorconfigurator.compose.bas.settingsManual.basSensorSettingsManualElements
import com.gardato.arnavisensorconfigurator.compose.bas.settingsManual.manualPages
import com.gardato.arnavisensorconfigurator.compose.bas.settingsManualAngle.BasSensorSettingsManualAngleView
import com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucket.BasSensorSettingsManualBucketView
import com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucketTilt.BasSensorSettingsManualBucketTiltView
import com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationParallel.BasSensorSettingsManualRotationParallelView
import com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationPerpendicular.BasSensorSettingsManualRotationPerpendicularView
import com.gardato.arnavisensorconfigurator.compose.bas.settingsManualVibration.BasSensorSettingsManualVibrationView
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.CounterDialogView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.data.BasManualType
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.data.TrainingModeDescriptionTrianglePosition
import com.gardato.arnavisensorconfigurator.data.TrainingModeElement
import com.gardato.arnavisensorconfigurator.data.TrainingModeScrollDirection
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import kotlinx.coroutines.launch

/**
 * Settings tab for the BAS sensor. Editing controls are enabled only after the password is
 * confirmed. Picking a detection mode opens that mode's manual (the wizard) unless it was switched
 * off; its "Включить" applies the mode with its defaults, and the settings manual then walks
 * through the fields the mode uses.
 */
@Composable
fun BasSensorSettingsView(
    viewModel: BasSharedViewModel,
    onTabMain: () -> Unit = {},
    onTabService: () -> Unit = {},
    onSettingsBackClick: () -> Unit = {},
) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is below
    // STARTED. Every read below recomposes when either state changes.
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()
    val uiState by viewModel.settingsUiState.collectAsStateWithLifecycle()
    // This scope belongs to this composition and is cancelled when the view leaves it, which also
    // ends the delayed hide of the auth banner started below.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // The save button uses this to clear focus, which makes a focused number field run its commit
    // before the confirm dialog appears.
    val focusManager = LocalFocusManager.current
    // The form Column and the scroll effect share this state. Its maxValue is the bottom offset
    // used for a DOWN request.
    val scrollState = rememberScrollState()

    // Starts true. Nothing in this view sets it back to true, so once hideAuthAfterDelay clears it
    // the banner stays hidden for the life of this composition.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    // Each of these flags shows one dialog, and every dialog's close and confirm callbacks reset
    // its flag before doing anything else.
    val isShowAuthDialog = remember { mutableStateOf(false) }
    val isShowSaveSettingsDialog = remember { mutableStateOf(false) }
    val isShowAdvIntervalDialog = remember { mutableStateOf(false) }
    // The detection mode whose manual is open, null while none is shown. With reverse the manual
    // opens on its last step, as when the settings manual is left backwards.
    var manualModeValue by remember { mutableStateOf<Int?>(null) }
    // Set false when a mode is picked from the dropdown and true when the settings manual's first
    // step is cancelled. The mode manual's cancel handler reads it to decide whether to end the
    // whole walk-through.
    var isManualModeReverse by remember { mutableStateOf(false) }
    // recordElement writes each field's bounds into this map by key, and the settings manual reads
    // only the keys marked true in manualUsedElements.
    val manualElements = basSensorSettingsManualElements()
    // True only while an animated scroll runs. It is passed to the settings manual as
    // scrollIsActive.
    var isScrollActive by remember { mutableStateOf(false) }
    // Holds a pending scroll request from the settings manual. The scroll effect sets it back to
    // null when done, so asking for the same direction twice still restarts the effect.
    var scrollTarget by remember { mutableStateOf<TrainingModeScrollDirection?>(null) }

    // This one value gates every editing control, the lock icon's tap, the auth banner and the
    // interval dialog.
    val isEditEnabled = sharedUiState.isPasswordConfirmed == true
    // This is null when the selected mode has no manual. A null type keeps the settings manual
    // hidden and still counts the save button as used, because null is not STORE.
    val manualType = viewModel.getSensorManualTypeByMode(uiState.detectionModeSelected)
    // All four conditions must hold. Example: confirming a mode manual selects the mode, raises
    // the flag and clears manualModeValue, so on the next composition the settings manual appears
    // if that mode maps to a manual type that is not switched off.
    val isSettingsManualShow = uiState.showManualModeDialogState && manualModeValue == null &&
        manualType != null && !viewModel.isDontShowManualMode(manualType)

    // Records a field's bounds for the settings manual on every layout pass, so they follow
    // scrolling.
    fun recordElement(key: String, description: String, coordinates: LayoutCoordinates) {
        // Each call replaces the entry for its key, so the latest layout wins. Only the save
        // button gets the DOWN scroll direction, and every other field gets NONE.
        manualElements[key] = TrainingModeElement(
            highlightPosition = coordinates.positionInRoot(),
            highlightSize = coordinates.size,
            description = description,
            descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_CENTER,
            scrollDirection = if (key == "save") TrainingModeScrollDirection.DOWN else TrainingModeScrollDirection.NONE,
        )
    }

    // The fields the selected detection mode uses; the manual shows only these
    val manualUsedElements = mapOf(
        "detectionMode" to true,
        "filtering" to uiState.isFilteringEnabled,
        "delayOn" to uiState.isDelayOnEnabled,
        "delayOff" to uiState.isDelayOffEnabled,
        "upThr" to uiState.isUpThrEnabled,
        "downThr" to uiState.isDownThrEnabled,
        "rpmMax" to (uiState.detectionModeSelected == 32),
        "save" to (manualType != BasManualType.STORE),
    )

    // A mode with a manual opens it first, unless the user switched that manual off
    fun onDetectionModeClick(value: Int) {
        // This looks up the manual of the mode being picked, not of the mode currently selected.
        val type = viewModel.getSensorManualTypeByMode(value)
        // STORE is excluded, so picking a STORE mode applies it at once with no mode manual.
        if (type != null && type != BasManualType.STORE && !viewModel.isDontShowManualMode(type)) {
            // A fresh pick opens the mode manual on its first step.
            isManualModeReverse = false
            // The selection is deferred. The mode is applied only if the manual's confirm runs,
            // and cancelling leaves the previous mode selected.
            manualModeValue = value
        } else {
            // Modes without a manual, STORE, and manuals the user switched off change the
            // selection directly.
            viewModel.onDetectionModeSelectedChanged(value)
        }
    }

    // Later children of this Box draw on top of earlier ones: first the Scaffold, then the
    // manuals, the dialogs and finally the connection view.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.secondary))
                        .statusBarsPadding()
                        .padding(top = 10.dp, bottom = 10.dp),
                ) {
                    // The Button's own onClick does nothing. Taps are handled by the clickable
                    // Image inside it.
                    Button(
                        onClick = {},
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(50.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // The icon shows the lock state. Tapping it while locked opens the
                        // password dialog, and while unlocked the tap does nothing.
                        Image(
                            painterResource(
                                if (isEditEnabled) R.drawable.settings_unlocked else R.drawable.settings_locked
                            ),
                            contentDescription = null,
                            modifier = Modifier.clickable {
                                if (!isEditEnabled) {
                                    isShowAuthDialog.value = true
                                }
                            }
                        )
                    }
                    Text(
                        "НАСТРОЙКИ",
                        modifier = Modifier.align(alignment = Alignment.Center),
                        fontSize = 18.sp,
                        color = colorResource(R.color.text1)
                    )
                }
            },
            bottomBar = {
                SensorNavigationBarView(
                    selectedIndex = 1,
                    onMainClick = onTabMain,
                    onServiceClick = onTabService,
                )
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.primary))
                    .padding(
                        top = innerPadding.calculateTopPadding(),
                        bottom = innerPadding.calculateBottomPadding()
                    )
            ) {
                // widthIn caps the form at 500 dp, centred by TopCenter on wide screens.
                // verticalScroll uses the shared scrollState that the manual's scroll requests
                // drive.
                Column(
                    modifier = Modifier
                        .verticalScroll(scrollState)
                        .align(alignment = Alignment.TopCenter)
                        .widthIn(max = 500.dp)
                        .padding(horizontal = 15.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Spacer(modifier = Modifier.height(25.dp))

                    // The expanded state lives in the view model, so this row only relays toggle
                    // and select events.
                    BasSensorSettingsDropdownRow(
                        title = "Протокол",
                        options = uiState.protocolOptions,
                        selected = uiState.protocolSelected,
                        expanded = uiState.isProtocolExpanded,
                        enabled = isEditEnabled,
                        onExpandedChange = viewModel::onProtocolExpandedChanged,
                        onSelect = viewModel::onProtocolSelectedChanged,
                    )

                    // Advertising power and interval live in SETTINGS_V2, which older sensors lack
                    if (sharedUiState.isSettingsV2Supported) {
                        // Power and the interval below appear only together, and only when
                        // sharedUiState reports SETTINGS_V2 support.
                        BasSensorSettingsDropdownRow(
                            title = "Мощность сигнала",
                            options = uiState.advPowerOptions,
                            selected = uiState.advPowerSelected,
                            expanded = uiState.isAdvPowerExpanded,
                            enabled = isEditEnabled,
                            onExpandedChange = viewModel::onAdvPowerExpandedChanged,
                            onSelect = viewModel::onAdvPowerSelectedChanged,
                        )
                        BasSensorSettingsRow(title = "Интервал, секунд") {
                            // The field is always disabled and read-only, so the value can change
                            // only through the counter dialog opened by the trailing icon. Because
                            // of that, disabledContainerColor carries the lock styling: secondary
                            // when editable, text2 when locked.
                            OutlinedTextField(
                                value = uiState.advIntervalValue.toString(),
                                onValueChange = {},
                                modifier = Modifier.width(150.dp),
                                enabled = false,
                                readOnly = true,
                                textStyle = TextStyle(fontSize = 15.sp),
                                trailingIcon = {
                                    Image(
                                        painterResource(R.drawable.ic_counter),
                                        contentDescription = null,
                                        modifier = Modifier.clickable {
                                            // A tap while locked is ignored.
                                            if (isEditEnabled) isShowAdvIntervalDialog.value = true
                                        }
                                    )
                                },
                                colors = TextFieldDefaults.colors(
                                    disabledContainerColor = colorResource(if (isEditEnabled) R.color.secondary else R.color.text2),
                                    disabledTextColor = colorResource(R.color.text1),
                                ),
                            )
                        }
                    }

                    // onSelect goes through onDetectionModeClick instead of the view model, so a
                    // mode that has a manual is not applied yet.
                    BasSensorSettingsDropdownRow(
                        title = "Режим работы",
                        options = uiState.detectionModeOptions,
                        selected = uiState.detectionModeSelected,
                        expanded = uiState.isDetectionModeExpanded,
                        enabled = isEditEnabled,
                        onExpandedChange = viewModel::onDetectionModeExpandedChanged,
                        onSelect = { onDetectionModeClick(it) },
                        modifier = Modifier.onGloballyPositioned {
                            // The key must match a key in manualUsedElements. A key missing from
                            // that map is never shown by the settings manual.
                            recordElement("detectionMode", "Режим работы датчика. В режиме «Склад» измерение отключено.", it)
                        },
                    )

                    // The row is enabled only when unlocked and when the current mode uses
                    // filtering, which is the same flag that puts this row in the manual.
                    BasSensorSettingsDropdownRow(
                        title = "Степень фильтрации",
                        options = uiState.filteringDetectionOptions,
                        selected = uiState.filteringSelected,
                        expanded = uiState.isFilteringExpanded,
                        enabled = isEditEnabled && uiState.isFilteringEnabled,
                        onExpandedChange = viewModel::onFilteringExpandedChanged,
                        onSelect = viewModel::onFilteringSelectedChanged,
                        modifier = Modifier.onGloballyPositioned {
                            recordElement("filtering", "Степень фильтрации измерений.", it)
                        },
                    )

                    // Each keystroke updates only the raw string. The numeric delayOnValue changes
                    // only when onCommit accepts the text on focus loss.
                    BasSensorSettingsValueRow(
                        title = "Задержка включения, мс",
                        rawValue = uiState.delayOnRawValue,
                        enabled = isEditEnabled && uiState.isDelayOnEnabled,
                        onRawValueChange = viewModel::setDelayOnRawValue,
                        onCommit = {
                            commitRawValue(context, uiState.delayOnRawValue, uiState.delayOnValue, viewModel::setDelayOnRawValue, viewModel::onDelayOnValueChanged)
                        },
                        modifier = Modifier.onGloballyPositioned {
                            recordElement("delayOn", "Задержка перехода датчика в состояние «сработка».", it)
                        },
                    )

                    // This row uses the same raw/committed pair as the delay-on row, for the off
                    // delay.
                    BasSensorSettingsValueRow(
                        title = "Задержка отключения, мс",
                        rawValue = uiState.delayOffRawValue,
                        enabled = isEditEnabled && uiState.isDelayOffEnabled,
                        onRawValueChange = viewModel::setDelayOffRawValue,
                        onCommit = {
                            commitRawValue(context, uiState.delayOffRawValue, uiState.delayOffValue, viewModel::setDelayOffRawValue, viewModel::onDelayOffValueChanged)
                        },
                        modifier = Modifier.onGloballyPositioned {
                            recordElement("delayOff", "Задержка перехода датчика в состояние «нет сработки».", it)
                        },
                    )

                    // The threshold passes through the same 0..32767 check as the delays.
                    BasSensorSettingsValueRow(
                        title = "Верхний порог",
                        rawValue = uiState.upThrRawValue,
                        enabled = isEditEnabled && uiState.isUpThrEnabled,
                        onRawValueChange = viewModel::setUpThrRawValue,
                        onCommit = {
                            commitRawValue(context, uiState.upThrRawValue, uiState.upThrValue, viewModel::setUpThrRawValue, viewModel::onUpThrValueChanged)
                        },
                        modifier = Modifier.onGloballyPositioned {
                            recordElement("upThr", "При превышении этого значения датчик перейдет в состояние «сработка».", it)
                        },
                    )

                    // The two thresholds are validated independently. commitRawValue checks only
                    // the range, not whether the lower threshold is below the upper one.
                    BasSensorSettingsValueRow(
                        title = "Нижний порог",
                        rawValue = uiState.downThrRawValue,
                        enabled = isEditEnabled && uiState.isDownThrEnabled,
                        onRawValueChange = viewModel::setDownThrRawValue,
                        onCommit = {
                            commitRawValue(context, uiState.downThrRawValue, uiState.downThrValue, viewModel::setDownThrRawValue, viewModel::onDownThrValueChanged)
                        },
                        modifier = Modifier.onGloballyPositioned {
                            recordElement("downThr", "Ниже этого значения датчик перейдет в состояние «нет сработки».", it)
                        },
                    )

                    // The sensor keeps the maximum rpm only in the vibration mode
                    if (uiState.detectionModeSelected == 32) {
                        // Only the lock gates this row, with no per-mode enable flag, because it
                        // exists only while mode 32 is selected.
                        BasSensorSettingsValueRow(
                            title = "Макс. обороты в минуту",
                            rawValue = uiState.rpmMaxRawValue,
                            enabled = isEditEnabled,
                            onRawValueChange = viewModel::setRpmMaxRawValue,
                            onCommit = {
                                commitRawValue(context, uiState.rpmMaxRawValue, uiState.rpmMaxValue, viewModel::setRpmMaxRawValue, viewModel::onRpmMaxValueChanged)
                            },
                            modifier = Modifier.onGloballyPositioned {
                                recordElement("rpmMax", "Максимальные обороты в минуту.", it)
                            },
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // Clearing focus commits a field being edited before the save is confirmed
                    Button(
                        onClick = {
                            focusManager.clearFocus()
                            isShowSaveSettingsDialog.value = true
                        },
                        modifier = Modifier.onGloballyPositioned {
                            // The save button is recorded as "save" but left out of the manual
                            // when the mode's manual type is STORE.
                            recordElement("save", "Сохранение настроек в датчик.", it)
                        },
                        enabled = isEditEnabled,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant)
                        )
                    ) {
                        ComposableSingletonsBasSensorSettingsView.saveButtonLabel(this)
                    }

                    Spacer(modifier = Modifier.height(40.dp))
                }

                // Both conditions must hold. Once isNeedAuthShow is false, the banner stays hidden
                // even though the screen is still locked.
                if (!isEditEnabled && isNeedAuthShow.value) {
                    // The banner sits over the bottom of the form, capped at the form's width. Its
                    // button opens the same password dialog as the lock icon.
                    Row(
                        modifier = Modifier
                            .widthIn(max = 500.dp)
                            .align(alignment = Alignment.BottomCenter)
                            .padding(bottom = 20.dp),
                    ) {
                        NeedAuthView(
                            onAuthClick = {
                                isShowAuthDialog.value = true
                            }
                        )
                    }
                }
            }
        }

        // The settings manual walks through the fields the selected mode uses
        val manualPage = manualPages(manualElements.filterKeys { manualUsedElements[it] == true })
        // The manualType != null check repeats one inside isSettingsManualShow, which lets
        // manualType be passed as non-null below. An empty page list shows nothing.
        if (isSettingsManualShow && manualType != null && manualPage.isNotEmpty()) {
            BasSensorSettingsManualView(
                onCompleteEvent = {
                    viewModel.setSettingsShowManualModeDialogState(false)
                },
                onCancelEvent = {
                    // Leaving the first step goes back to the manual that led here: the main
                    // screen's one for STORE, else the mode's manual from its last step.
                    if (manualType == BasManualType.STORE) {
                        // For STORE, cancelling clears the settings manual flag, calls
                        // enableManualSensor and switches to the main tab, in that order.
                        viewModel.setSettingsShowManualModeDialogState(false)
                        viewModel.enableManualSensor()
                        onTabMain()
                    } else {
                        // Setting manualModeValue makes isSettingsManualShow false, so the
                        // settings manual and the mode manual are never shown together.
                        isManualModeReverse = true
                        manualModeValue = uiState.detectionModeSelected
                    }
                },
                onScrollDownEvent = { scrollTarget = TrainingModeScrollDirection.DOWN },
                onScrollUpEvent = { scrollTarget = TrainingModeScrollDirection.UP },
                onDontShowAgainChangeEvent = { viewModel.setDontShowManualMode(manualType, it) },
                manualMode = manualType,
                scrollIsActive = isScrollActive,
                elements = manualPage,
            )
        }

        // The manual of the picked mode; "Включить" applies the mode with its defaults
        manualModeValue?.let { mode ->
            val onCancelEvent = {
                manualModeValue = null
                if (isManualModeReverse) {
                    // Cancelling a manual that was reopened backwards ends the whole walk-through
                    // by clearing the settings manual flag. Cancelling a fresh pick only closes it
                    // and keeps the previous mode.
                    viewModel.setSettingsShowManualModeDialogState(false)
                }
            }
            // Confirm applies the mode and raises the flag, so the settings manual starts for the
            // fields the new mode uses.
            val onConfirmEvent = {
                manualModeValue = null
                viewModel.onDetectionModeSelectedChanged(mode)
                viewModel.setSettingsShowManualModeDialogState(true)
            }
            // Only these six mode values have manual views. Any other value renders nothing here,
            // yet manualModeValue stays set, which also keeps the settings manual hidden.
            when (mode) {
                4 -> BasSensorSettingsManualRotationPerpendicularView(onCancelEvent, onConfirmEvent, isManualModeReverse)
                5 -> BasSensorSettingsManualRotationParallelView(onCancelEvent, onConfirmEvent, isManualModeReverse)
                6 -> BasSensorSettingsManualAngleView(onCancelEvent, onConfirmEvent, isManualModeReverse)
                9 -> BasSensorSettingsManualBucketView(onCancelEvent, onConfirmEvent, isManualModeReverse)
                10 -> BasSensorSettingsManualBucketTiltView(onCancelEvent, onConfirmEvent, isManualModeReverse)
                32 -> BasSensorSettingsManualVibrationView(onCancelEvent, onConfirmEvent, isManualModeReverse)
            }
        }

        if (isShowAuthDialog.value) {
            // The password goes to viewModel.auth. The outcome comes back as
            // passwordConfirmedPopupStatus, which the Toast effect below reports.
            AuthDialogView(
                onCloseEvent = {
                    isShowAuthDialog.value = false
                },
                onConfirmEvent = { password ->
                    isShowAuthDialog.value = false
                    viewModel.auth(password)
                }
            )
        }

        if (isShowAdvIntervalDialog.value) {
            // The dialog receives bounds 1 and 10 and starts from the current interval. Its
            // confirmed value goes straight to the view model.
            CounterDialogView(
                onCloseEvent = {
                    isShowAdvIntervalDialog.value = false
                },
                onConfirmEvent = { value ->
                    isShowAdvIntervalDialog.value = false
                    viewModel.onAdvIntervalValueChanged(value)
                },
                min = 1,
                max = 10,
                selectedValue = uiState.advIntervalValue,
            )
        }

        if (isShowSaveSettingsDialog.value) {
            // Saving runs only after confirmation. The outcome arrives as isSettingsUpdated and is
            // reported by the Toast effect below.
            ConfirmDialogView(
                onCloseEvent = {
                    isShowSaveSettingsDialog.value = false
                },
                onConfirmEvent = {
                    isShowSaveSettingsDialog.value = false
                    viewModel.saveSettings()
                }
            )
        }

        // Placed last inside the Box, so while connecting it is drawn over the whole screen
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            // The view receives isRequestServices and the same back callback that the BackHandler
            // uses while connecting.
            DeviceConnectionView(sharedUiState.isRequestServices, onSettingsBackClick)
        }
    }

    // Hides the auth prompt a few seconds after the screen opens while the password is not
    // confirmed.
    LaunchedEffect(Unit) {
        // The condition is read once, when the effect first runs. Unlocking later does not cancel
        // a pending hide, and a screen that opens already unlocked never starts one.
        if (!isEditEnabled && isNeedAuthShow.value) {
            coroutineScope.launch {
                // The state holder itself is passed, not its value, so the helper can write to it
                // after its delay.
                hideAuthAfterDelay(isNeedAuthShow)
            }
        }
    }

    // Settings are read into the form each time they arrive from the sensor
    LaunchedEffect(sharedUiState.isSettingsReceived) {
        // The effect is keyed on the flag, so it runs again only when the flag's value changes. A
        // second arrival reloads the form only if the flag passed through another value in
        // between.
        if (sharedUiState.isSettingsReceived == true) {
            viewModel.readSettings()
        }
    }

    // Scrolls for the settings manual's steps; the highlight is hidden while scrolling
    LaunchedEffect(scrollTarget) {
        // animateScrollTo suspends until the animation ends, so isScrollActive stays true for the
        // whole scroll. Resetting scrollTarget to null restarts this effect, which then falls to
        // the else branch.
        when (scrollTarget) {
            TrainingModeScrollDirection.UP -> {
                isScrollActive = true
                scrollState.animateScrollTo(0)
                isScrollActive = false
                scrollTarget = null
            }
            TrainingModeScrollDirection.DOWN -> {
                isScrollActive = true
                // maxValue is the furthest offset, which brings the bottom of the form, where the
                // save button sits, into view.
                scrollState.animateScrollTo(scrollState.maxValue)
                isScrollActive = false
                scrollTarget = null
            }
            else -> {
                // nothing
            }
        }
    }

    // The status is tri-state. True and false each show one Toast and then clear the status, and
    // any other value shows nothing. Clearing lets a repeated result with the same value change
    // the key again.
    LaunchedEffect(sharedUiState.passwordConfirmedPopupStatus) {
        if (sharedUiState.passwordConfirmedPopupStatus == true) {
            Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
            viewModel.clearPasswordConfirmedPopupStatus()
        } else if (sharedUiState.passwordConfirmedPopupStatus == false) {
            Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
            viewModel.clearPasswordConfirmedPopupStatus()
        }
    }

    // This follows the same show-then-clear pattern for the save result, so each outcome is
    // reported once.
    LaunchedEffect(sharedUiState.isSettingsUpdated) {
        if (sharedUiState.isSettingsUpdated == true) {
            Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
            viewModel.clearSettingsUpdatedFlag()
        } else if (sharedUiState.isSettingsUpdated == false) {
            Toast.makeText(context, "Не удалось сохранить настройки", Toast.LENGTH_SHORT).show()
            viewModel.clearSettingsUpdatedFlag()
        }
    }

    // While connecting, back leaves through onSettingsBackClick. Otherwise it goes to the main tab.
    BackHandler {
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            onSettingsBackClick()
        } else {
            onTabMain()
        }
    }
}

// Commits a field's text. The sensor keeps each value in two signed bytes, so text outside
// 0..32767 is refused: the field returns to its last value and a message is shown.
private fun commitRawValue(
    context: Context,
    rawValue: String,
    value: Int,
    onRawValueChanged: (String) -> Unit,
    onValueChanged: (Int) -> Unit,
) {
    // Example: "250" parses and is passed to onValueChanged. "40000" parses but exceeds 32767 and
    // is refused. "-5" fails the lower bound. An empty string or "12a" gives null and is refused
    // too.
    val newValue = rawValue.toIntOrNull()
    if (newValue == null || newValue < 0 || newValue > 32767) {
        Toast.makeText(context, "Допустимые значения: от 0 до 32767", Toast.LENGTH_SHORT).show()
        // Refused text is replaced with the last committed value, so a field never keeps unparsed
        // text after it loses focus.
        onRawValueChanged(value.toString())
    } else {
        onValueChanged(newValue)
    }
}

/**
 * Lays out one labelled row with the title at the start and the content pushed to the end by a
 * weighted Spacer. The caller's modifier comes first in the chain, so onGloballyPositioned
 * measures the whole row.
 */
@Composable
private fun BasSensorSettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            modifier = Modifier.padding(end = 10.dp),
            fontSize = 15.sp,
            color = colorResource(R.color.text1)
        )
        Spacer(modifier = Modifier.weight(1f))
        content()
    }
}

/**
 * A read-only dropdown over an Int-keyed option map, whose selection and expansion are held by the
 * caller. When disabled, taps on the box are ignored, so the menu cannot open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BasSensorSettingsDropdownRow(
    title: String,
    options: Map<Int, String>,
    selected: Int,
    expanded: Boolean,
    enabled: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    BasSensorSettingsRow(title = title, modifier = modifier) {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = {
                if (enabled) {
                    // Toggling works from the expanded value passed in, so the caller's state is
                    // the only source of truth.
                    onExpandedChange(!expanded)
                }
            },
            modifier = Modifier.widthIn(max = 180.dp)
        ) {
            OutlinedTextField(
                // A value with no entry in the options shows an empty field
                value = options[selected] ?: "",
                onValueChange = { },
                modifier = Modifier.menuAnchor(),
                enabled = enabled,
                readOnly = true,
                textStyle = TextStyle(fontSize = 15.sp),
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = colorResource(R.color.secondary),
                    unfocusedContainerColor = colorResource(R.color.secondary),
                    disabledContainerColor = colorResource(R.color.text2),
                ),
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = {
                    onExpandedChange(false)
                },
                modifier = Modifier.background(colorResource(R.color.secondary)),
            ) {
                // Items appear in the map's iteration order. Choosing one closes the menu before
                // the key is reported.
                options.forEach { (value, label) ->
                    DropdownMenuItem(
                        text = {
                            Text(text = label)
                        },
                        onClick = {
                            onExpandedChange(false)
                            onSelect(value)
                        }
                    )
                }
            }
        }
    }
}

// A number field; the text is committed when the field loses focus (also on the keyboard's Done)
@Composable
private fun BasSensorSettingsValueRow(
    title: String,
    rawValue: String,
    enabled: Boolean,
    onRawValueChange: (String) -> Unit,
    onCommit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembers the previous focus so that the commit fires only on a change from focused to
    // unfocused, not on the first unfocused callback.
    var isFocused by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    BasSensorSettingsRow(title = title, modifier = modifier) {
        OutlinedTextField(
            value = rawValue,
            onValueChange = onRawValueChange,
            modifier = Modifier
                .width(150.dp)
                .onFocusChanged {
                    // The keyboard's Done clears focus, so it reaches this same commit path as
                    // tapping elsewhere or pressing save.
                    if (isFocused && !it.isFocused) {
                        onCommit()
                    }
                    isFocused = it.isFocused
                },
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colorResource(R.color.secondary),
                unfocusedContainerColor = colorResource(R.color.secondary),
                disabledContainerColor = colorResource(R.color.text2),
            ),
        )
    }
}

/**
 * The view model comes from viewModel(), so the preview depends on what that factory can build.
 * Every navigation callback keeps its empty default.
 */
@Preview
@Composable
fun BasSensorSettingsViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsView(viewModel<BasSharedViewModel>())
    }
}
