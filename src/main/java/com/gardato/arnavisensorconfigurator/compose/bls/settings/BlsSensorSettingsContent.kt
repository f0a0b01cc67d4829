/*
 * Draws the settings screen for a BLS sensor and turns what the user does on it into view model
 * calls or dialog flags. BlsSensorSettingsContent reads two observed states, the shared sensor
 * state and the settings view state, on every recomposition. It hands taps and edits to the
 * private handlers further down. Those handlers either call BlsSharedViewModel setters or set
 * MutableState flags, most of which are owned by the caller. Almost every control is usable only
 * while isPasswordConfirmed is true. Focus is the commit point for the two counter fields: typed
 * text goes to the view model unchanged, and only when a field loses focus is it clamped and
 * passed on as a number. For that reason the background tap, the Done key and the action buttons
 * all clear focus.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.dialog.CounterDialogView
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel
import com.gardato.arnavisensorconfigurator.state.BlsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.BlsSensorSharedState

// Scaffold content of the settings screen: the scrollable column with the data type, interval,
// power, protocol, level filter, counter and calibration controls, plus the auth prompt.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlsSensorSettingsContent(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    focusRequester: FocusRequester,
    isShowClosedProtocolWarning: MutableState<Boolean>,
    isShowLevelFilterCounterDialog: MutableState<Boolean>,
    isShowSaveSettingsDialog: MutableState<Boolean>,
    isShowSetEmptyDialog: MutableState<Boolean>,
    isShowSetFullDialog: MutableState<Boolean>,
    isShowAutoCalibrateDialog: MutableState<Boolean>,
    isShowAuthDialog: MutableState<Boolean>,
    isNeedAuthShow: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // The root box fills the screen and applies only the scaffold's top and bottom insets. Its
    // clickable has no indication, so a tap on empty space shows no ripple. The tap still clears
    // focus, which makes a counter field being edited lose focus and commit its clamped value
    // through its onFocusChanged handler.
    Box(
        Modifier.fillMaxSize()
            .background(colorResource(R.color.primary))
            .padding(
                top = innerPadding.calculateTopPadding(),
                bottom = innerPadding.calculateBottomPadding()
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                clearFocus(focusManager)
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The column scrolls vertically and is capped at 500 dp wide and centred, so on wide
        // screens the controls stay in a narrow strip. The auth prompt drawn later in the same box
        // is laid over its bottom edge.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .align(Alignment.TopCenter)
                .widthIn(max = 500.dp)
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(25.dp))
            // Sensors with the second settings layout get a data type selector, an interval field
            // and a signal power selector; all other sensors get only a protocol selector. Both
            // branches use the same ProtocolDropdown and the same protocolExpanded flag, and
            // differ only in the label and the maximum width (180 dp against 150 dp).
            if (sharedUiStateOf(sharedUiState).isSettingsV2Supported) {
                // This dialog flag is remembered inside the branch, so it belongs to this
                // composition alone. If the branch leaves composition the flag is dropped, and it
                // starts again at false when the branch returns. Unlike the other dialog flags, it
                // is not owned by the caller.
                val isShowCounterDialog = remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Тип данных",
                        modifier = Modifier.padding(end = 10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 15.sp
                    )
                    Spacer(Modifier.weight(1f))
                    ExposedDropdownMenuBox(
                        expanded = settingsUiStateOf(settingsUiState).protocolExpanded,
                        onExpandedChange = onProtocolExpandedChange(settingsUiState, viewModel, sharedUiState),
                        modifier = Modifier.widthIn(max = 180.dp)
                    ) {
                        ProtocolDropdown(
                            viewModel,
                            sharedUiState,
                            settingsUiState,
                            isShowClosedProtocolWarning
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Интервал, секунд",
                        modifier = Modifier.padding(end = 10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 15.sp
                    )
                    Spacer(Modifier.weight(1f))
                    // The interval field is always disabled, so it never takes keyboard input; it
                    // only shows the current value as text. Taps on it are handled by the
                    // clickable modifier, which asks onAdvIntervalClick to open the counter
                    // dialog.
                    TextField(
                        value = settingsUiStateOf(settingsUiState).advIntervalValue.toString(),
                        onValueChange = ::onAdvIntervalChange,
                        modifier = Modifier.widthIn(max = 180.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                onAdvIntervalClick(isShowCounterDialog, sharedUiState)
                            },
                        enabled = false,
                        textStyle = TextStyle(fontSize = 15.sp),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            disabledTextColor = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                                // Because the field is always disabled, these colours stand in for
                                // an enabled or disabled look. With a confirmed password it gets
                                // full-strength text on the secondary container; otherwise it gets
                                // text at 38% alpha on the text2 container.
                                colorResource(
                                    R.color.text1
                                )
                            } else {
                                colorResource(R.color.text1)
                                    .copy(alpha = 0.38f)
                            },
                            disabledContainerColor = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                                colorResource(R.color.secondary)
                            } else {
                                colorResource(
                                    R.color.text2
                                )
                            }
                        )
                    )
                }
                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Мощность сигнала",
                        modifier = Modifier.padding(end = 10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 15.sp
                    )
                    Spacer(Modifier.weight(1f))
                    // The lambda forwards the requested state, together with both state holders,
                    // to onAdvPowerExpandedChange, which decides whether the menu opens or closes.
                    ExposedDropdownMenuBox(
                        expanded = settingsUiStateOf(settingsUiState).advPowerExpanded,
                        onExpandedChange = {
                            onAdvPowerExpandedChange(
                                viewModel,
                                sharedUiState,
                                settingsUiState,
                                it
                            )
                        },
                        modifier = Modifier.widthIn(max = 180.dp)
                    ) {
                        AdvPowerDropdown(
                            viewModel,
                            sharedUiState,
                            settingsUiState
                        )
                    }
                }
                // The counter dialog limits the interval to 1..10 and starts from the current
                // advIntervalValue. Its dismiss and confirm callbacks are built by helpers that
                // both receive the local flag.
                if (isShowCounterDialog.value) {
                    CounterDialogView(
                        onCloseEvent = onAdvIntervalDismissRequest(isShowCounterDialog),
                        onConfirmEvent = onAdvIntervalSelectedChange(viewModel, isShowCounterDialog),
                        min = 1,
                        max = 10,
                        selectedValue = settingsUiStateOf(settingsUiState).advIntervalValue
                    )
                }
            } else {
                // Without the second layout only the protocol selector is shown, so the interval
                // and the power cannot be changed from this screen.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Протокол",
                        modifier = Modifier.padding(end = 10.dp),
                        color = colorResource(R.color.text1),
                        fontSize = 15.sp
                    )
                    Spacer(Modifier.weight(1f))
                    ExposedDropdownMenuBox(
                        expanded = settingsUiStateOf(settingsUiState).protocolExpanded,
                        onExpandedChange = onProtocolExpandedChange(settingsUiState, viewModel, sharedUiState),
                        modifier = Modifier.widthIn(max = 150.dp)
                    ) {
                        ProtocolDropdown(
                            viewModel,
                            sharedUiState,
                            settingsUiState,
                            isShowClosedProtocolWarning
                        )
                    }
                }
            }
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                color = colorResource(R.color.primary_variant)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Степень фильтрации",
                    modifier = Modifier.padding(end = 10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )
                Spacer(Modifier.weight(1f))
                // A level filter of 0 is shown as the word for automatic, and any other value as
                // its number: 0 gives "Авто" and 4 gives "4". Like the interval field, this field
                // is disabled and for display only. Its clickable opens a dialog whose flag is
                // owned by the caller, and only when the password is confirmed.
                TextField(
                    value = if (settingsUiStateOf(settingsUiState).levelFilterValue == 0) "Авто" else settingsUiStateOf(settingsUiState).levelFilterValue.toString(),
                    onValueChange = ::onLevelFilterChange,
                    modifier = Modifier.widthIn(max = 150.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            onLevelFilterClick(isShowLevelFilterCounterDialog, sharedUiState)
                        },
                    enabled = false,
                    textStyle = TextStyle(fontSize = 15.sp),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        disabledTextColor = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                            colorResource(
                                R.color.text1
                            )
                        } else {
                            colorResource(R.color.text1)
                                .copy(alpha = 0.38f)
                        },
                        disabledContainerColor = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                            colorResource(R.color.secondary)
                        } else {
                            colorResource(
                                R.color.text2
                            )
                        }
                    )
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Диапазон уровня",
                    modifier = Modifier.padding(end = 10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )
                Spacer(Modifier.weight(1f))
                // The level range menu works the same way as the power menu, through
                // onMaxLevelExpandedChange.
                ExposedDropdownMenuBox(
                    expanded = settingsUiStateOf(settingsUiState).maxLevelExpanded,
                    onExpandedChange = {
                        onMaxLevelExpandedChange(viewModel, sharedUiState, settingsUiState, it)
                    },
                    modifier = Modifier.widthIn(max = 150.dp)
                ) {
                    MaxLevelDropdown(
                        viewModel,
                        sharedUiState,
                        settingsUiState
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                color = colorResource(R.color.primary_variant)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Счетчик \"Полный\"",
                    modifier = Modifier.padding(end = 10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )
                Spacer(Modifier.weight(1f))
                // Every keystroke in the full counter field is stored unvalidated through
                // setMaxCounterRawValue. The number sent on with onMaxCounterValueChanged is
                // produced only when focus leaves the field. The field is editable only with a
                // confirmed password. It uses a number keyboard whose Done action clears focus and
                // so triggers that commit.
                TextField(
                    value = settingsUiStateOf(settingsUiState).maxCounterRawValue,
                    onValueChange = { onMaxCounterValueChange(viewModel, it) },
                    modifier = Modifier.widthIn(max = 150.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            // Runs on each focus change of this field; the handler acts only when
                            // the new state is unfocused.
                            onMaxCounterFocusChanged(
                                viewModel,
                                settingsUiState,
                                it
                            )
                        },
                    enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                    textStyle = TextStyle(fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions.Default.copy(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { onMaxCounterKeyboardAction(keyboardController, focusManager, this) }
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colorResource(R.color.secondary),
                        unfocusedContainerColor = colorResource(R.color.secondary),
                        disabledContainerColor = colorResource(R.color.text2)
                    )
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Счетчик \"Пустой\"",
                    modifier = Modifier.padding(end = 10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )
                Spacer(Modifier.weight(1f))
                // The empty counter field works like the full counter field, but keeps its own raw
                // text and applies a 100..999999 range on focus loss.
                TextField(
                    value = settingsUiStateOf(settingsUiState).minCounterRawValue,
                    onValueChange = { onMinCounterValueChange(viewModel, it) },
                    modifier = Modifier.widthIn(max = 150.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            onMinCounterFocusChanged(viewModel, settingsUiState, it)
                        },
                    enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                    textStyle = TextStyle(fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions.Default.copy(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { onMinCounterKeyboardAction(keyboardController, focusManager, this) }
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colorResource(R.color.secondary),
                        unfocusedContainerColor = colorResource(R.color.secondary),
                        disabledContainerColor = colorResource(R.color.text2)
                    )
                )
            }
            Spacer(Modifier.height(40.dp))
            // Save clears focus before raising the caller's save dialog flag, so a counter that is
            // still being typed into is clamped and handed to the view model by its focus handler.
            // The button is disabled without a confirmed password.
            Button(
                onClick = { onSaveClick(focusManager, isShowSaveSettingsDialog) },
                enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                shape = MaterialTheme.shapes.small,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.blue),
                    disabledContainerColor = colorResource(R.color.primary_variant)
                )
            ) {
                Box(
                    Modifier.widthIn(max = 500.dp)
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "Сохранить", fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(30.dp))
            Text(
                text = "КАЛИБРОВКА",
                color = colorResource(R.color.text1),
                fontSize = 18.sp
            )
            Spacer(Modifier.height(10.dp))
            // Two cards of equal weight, one for each calibration point. Without a confirmed
            // password each card is dimmed to 40% alpha, in addition to its button being disabled.
            Row(verticalAlignment = Alignment.Top) {
                Column(
                    modifier = Modifier
                        .alpha(
                            if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                                1f
                            } else {
                                0.4f
                            }
                        )
                        .clip(MaterialTheme.shapes.medium)
                        .background(colorResource(R.color.primary_light))
                        .padding(horizontal = 15.dp, vertical = 15.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Пустой",
                        color = colorResource(R.color.text1),
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    Image(painterResource(R.drawable.calibrating_empty), null)
                    Spacer(Modifier.height(10.dp))
                    // Set empty follows the same steps as save: clear focus, then raise the
                    // caller's flag.
                    Button(
                        onClick = {
                            onSetEmptyClick(focusManager, isShowSetEmptyDialog)
                        },
                        enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant)
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Box(
                            Modifier.widthIn(max = 500.dp)
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = "Установить", fontSize = 15.sp)
                        }

                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(
                    modifier = Modifier
                        .alpha(
                            if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                                1f
                            } else {
                                0.4f
                            }
                        )
                        .clip(MaterialTheme.shapes.medium)
                        .background(colorResource(R.color.primary_light))
                        .padding(horizontal = 15.dp, vertical = 15.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Полный",
                        color = colorResource(R.color.text1),
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    Image(painterResource(R.drawable.calibrating_full), null)
                    Spacer(Modifier.height(10.dp))
                    // Set full does the same with its own caller-owned flag.
                    Button(
                        onClick = {
                            onSetFullClick(focusManager, isShowSetFullDialog)
                        },
                        enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant)
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Box(
                            Modifier.widthIn(max = 500.dp)
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = "Установить", fontSize = 15.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // The automatic calibration button exists only for hardware values of 6 and above: 5
            // hides it and 6 shows it. Even when shown, it needs a confirmed password.
            if (sharedUiStateOf(sharedUiState).sensorHwValue >= 6) {
                Button(
                    onClick = {
                        onAutoCalibrateClick(focusManager, isShowAutoCalibrateDialog)
                    },
                    enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                    shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.blue),
                        disabledContainerColor = colorResource(R.color.primary_variant)
                    )
                ) {
                    Box(
                        Modifier.widthIn(max = 500.dp)
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = "Автоматически", fontSize = 15.sp)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
        // The auth prompt sits over the bottom of the box, on top of the scrolling content. It
        // appears only while the password is not confirmed and the caller's isNeedAuthShow flag is
        // set. Because sharedUiState is read here, confirming the password removes the prompt on
        // the next recomposition.
        if (sharedUiStateOf(sharedUiState).isPasswordConfirmed != true && isNeedAuthShow.value) {
            Row(
                modifier = Modifier.widthIn(max = 500.dp)
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // onNeedAuthClick checks confirmation again before raising the auth dialog flag.
                NeedAuthView(onAuthClick = {
                    onNeedAuthClick(isShowAuthDialog, sharedUiState)
                })
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Event handlers of the content above
// ---------------------------------------------------------------------------

private fun clearFocus(focusManager: FocusManager) {
    // Called by the background tap. Clearing focus is what sends a counter field being edited
    // through its commit handler.
    focusManager.clearFocus()
}

// The interval and level filter fields are disabled and edited only through their dialogs.
private fun onAdvIntervalChange(value: String) {}

/**
 * Only there to satisfy the level filter TextField; the value changes only through the dialog
 * opened by onLevelFilterClick.
 */
