package com.gardato.arnavisensorconfigurator.compose.hls.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.dialog.CounterDialogView
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel

// Scaffold content of the settings screen: the settings form, the calibration
// controls and the auth prompt shown while the password is not confirmed.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HlsSensorSettingsView(
    focusManager: FocusManager,
    isNeedAuthShow: MutableState<Boolean>,
    viewModel: HlsSharedViewModel,
    sharedUiStateDelegate: State<HlsSharedUiState>,
    settingsUiStateDelegate: State<HlsSettingsUiState>,
    isShowClosedProtocolWarning: MutableState<Boolean>,
    isShowLevelFilterCounterDialog: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    focusRequester: FocusRequester,
    isShowSaveSettingsDialog: MutableState<Boolean>,
    isShowSetEmptyDialog: MutableState<Boolean>,
    isShowSetFullDialog: MutableState<Boolean>,
    isShowAutoCalibrateDialog: MutableState<Boolean>,
    isShowAuthDialog: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // Tapping any empty part of the screen clears focus. That ends editing in the address and
    // counter fields, so their onFocusChanged callbacks run with isFocused false and pass the
    // current raw text to the view model. Indication is null so these full-screen taps show no
    // ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary))
            .padding(
                top = innerPadding.calculateTopPadding(),
                bottom = innerPadding.calculateBottomPadding()
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    focusManager.clearFocus()
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The form scrolls vertically and is capped at 500 dp wide, centered. The 15 dp side
        // padding applies inside that cap.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .align(Alignment.TopCenter)
                .widthIn(max = 500.dp)
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment =  Alignment.CenterHorizontally
        ) {

            Spacer(modifier = Modifier.height(25.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Тип данных",
                    modifier = Modifier.padding(end =10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )

                // The weighted spacer pushes the control to the right edge of the row, while the
                // label keeps its natural width.
                Spacer(modifier = Modifier.weight(1f))

                // This is read once and used for both the box and the menu, so both see the same
                // value during this composition.
                val protocolExpanded = settingsUiState(settingsUiStateDelegate).protocolExpanded

                // The menu opens or closes only while isPasswordConfirmed() returns true; anything
                // else leaves it as it is. The new state is the negation of the stored flag, and
                // the value passed in by the box is not used.
                ExposedDropdownMenuBox(
                    expanded = protocolExpanded,
                    onExpandedChange = {
                        if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true)
                            viewModel.onProtocolExpandedChange(!settingsUiState(settingsUiStateDelegate).protocolExpanded)
                    },
                    modifier = Modifier.widthIn(max = 180.dp)
                ) {
                    // readOnly with a PrimaryNotEditable anchor makes a tap open the menu instead
                    // of the keyboard. The field is disabled while the password is unconfirmed.
                    TextField(
                        readOnly = true,
                        enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        value = when (settingsUiState(settingsUiStateDelegate).protocolValue) {
                            // Protocol values other than the three known constants are shown as
                            // "-".
                            PROTOCOL_ENUMERATION -> "Сумма"
                            PROTOCOL_BYTE -> "Байт"
                            PROTOCOL_TWO_BYTES -> "Два байта"
                            else -> "-"
                        },
                        onValueChange = {},
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            focusedTextColor = colorResource(R.color.text1),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            unfocusedTextColor = colorResource(R.color.text2),
                            unfocusedContainerColor = Color.Transparent,
                        )
                    )
                    // menu
                    ExposedDropdownMenu(
                        modifier = Modifier.background(color = colorResource(R.color.primary)),
                        expanded = protocolExpanded,
                        onDismissRequest = { viewModel.onProtocolExpandedChange(false) }
                    ) {
                        // Every choice sets the value, closes the menu and then raises the closed
                        // protocol warning. This happens even when the chosen value is the one
                        // already set.
                        DropdownMenuItem(
                            onClick = {
                                viewModel.setProtocolValue(PROTOCOL_TWO_BYTES)
                                viewModel.onProtocolExpandedChange(false)
                                isShowClosedProtocolWarning.value = true
                            },
                            modifier = Modifier
                                .padding(horizontal = 15.dp)
                                .height(40.dp),
                            text = { Text("Два байта", color = colorResource(R.color.text1)) }
                        )

                        DropdownMenuItem(
                            onClick = {
                                viewModel.setProtocolValue(PROTOCOL_ENUMERATION)
                                viewModel.onProtocolExpandedChange(false)
                                isShowClosedProtocolWarning.value = true
                            },
                            modifier = Modifier
                                .padding(horizontal = 15.dp)
                                .height(40.dp),
                            text = { Text("Сумма", color = colorResource(R.color.text1)) }
                        )

                        DropdownMenuItem(
                            onClick = {
                                viewModel.setProtocolValue(PROTOCOL_BYTE)
                                viewModel.onProtocolExpandedChange(false)
                                isShowClosedProtocolWarning.value = true
                            },
                            modifier = Modifier
                                .padding(horizontal = 15.dp)
                                .height(40.dp),
                            text = { Text("Байт", color = colorResource(R.color.text1)) }
                        )
                    }
                }
            }

            // The interval and signal power rows, and the interval dialog, exist only when
            // settings V2 is supported. Otherwise the protocol row is followed directly by the
            // divider and the filter section.
            if (sharedUiState(sharedUiStateDelegate).isSettingsV2Supported()) {
                // advertising period
                val showIntCounterDialog = remember { mutableStateOf(false) }

                Spacer(modifier = Modifier.height(20.dp))

                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        "Интервал, секунд",
                        modifier = Modifier.padding(end =10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 15.sp
                    )

                    Spacer(modifier = Modifier.weight(1f))

                    val advInterval = settingsUiState(settingsUiStateDelegate).advIntervalValue.toString()

                    // Since the field below is always disabled, its enabled look is rebuilt by
                    // hand. Text uses the full color when the password is confirmed, otherwise the
                    // same color at 0.38 alpha.
                    val color1 = if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true) colorResource(R.color.text1) else colorResource(R.color.text1).copy(alpha = 0.38f)
                    val color2 = if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true) colorResource(R.color.secondary) else colorResource(R.color.text2)

                    val interactionSource = remember { MutableInteractionSource() }

                    // The field is always disabled, so it never takes focus or raises the
                    // keyboard. The value changes only through the counter dialog opened by the
                    // clickable modifier. For that reason colors are set only for the disabled
                    // state, and color1 and color2 switch to show whether editing is allowed.
                    TextField(
                        value = advInterval,
                        onValueChange = {},
                        modifier = Modifier
                            .widthIn(max = 180.dp)
                            .clickable(
                                indication = null,
                                interactionSource = interactionSource,
                                onClick = {
                                    if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true) {
                                        // Taps are ignored while the password is unconfirmed, even
                                        // though the field stays visible.
                                        showIntCounterDialog.value = true
                                    }
                                }
                            ),
                        enabled = false,
                        textStyle = TextStyle(fontSize = 15.sp),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            disabledTextColor = color1,
                            disabledContainerColor = color2
                        )
                    )

                }

                Spacer(modifier = Modifier.height(20.dp))


                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        "Мощность сигнала",
                        modifier = Modifier.padding(end =10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 15.sp
                    )

                    Spacer(modifier = Modifier.weight(1f))

                    ExposedDropdownMenuBox(
                        expanded = settingsUiState(settingsUiStateDelegate).advPowerExpanded,
                        onExpandedChange = {
                            if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true)
                                viewModel.onAdvPowerExpandedChange(!settingsUiState(settingsUiStateDelegate).advPowerExpanded)
                        },
                        modifier = Modifier.widthIn(max = 180.dp)
                    ) {
                        TextField(
                            readOnly = true,
                            enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                            modifier = Modifier
                                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                            value = when (settingsUiState(settingsUiStateDelegate).advPowerValue) {
                                // Power values outside the four POWER_LVL_* constants are shown as
                                // "-".
                                POWER_LVL_HIGH -> "Высокая"
                                POWER_LVL_MEDIUM -> "Средняя"
                                POWER_LVL_LOW -> "Низкая"
                                POWER_LVL_MIN -> "Минимальная"
                                else -> "-"
                            },
                            onValueChange = {},
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                focusedTextColor = colorResource(R.color.text1),
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                                unfocusedTextColor = colorResource(R.color.text2),
                                unfocusedContainerColor = Color.Transparent,
                            )
                        )
                        // menu
                        ExposedDropdownMenu(
                            modifier = Modifier.background(color = colorResource(R.color.primary)),
                            expanded = settingsUiState(settingsUiStateDelegate).advPowerExpanded,
                            onDismissRequest = { viewModel.onAdvPowerExpandedChange(false) }
                        ) {
                            // The value sent is index + 1, so "Высокая" sends 1 and "Минимальная"
                            // sends 4. The label in the field comes from the POWER_LVL_* mapping
                            // above, so this list order must match those constants' values, or the
                            // field will show a different label from the one picked.
                            listOf("Высокая", "Средняя", "Низкая", "Минимальная").forEachIndexed{ index,  it ->
                                val power = index + 1

                                DropdownMenuItem(

                                    onClick = {
                                        viewModel.setAdvPowerValue(power)
                                        viewModel.onAdvPowerExpandedChange(false)
                                    },

                                    text = {
                                        Text(
                                            text = it,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }

                                )
                            }
                        }
                    }
                }

                // The interval dialog accepts 1 to 10 seconds and starts from the current
                // advIntervalValue. Confirming writes the value first and then closes; dismissing
                // closes without writing.
                if (showIntCounterDialog.value) CounterDialogView(
                    onDismiss = { showIntCounterDialog.value = false },
                    onConfirm = {
                        viewModel.setAdvInterval(it)
                        showIntCounterDialog.value = false
                    },
                    min = 1,
                    max = 10,
                    initial = settingsUiState(settingsUiStateDelegate).advIntervalValue
                )
            }

            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp),
                color = colorResource(R.color.primary_variant)
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Степень фильтрации",
                    modifier = Modifier.padding(end = 10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )

                Spacer(modifier = Modifier.weight(1f))

                val levelFilter = settingsUiState(settingsUiStateDelegate).levelFilterValue
                // A filter level of 0 is shown as "Авто"; any other value is shown as its number,
                // e.g. 3 shows "3".
                val levelFilterRepresent = if (levelFilter == 0) "Авто" else levelFilter.toString()

                val color1 = if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true) colorResource(R.color.text1) else colorResource(R.color.text1).copy(alpha = 0.38f)
                val color2 = if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true) colorResource(R.color.secondary) else colorResource(R.color.text2)

                val interactionSource = remember { MutableInteractionSource() }

                TextField(
                    value = levelFilterRepresent,
                    onValueChange = {},
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .clickable(
                            indication = null,
                            interactionSource = interactionSource,
                            onClick = {
                                if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true) {
                                    // This flag belongs to the caller, unlike the interval
                                    // dialog's local flag. The caller shows the level filter
                                    // dialog and closes it.
                                    isShowLevelFilterCounterDialog.value = true
                                }
                            }
                        ),
                    enabled = false,
                    textStyle = TextStyle(fontSize = 15.sp),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        disabledTextColor = color1,
                        disabledContainerColor = color2
                    )
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Диапазон уровня",
                    modifier = Modifier.padding(end = 10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )

                Spacer(modifier = Modifier.weight(1f))

                ExposedDropdownMenuBox(
                    expanded = settingsUiState(settingsUiStateDelegate).maxLevelExpanded,
                    onExpandedChange = {
                        if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true)
                            viewModel.onMaxLevelExpandedChange(!settingsUiState(settingsUiStateDelegate).maxLevelExpanded)
                    },
                    modifier = Modifier.widthIn(max = 150.dp)
                ) {
                    TextField(
                        readOnly = true,
                        enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        value = when (settingsUiState(settingsUiStateDelegate).maxLevelValue) {
                            // The field shows bare numbers while the menu items read "L6", "L9"
                            // and "L15". Values other than the three levels are shown as "-".
                            SensorEventData.LEVEL_6 -> "6"
                            SensorEventData.LEVEL_9 -> "9"
                            SensorEventData.LEVEL_15 -> "15"
                            else -> "-"
                        },
                        onValueChange = {},
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            focusedTextColor = colorResource(R.color.text1),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            unfocusedTextColor = colorResource(R.color.text2),
                            unfocusedContainerColor = Color.Transparent,
                        )
                    )
                    // menu
                    ExposedDropdownMenu(
                        modifier = Modifier.background(color = colorResource(R.color.primary)),
                        expanded = settingsUiState(settingsUiStateDelegate).maxLevelExpanded,
                        onDismissRequest = { viewModel.onMaxLevelExpandedChange(false) }
                    ) {
                        // Each item sets the level and then closes the menu. Tapping outside
                        // closes it through onDismissRequest without changing the level.
                        DropdownMenuItem(

                            onClick = {
                                viewModel.setMaxLevelValue(SensorEventData.LEVEL_6)
                                viewModel.onMaxLevelExpandedChange(false)
                            },

                            text = {
                                Text(
                                    text = "L6",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }

                        )

                        DropdownMenuItem(

                            onClick = {
                                viewModel.setMaxLevelValue(SensorEventData.LEVEL_9)
                                viewModel.onMaxLevelExpandedChange(false)
                            },

                            text = {
                                Text(
                                    text = "L9",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }

                        )

                        DropdownMenuItem(

                            onClick = {
                                viewModel.setMaxLevelValue(SensorEventData.LEVEL_15)
                                viewModel.onMaxLevelExpandedChange(false)
                            },

                            text = {
                                Text(
                                    text = "L15",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }

                        )
                    }
                }
            }

            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp),
                color = colorResource(R.color.primary_variant)
            )

            // address
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Сетевой адрес",
                    modifier = Modifier.padding(end =10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )

                Spacer(modifier = Modifier.weight(1f))

                // The address is kept as raw text. Every keystroke goes unchanged to the view
                // model, and the field shows whatever netAddressRawValue holds.
                // KeyboardType.Number only picks the keyboard layout; nothing here filters the
                // text.
                TextField(
                    value = settingsUiState(settingsUiStateDelegate).netAddressRawValue,
                    onValueChange = {
                        viewModel.setNetAddressRawValue(it)
                    },
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            // This fires when focus is gained and when it is lost. The view model
                            // gets the flag together with the raw text read from the settings
                            // state at that moment.
                            viewModel.onNetAddressFocusChanged(it.isFocused, settingsUiState(settingsUiStateDelegate).netAddressRawValue)
                        },
                    enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                    textStyle = TextStyle(fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                        }
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colorResource(R.color.secondary),
                        unfocusedContainerColor = colorResource(R.color.secondary),
                        disabledContainerColor = colorResource(R.color.text2)
                    )
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Режим RS485",
                    modifier = Modifier.padding(end =10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )

                Spacer(modifier = Modifier.weight(1f))

                ExposedDropdownMenuBox(
                    expanded = settingsUiState(settingsUiStateDelegate).rs485ModeExpanded,

                    onExpandedChange = {
                        if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true)
                            viewModel.onRs485ModeExpandedChange(!settingsUiState(settingsUiStateDelegate).rs485ModeExpanded)
                    },
                    modifier = Modifier.widthIn(max = 150.dp)
                ) {
                    TextField(
                        readOnly = true,
                        enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        value = when (settingsUiState(settingsUiStateDelegate).rs485ModeValue) {
                            // Any unmatched value is shown as "По счетчику" rather than "-",
                            // unlike the other dropdowns. So an unknown mode looks the same as the
                            // counter mode.
                            RS485_MODE_ENUMERATION -> "По счетчику"
                            RS485_MODE_TIMED -> "По таймеру"
                            RS485_MODE_NEVER -> "Нет выхода"
                            else -> "По счетчику"
                        },
                        onValueChange = {},
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            focusedTextColor = colorResource(R.color.text1),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            unfocusedTextColor = colorResource(R.color.text2),
                            unfocusedContainerColor = Color.Transparent,
                        )
                    )
                    // menu
                    ExposedDropdownMenu(
                        modifier = Modifier.background(color = colorResource(R.color.primary)),
                        expanded = settingsUiState(settingsUiStateDelegate).rs485ModeExpanded,
                        onDismissRequest = { viewModel.onRs485ModeExpandedChange(false) }
                    ) {
                        // The mode value sent is the list index: 0 for "По счетчику", 1 for "По
                        // таймеру", 2 for "Нет выхода". The display mapping above uses the
                        // RS485_MODE_* constants, so this order must match their values.
                        listOf("По счетчику", "По таймеру", "Нет выхода").forEachIndexed { index, item ->
                            DropdownMenuItem(
                                onClick = {
                                    viewModel.setRs485ModeValue(index)
                                    viewModel.onRs485ModeExpandedChange(false)
                                },
                                text = {
                                    Text(
                                        text = item,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Режим выхода",
                    modifier = Modifier.padding(end =10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )

                Spacer(modifier = Modifier.weight(1f))

                ExposedDropdownMenuBox(
                    expanded = settingsUiState(settingsUiStateDelegate).freqModeExpanded,
                    onExpandedChange = {
                        if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true)
                            viewModel.onFreqModeExpandedChange(!settingsUiState(settingsUiStateDelegate).freqModeExpanded)
                    },
                    modifier = Modifier.widthIn(max = 150.dp)
                ) {
                    TextField(
                        readOnly = true,
                        enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        value = when (settingsUiState(settingsUiStateDelegate).freqModeValue) {
                            // Frequency values other than the two known radio modes are shown as
                            // "-".
                            SensorEventData.RADIO_MODE_F433 -> "433"
                            SensorEventData.RADIO_MODE_F868 -> "868"
                            else -> "-"
                        },
                        onValueChange = {},
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            focusedTextColor = colorResource(R.color.text1),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            unfocusedTextColor = colorResource(R.color.text2),
                            unfocusedContainerColor = Color.Transparent,
                        )
                    )
                    // menu
                    ExposedDropdownMenu(
                        modifier = Modifier.background(color = colorResource(R.color.primary)),
                        expanded = settingsUiState(settingsUiStateDelegate).freqModeExpanded,

                        onDismissRequest = { viewModel.onFreqModeExpandedChange(false) }
                    ) {
                        // The list index is sent as the value, 0 for "433" and 1 for "868". Keep
                        // this order in step with SensorEventData.RADIO_MODE_F433 and
                        // RADIO_MODE_F868 as used in the display above.
                        listOf("433", "868").forEachIndexed { index, item ->
                            DropdownMenuItem(

                                onClick = {
                                    viewModel.setFreqModeValue(index)
                                    viewModel.onFreqModeExpandedChange(false)
                                },

                                text = {
                                    Text(
                                        text = item,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }

                            )
                        }
                    }
                }
            }

            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp),
                color = colorResource(R.color.primary_variant)
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Счетчик \"Полный\"",
                    modifier = Modifier.padding(end =10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )

                Spacer(modifier = Modifier.weight(1f))

                // The "Полный" counter follows the same raw-text pattern, backed by
                // maxCounterRawValue and reported to the view model on every focus change.
                TextField(
                    value = settingsUiState(settingsUiStateDelegate).maxCounterRawValue,
                    onValueChange = {
                        viewModel.setMaxCounterRawValue(it)
                    },
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            viewModel.onMaxCounterFocusChanged(it.isFocused, settingsUiState(settingsUiStateDelegate).maxCounterRawValue)
                        },
                    enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                    textStyle = TextStyle(fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                        }
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colorResource(R.color.secondary),
                        unfocusedContainerColor = colorResource(R.color.secondary),
                        disabledContainerColor = colorResource(R.color.text2)
                    )
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "Счетчик \"Пустой\"",
                    modifier = Modifier.padding(end =10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )

                Spacer(modifier = Modifier.weight(1f))

                // The "Пустой" counter is backed by minCounterRawValue and behaves the same way as
                // the "Полный" field above.
                TextField(
                    value = settingsUiState(settingsUiStateDelegate).minCounterRawValue,
                    onValueChange = {
                        viewModel.setMinCounterRawValue(it)
                    },
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            viewModel.onMinCounterFocusChanged(it.isFocused, settingsUiState(settingsUiStateDelegate).minCounterRawValue)
                        },
                    enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                    textStyle = TextStyle(fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                        }
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colorResource(R.color.secondary),
                        unfocusedContainerColor = colorResource(R.color.secondary),
                        disabledContainerColor = colorResource(R.color.text2)
                    )
                )
            }

            // The save button below clears focus before it asks for the dialog. Any field still
            // being edited therefore reports its raw text through onFocusChanged before the save
            // dialog is requested. The calibration buttons follow the same order.
            Spacer(modifier = Modifier.height(40.dp))

            // save button
            Button(
                onClick = {
                    focusManager.clearFocus()
                    isShowSaveSettingsDialog.value = true
                },
                enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                shape = MaterialTheme.shapes.small,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.blue),
                    disabledContainerColor = colorResource(R.color.primary_variant),
                )
            ) {
                Text(
                    text = "Сохранить",
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize
                )
            }

            Spacer(modifier = Modifier.height(30.dp))

            Text(
                "КАЛИБРОВКА",
                color = colorResource(R.color.text1),
                fontSize = 18.sp
            )

            // Each calibration card fades to 0.4 alpha while the password is unconfirmed. The
            // buttons inside are disabled on the same condition, so the fade is only a visual cue.
            // Weight 1f splits the row evenly between the two cards.
            Spacer(modifier = Modifier.height(10.dp))

            Row {
                // empty calibration
                Column(
                    modifier = Modifier
                        .alpha(if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true) 1f else 0.4f)
                        .clip(shape = MaterialTheme.shapes.medium)
                        .background(colorResource(R.color.primary_light))
                        .padding(horizontal = 15.dp, vertical = 15.dp)
                        .weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // caption
                    Text(
                        text = "Пустой",
                        color = colorResource(R.color.text1),
                        fontSize = 16.sp
                    )

                    Spacer(Modifier.height(10.dp))

                    // image
                    Image(
                        painter = painterResource(R.drawable.calibrating_empty),
                        contentDescription = null
                    )

                    Spacer(Modifier.height(10.dp))

                    //button
                    Button(
                        onClick = {
                            focusManager.clearFocus()
                            isShowSetEmptyDialog.value = true
                        },
                        enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant),
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // Zero content padding, 10 sp and no wrapping keep the label on one line
                        // inside a half-width card.
                        Text(
                            text = "Установить",
                            softWrap = false,
                            fontSize = 10.sp,
                        )
                    }
                }

                Spacer(modifier = Modifier.width(10.dp))

                // full calibration
                Column(
                    modifier = Modifier
                        .alpha(if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true) 1f else 0.4f)
                        .clip(shape = MaterialTheme.shapes.medium)
                        .background(colorResource(R.color.primary_light))
                        .padding(horizontal = 15.dp, vertical = 15.dp)
                        .weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // caption
                    Text(
                        text = "Полный",
                        color = colorResource(R.color.text1),
                        fontSize = 16.sp
                    )

                    Spacer(Modifier.height(10.dp))

                    // image
                    Image(
                        painter = painterResource(R.drawable.calibrating_full),
                        contentDescription = null
                    )

                    Spacer(Modifier.height(10.dp))

                    //button
                    Button(
                        onClick = {
                            focusManager.clearFocus()
                            isShowSetFullDialog.value = true
                        },
                        enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant),
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(
                            text = "Установить",
                            softWrap = false,
                            fontSize = 10.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // The automatic calibration button appears only when sensorHwValue is 6 or higher.
            // Below that, only the manual empty and full calibrations are offered.
            if (sharedUiState(sharedUiStateDelegate).sensorHwValue >= 6) {
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        isShowAutoCalibrateDialog.value = true
                    },
                    enabled = sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() == true,
                    shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.blue),
                        disabledContainerColor = colorResource(R.color.primary_variant),
                    )
                ) {
                    Text(
                        text = "Автоматическая калибровка",
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
        }

        // need auth
        if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() != true && isNeedAuthShow.value) {
            // This is drawn in the outer Box after the scrolling column, so it sits on top of the
            // form, pinned to the bottom, and does not scroll. It shows only while the password is
            // unconfirmed and isNeedAuthShow is set.
            Row(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp)
            ) {
                // The trailing lambda runs when the prompt is tapped.
                NeedAuthView {
                    // The check runs again at tap time. A tap that lands after the password has
                    // been confirmed does not reopen the auth dialog.
                    if (sharedUiState(sharedUiStateDelegate).isPasswordConfirmed() != true) {
                        isShowAuthDialog.value = true
                    }
                }
            }
        }
    }
}