private fun onLevelFilterChange(value: String) {}

/**
 * Opens the local interval dialog only with a confirmed password. Otherwise the tap does nothing
 * and the flag keeps its value.
 */
private fun onAdvIntervalClick(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    sharedUiState: State<BlsSensorSharedState>
) {
    if (sharedUiState.value.isPasswordConfirmed == true) isShowAdvIntervalCounterDialog.value =
        true
}

/**
 * Applies the same password check to the level filter dialog, whose flag is owned by the caller
 * rather than remembered in this file.
 */
private fun onLevelFilterClick(
    isShowLevelFilterCounterDialog: MutableState<Boolean>,
    sharedUiState: State<BlsSensorSharedState>
) {
    if (sharedUiState.value.isPasswordConfirmed == true) isShowLevelFilterCounterDialog.value = true
}

private fun onAdvPowerExpandedChange(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>,
    isExpanded: Boolean
) {
    // The advertising power can only be changed once the password is confirmed
    if (sharedUiState.value.isPasswordConfirmed == true) {
        // The new value is worked out from the stored flag rather than from the menu box: each
        // accepted call flips advPowerExpanded, so false becomes true and true becomes false.
        // Without a confirmed password the menu stays as it is.
        viewModel.onAdvPowerExpandedChanged(!settingsUiState.value.advPowerExpanded)
    }
}

private fun onMaxLevelExpandedChange(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>,
    isExpanded: Boolean
) {
    if (sharedUiState.value.isPasswordConfirmed == true)
        // Applies the same password-gated flip to maxLevelExpanded.
        viewModel.onMaxLevelExpandedChanged(!settingsUiState.value.maxLevelExpanded)
}

private fun onMaxCounterValueChange(viewModel: BlsSharedViewModel, newValue: String) {
    // Keeps the text exactly as typed, including empty or non-numeric input; validation waits for
    // focus loss in onMaxCounterFocusChanged.
    viewModel.setMaxCounterRawValue(newValue)
}

private fun onMinCounterValueChange(viewModel: BlsSharedViewModel, newValue: String) {
    // Stores the raw empty-counter text; onMinCounterFocusChanged clamps and commits it later.
    viewModel.setMinCounterRawValue(newValue)
}

// On focus loss the raw text is committed, clamped to 101..1000000
private fun onMaxCounterFocusChanged(
    viewModel: BlsSharedViewModel,
    settingsUiState: State<BlsSensorSettingsViewState>,
    focusState: FocusState
) {
    if (!focusState.isFocused) {
        // Empty text falls back to 101. Other text that fails toIntOrNull
        // also becomes 101, while digit strings beyond Int range become
        // 1000000: "5" becomes 101, and both "2000000" and "99999999999"
        // become 1000000.
        var newValue = 101
        if (settingsUiState.value.maxCounterRawValue.isNotEmpty()) {
            // toIntOrNull accepts ordinary numbers, including negative ones, and the lower clamp
            // then raises them: "-7" becomes 101.
            newValue = settingsUiState.value.maxCounterRawValue.toIntOrNull()
                ?: if (settingsUiState.value.maxCounterRawValue.all { it.isDigit() }) 1000000 else newValue
            if (newValue > 1000000) {
                newValue = 1000000
            }
            if (newValue < 101) {
                newValue = 101
            }
        }
        // The clamped value is first written back as text, so the field shows what was committed,
        // and then passed to the view model as a number. This happens every time the field becomes
        // unfocused, even if the text did not change.
        viewModel.setMaxCounterRawValue(newValue.toString())
        viewModel.onMaxCounterValueChanged(newValue)
    }
}

// On focus loss the raw text is committed, clamped to 100..999999
private fun onMinCounterFocusChanged(
    viewModel: BlsSharedViewModel,
    settingsUiState: State<BlsSensorSettingsViewState>,
    focusState: FocusState
) {
    // Follows the same commit steps as the full counter, with 100 as the fallback and the lower
    // bound and 999999 as the upper bound.
    if (!focusState.isFocused) {
        var newValue = 100
        if (settingsUiState.value.minCounterRawValue.isNotEmpty()) {
            // Worked cases: empty text gives 100; "abc" gives 100 because it is not all digits;
            // "50" is raised to 100; "1234567" parses and is cut to 999999; "99999999999" is too
            // large for Int but all digits, so it becomes 999999.
            newValue = settingsUiState.value.minCounterRawValue.toIntOrNull()
                ?: if (settingsUiState.value.minCounterRawValue.all { it.isDigit() }) 999999 else newValue
            if (newValue > 999999) {
                newValue = 999999
            }
            if (newValue < 100) {
                newValue = 100
            }
        }
        // Written back before the view model call so that the text and the committed number agree.
        viewModel.setMinCounterRawValue(newValue.toString())
        viewModel.onMinCounterValueChanged(newValue)
    }
}

/**
 * Done on the full counter keyboard hides the keyboard when there is a controller (it may be null)
 * and then clears focus. Losing focus runs onMaxCounterFocusChanged, which does the commit.
 */
private fun onMaxCounterKeyboardAction(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    keyboardActionScope: KeyboardActionScope
) {
    keyboardController?.hide()
    focusManager.clearFocus()
}

/**
 * Handles Done on the empty counter keyboard in the same way; focus loss leads to
 * onMinCounterFocusChanged.
 */
private fun onMinCounterKeyboardAction(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    keyboardActionScope: KeyboardActionScope
) {
    keyboardController?.hide()
    focusManager.clearFocus()
}

/**
 * Save, set empty, set full and auto calibrate share one pattern: clear focus, then raise a
 * caller-owned dialog flag. None of them checks the password; that check lies in the buttons'
 * enabled state.
 */
private fun onSaveClick(focusManager: FocusManager, isShowSaveSettingsDialog: MutableState<Boolean>) {
    focusManager.clearFocus()
    isShowSaveSettingsDialog.value = true
}

private fun onSetEmptyClick(focusManager: FocusManager, isShowSetEmptyDialog: MutableState<Boolean>) {
    focusManager.clearFocus()
    isShowSetEmptyDialog.value = true
}

private fun onSetFullClick(focusManager: FocusManager, isShowSetFullDialog: MutableState<Boolean>) {
    focusManager.clearFocus()
    isShowSetFullDialog.value = true
}

private fun onAutoCalibrateClick(focusManager: FocusManager, isShowAutoCalibrateDialog: MutableState<Boolean>) {
    focusManager.clearFocus()
    isShowAutoCalibrateDialog.value = true
}

/**
 * Raises the auth dialog flag only while the password is not confirmed; once it is confirmed, the
 * tap does nothing.
 */
private fun onNeedAuthClick(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiState: State<BlsSensorSharedState>
) {
    if (sharedUiState.value.isPasswordConfirmed != true) isShowAuthDialog.value = true
}
