/*
 * Draws the sensor settings form and calibration panel, and keeps the editing controls locked
 * until the shared state reports a confirmed password. Each control reads its value from the
 * settings state and its lock from the shared state, and sends changes only through
 * HlsSharedViewModel, so the next recomposition draws whatever the view model stored. Dropdowns
 * keep their open flag in that same settings state: box callbacks flip the stored flag, and item
 * clicks select and then close. The numeric text fields store raw text on every keystroke, and
 * they parse, clamp and commit it only when they lose focus. The background tap, the Done key and
 * the buttons all clear focus, which triggers that commit. Most dialog flags come in as parameters
 * and are only set here; the advertising interval dialog is both flagged and drawn in this file.
 */
package com.gardato.arnavisensorconfigurator.compose.hls.settings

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
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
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
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel
import com.gardato.arnavisensorconfigurator.state.HlsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.HlsSensorSharedState

// Scaffold content of the settings screen: the settings form, the calibration
// controls and the auth prompt shown while the password is not confirmed.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun hlsContent(
    focusManager: FocusManager,
    isNeedAuthShow: MutableState<Boolean>,
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>,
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
    // Root container. Its clickable uses a remembered interaction source and no indication, so a
    // tap on empty background draws no ripple and clears focus. A field that was being edited then
    // runs its focus-lost handler and commits a clamped value. Only the top and bottom insets from
    // innerPadding are applied; start and end insets are not used.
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
                    clearFocus(focusManager)
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // verticalScroll comes before widthIn, so the scrolling area is the capped 500dp column.
        // Alignment.TopCenter centres that column on screens wider than 500dp. The 15dp horizontal
        // padding sits inside the cap.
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

            // Every settings row below follows this layout: a fixed label on the left, a weighted
            // spacer, and a control of capped width pushed against the right edge.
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

                // Weight 1f gives this spacer all width the label and control leave free, which is
                // what right-aligns the control. The same spacer appears in each row below.
                Spacer(modifier = Modifier.weight(1f))

                // Reading the flag during composition subscribes this scope, so the box recomposes
                // open or closed as soon as the view model changes protocolExpanded.
                val protocolExpanded = settingsUiStateOf(settingsUiState).protocolExpanded

                // The menu opens or closes only while isPasswordConfirmed is true; anything
                // else leaves it as it is. The new state is the negation of the stored flag, and
                // the value passed in by the box is not used.
                ExposedDropdownMenuBox(
                    expanded = protocolExpanded,
                    onExpandedChange = {
                        onProtocolExpandedChange(viewModel, sharedUiState, settingsUiState)
                    },
                    modifier = Modifier.widthIn(max = 180.dp)
                ) {
                    // Called inside the box's content lambda because ProtocolDropdown extends
                    // ExposedDropdownMenuBoxScope; it needs that scope for menuAnchor and
                    // ExposedDropdownMenu.
                    ProtocolDropdown(viewModel, sharedUiState, settingsUiState, isShowClosedProtocolWarning)
                }
            }

            // The interval and signal power rows exist only when the shared state says settings V2
            // are supported. State remembered inside this branch is dropped when the branch leaves
            // composition, so the interval dialog flag starts again at false if support is turned
            // off and on.
            if (sharedUiStateOf(sharedUiState).isSettingsV2Supported) {
                // advertising period
                val isShowAdvIntervalCounterDialog = remember { mutableStateOf(false) }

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

                    // The numeric interval is shown as its decimal string; the text cannot be
                    // typed, so nothing parses it back.
                    val advInterval = settingsUiStateOf(settingsUiState).advIntervalValue.toString()

                    // When the password is not confirmed, the text keeps the text1 colour but is
                    // drawn at 38 percent opacity, which makes the locked state visible even
                    // though the field is always disabled.
                    val disabledTextColor = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) colorResource(R.color.text1) else colorResource(R.color.text1).copy(alpha = 0.38f)
                    // The container switches between the secondary colour (editable through the
                    // dialog) and text2 (locked); these are the same two colours the real disabled
                    // fields use further down.
                    val disabledContainerColor = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) colorResource(R.color.secondary) else colorResource(R.color.text2)

                    // The remembered interaction source keeps the same instance across
                    // recompositions, so the clickable does not get a new source on each frame.
                    val interactionSource = remember { MutableInteractionSource() }

                    // The field is always disabled, so it never takes focus or raises the
                    // keyboard. The value changes only through the counter dialog opened by the
                    // clickable modifier. For that reason colors are set only for the disabled
                    // state, and disabledTextColor and disabledContainerColor switch to show whether
                    // editing is allowed.
                    TextField(
                        value = advInterval,
                        onValueChange = {},
                        modifier = Modifier
                            .widthIn(max = 180.dp)
                            .clickable(
                                indication = null,
                                interactionSource = interactionSource,
                                onClick = {
                                    onAdvIntervalCounterClick(isShowAdvIntervalCounterDialog, sharedUiState)
                                }
                            ),
                        enabled = false,
                        textStyle = TextStyle(fontSize = 15.sp),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            disabledTextColor = disabledTextColor,
                            disabledContainerColor = disabledContainerColor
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

                    // Opening and closing go through toggleAdvPowerExpanded, so the box's
                    // requested value is ignored and the flag is flipped in the view model only
                    // while the password is confirmed.
                    ExposedDropdownMenuBox(
                        expanded = settingsUiStateOf(settingsUiState).advPowerExpanded,
                        onExpandedChange = {
                            toggleAdvPowerExpanded(viewModel, sharedUiState, settingsUiState)
                        },
                        modifier = Modifier.widthIn(max = 180.dp)
                    ) {
                        // Rendered inside the box scope, like ProtocolDropdown, so its field can
                        // act as the menu anchor.
                        AdvPowerDropdownContent(viewModel, sharedUiState, settingsUiState)
                    }
                }

                // The counter dialog is limited to 1..10 and starts at the current stored
                // interval. Confirming stores the chosen value and then hides the dialog. Closing
                // only hides it, so the stored interval stays as it was.
                if (isShowAdvIntervalCounterDialog.value) CounterDialogView(
                    onCloseEvent = { dismissAdvIntervalDialog(isShowAdvIntervalCounterDialog) },
                    onConfirmEvent = {
                        applyAdvIntervalValue(viewModel, isShowAdvIntervalCounterDialog, it)
                    },
                    min = 1,
                    max = 10,
                    selectedValue = settingsUiStateOf(settingsUiState).advIntervalValue
                )
            }

            // The vertical padding on the divider gives 20dp of space above and below the line
            // between setting groups.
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

                // The filter level is shown from the stored number, not from raw text, because it
                // changes only through a counter dialog.
                val levelFilter = settingsUiStateOf(settingsUiState).levelFilterValue
                // A value of 0 is shown as a text label instead of a digit. For example, 0 shows
                // that label and 3 shows "3".
                val levelFilterRepresent = if (levelFilter == 0) "Авто" else levelFilter.toString()

                // This is the same confirmed or locked colour switch as the interval field,
                // applied to the filter level field.
                val disabledTextColor = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) colorResource(R.color.text1) else colorResource(R.color.text1).copy(alpha = 0.38f)
                val disabledContainerColor = if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) colorResource(R.color.secondary) else colorResource(R.color.text2)

                val interactionSource = remember { MutableInteractionSource() }

                // This is a disabled, click-only field like the interval field. A click goes to
                // onShowLevelFilterClicked, which only raises the caller's
                // isShowLevelFilterCounterDialog flag, and only while the password is confirmed.
                TextField(
                    value = levelFilterRepresent,
                    onValueChange = {},
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .clickable(
                            indication = null,
                            interactionSource = interactionSource,
                            onClick = {
                                onShowLevelFilterClicked(isShowLevelFilterCounterDialog, sharedUiState)
                            }
                        ),
                    enabled = false,
                    textStyle = TextStyle(fontSize = 15.sp),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        disabledTextColor = disabledTextColor,
                        disabledContainerColor = disabledContainerColor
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

                // Unlike the protocol and power rows, MaxLevelDropdown builds its own
                // ExposedDropdownMenuBox, so the row passes it no box scope.
                MaxLevelDropdown(viewModel, sharedUiState, settingsUiState)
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

                // Each keystroke is stored as raw text through setNetAddressRawValue. The numeric
                // address is set only in onNetAddressFocusChanged, after parsing and clamping.
                // KeyboardType.Number only picks the keyboard; the raw text can still hold other
                // characters, and the parser handles them.
                TextField(
                    value = settingsUiStateOf(settingsUiState).netAddressRawValue,
                    onValueChange = {
                        viewModel.setNetAddressRawValue(it)
                    },
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            // Focus events go to onNetAddressFocusChanged. It ignores focus gain
                            // and, on focus loss, rewrites both the raw text and the numeric
                            // address.
                            onNetAddressFocusChanged(viewModel, settingsUiState, it)
                        },
                    enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                    textStyle = TextStyle(fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            hideKeyboardAndClearFocus(keyboardController, focusManager)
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

                // The RS485 row delegates the whole dropdown, including its password gate, to
                // Rs485ModeDropdown.
                Rs485ModeDropdown(viewModel, sharedUiState, settingsUiState)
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

                // The box hands open and close requests to toggleFreqModeExpanded, which flips the
                // stored freqModeExpanded only while the password is confirmed.
                ExposedDropdownMenuBox(
                    expanded = settingsUiStateOf(settingsUiState).freqModeExpanded,
                    onExpandedChange = {
                        toggleFreqModeExpanded(viewModel, sharedUiState, settingsUiState)
                    },
                    modifier = Modifier.widthIn(max = 150.dp)
                ) {
                    // FreqModeDropdown draws the anchor field and the menu inside this box's
                    // scope.
                    FreqModeDropdown(viewModel, sharedUiState, settingsUiState)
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

                // The max counter text is stored raw through the setMaxCounterValue wrapper on
                // each keystroke. The min counter field below calls the view model directly, but
                // both end up storing raw text first.
                TextField(
                    value = settingsUiStateOf(settingsUiState).maxCounterRawValue,
                    onValueChange = {
                        setMaxCounterValue(viewModel, it)
                    },
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            // On focus loss, onMaxCounterFocusChanged turns the raw text into a
                            // number in 101..1000000 and writes it back as text and as a value.
                            onMaxCounterFocusChanged(viewModel, settingsUiState, it)
                        },
                    enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                    textStyle = TextStyle(fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            hideKeyboardAndClearFocus(keyboardController, focusManager)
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

                // The min counter works like the max counter, but its own focus handler clamps to
                // 100..999999.
                TextField(
                    value = settingsUiStateOf(settingsUiState).minCounterRawValue,
                    onValueChange = {
                        viewModel.setMinCounterRawValue(it)
                    },
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            // The min and max handlers run independently, so each counter is
                            // clamped against its own range only.
                            onMinCounterFocusChanged(viewModel, settingsUiState, it)
                        },
                    enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                    textStyle = TextStyle(fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            hideKeyboardAndClearFocus(keyboardController, focusManager)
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

            // The save button below clears focus before raising isShowSaveSettingsDialog. A field
            // still being edited therefore loses focus and commits its clamped value, rather than
            // leaving only raw text in the view model, when the save dialog opens.
            Spacer(modifier = Modifier.height(40.dp))

            // save button
            Button(
                onClick = {
                    focusManager.clearFocus()
                    isShowSaveSettingsDialog.value = true
                },
                enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                shape = MaterialTheme.shapes.small,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.blue),
                    disabledContainerColor = colorResource(R.color.primary_variant),
                )
            ) {
                // The label size follows the theme's bodyMedium size, not a fixed sp value like
                // the form labels.
                Text(
                    text = "Сохранить",
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize
                )
            }

            Spacer(modifier = Modifier.height(30.dp))

            // Section heading for the two calibration cards and the optional automatic calibration
            // button.
            Text(
                "КАЛИБРОВКА",
                color = colorResource(R.color.text1),
                fontSize = 18.sp
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Each calibration card applies alpha, then clip, then background, then padding, then
            // weight(1f). The clip rounds the background corners, the padding falls inside the
            // coloured area, and the equal weights split the row width between the two cards. When
            // the password is not confirmed, the whole card is faded to 0.4 opacity.
            Row {
                // empty calibration
                Column(
                    modifier = Modifier
                        .alpha(if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) 1f else 0.4f)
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
                        enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant),
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // With zero content padding, softWrap off and 10sp text, the button label
                        // stays on one line inside a card that gets only half the row width.
                        Text(
                            text = "Установить",
                            softWrap = false,
                            fontSize = 10.sp,
                        )
                    }
                }

                // This 10dp gap separates the empty card from the full card. The full card repeats
                // the same modifier chain and raises isShowSetFullDialog instead of
                // isShowSetEmptyDialog.
                Spacer(modifier = Modifier.width(10.dp))

                // full calibration
                Column(
                    modifier = Modifier
                        .alpha(if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) 1f else 0.4f)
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
                        enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant),
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // This label has the same single-line sizing as the empty card's button,
                        // so both cards keep matching heights.
                        Text(
                            text = "Установить",
                            softWrap = false,
                            fontSize = 10.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // The automatic calibration button is composed only when sensorHwValue is 6 or more.
            // For lower values no button is drawn at all, rather than a disabled one.
            if (sharedUiStateOf(sharedUiState).sensorHwValue >= 6) {
                // As with the other actions, focus is cleared first and then the caller's
                // isShowAutoCalibrateDialog flag is raised.
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        isShowAutoCalibrateDialog.value = true
                    },
                    enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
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
        if (sharedUiStateOf(sharedUiState).isPasswordConfirmed != true && isNeedAuthShow.value) {
            // The auth prompt is declared after the column in the same Box, so it is drawn over
            // the scrolling form. It is pinned to the bottom centre, capped at the same 500dp
            // width as the form.
            Row(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp)
            ) {
                // Clicking the prompt asks for the auth dialog through isShowAuthDialog.
                NeedAuthView {
                    // The confirmation is read again at click time, not at composition time, so a
                    // click that lands after the password was confirmed does not reopen the auth
                    // dialog.
                    if (sharedUiStateOf(sharedUiState).isPasswordConfirmed != true) {
                        isShowAuthDialog.value = true
                    }
                }
            }
        }
    }
}

/**
 * This is a plain read of State.value. Called during composition, it subscribes the calling scope
 * to the shared state. Called in a callback, it returns the value current at the moment of the
 * event.
 */
private fun sharedUiStateOf(sharedUiState: State<HlsSensorSharedState>): HlsSensorSharedState =
    sharedUiState.value

/**
 * This is the same plain read for the settings state; it works the same way during composition and
 * inside callbacks.
 */
private fun settingsUiStateOf(settingsUiState: State<HlsSensorSettingsViewState>): HlsSensorSettingsViewState =
    settingsUiState.value

// Drops focus from the current input field.
private fun clearFocus(focusManager: FocusManager) {
    focusManager.clearFocus()
}

// Toggles the protocol dropdown; only allowed once the password is confirmed.
private fun onProtocolExpandedChange(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>
) {
    if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
        viewModel.onProtocolExpandedChanged(!settingsUiStateOf(settingsUiState).protocolExpanded)
    }
}

// Opens the advertising interval counter dialog; only allowed once the password is confirmed.
private fun onAdvIntervalCounterClick(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    sharedUiState: State<HlsSensorSharedState>
) {
    if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
        isShowAdvIntervalCounterDialog.value = true
    }
}

// Read-only protocol field with its dropdown of protocol options.
// Choosing option 0 shows the closed protocol warning instead of selecting it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.ProtocolDropdown(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>,
    isShowClosedProtocolWarning: MutableState<Boolean>
) {
    // The confirmation is read once per composition of this dropdown, and that value drives the
    // field's enabled state.
    val isPasswordConfirmed = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true

    // The field shows the label stored under the selected key in protocolOptions, or an empty
    // string when that key is missing. It is readOnly, so the user cannot type in it, and
    // menuAnchor makes it the spot the menu opens from.
    OutlinedTextField(
        value = settingsUiStateOf(settingsUiState).protocolOptions[settingsUiStateOf(settingsUiState).protocolSelected] ?: "",
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        readOnly = true,
        enabled = isPasswordConfirmed,
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = settingsUiStateOf(settingsUiState).protocolExpanded
            )
        },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colorResource(R.color.secondary),
            unfocusedContainerColor = colorResource(R.color.secondary),
            disabledContainerColor = colorResource(R.color.text2)
        )
    )

    // A dismiss request, such as a tap outside the menu, sets the flag to false directly, without
    // the password check that opening needs.
    ExposedDropdownMenu(
        expanded = settingsUiStateOf(settingsUiState).protocolExpanded,
        onDismissRequest = { viewModel.onProtocolExpandedChanged(false) },
        modifier = Modifier
            .background(colorResource(R.color.secondary))
    ) {
        // There is one menu item per map entry, in the map's iteration order; the key is what the
        // view model stores and the value is the shown text.
        settingsUiStateOf(settingsUiState).protocolOptions.forEach { (key, value) ->
            DropdownMenuItem(
                text = { Text(text = value, fontSize = 14.sp) },
                onClick = {
                    if (key == 0) {
                        // In this branch protocolSelected keeps its previous key. The close call
                        // after the if runs in both branches, so the menu shuts whether or not a
                        // key was chosen.
                        isShowClosedProtocolWarning.value = true
                    } else {
                        viewModel.onProtocolSelectedChanged(key)
                    }
                    viewModel.onProtocolExpandedChanged(false)
                }
            )
        }
    }
}

// The advanced power dropdown can only be opened once the password is confirmed.
private fun toggleAdvPowerExpanded(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>,
) {
    if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
        // While the password is confirmed, every call flips the stored flag, so closing through
        // the box also needs confirmation. The dismiss request inside the menu sets false directly
        // and has no such gate.
        viewModel.onAdvPowerExpandedChanged(!settingsUiStateOf(settingsUiState).advPowerExpanded)
    }
}

/**
 * This is the signal power field and menu, rendered inside the caller's ExposedDropdownMenuBox
 * scope. The shown label and the open flag come from the settings state, and selection goes to
 * onAdvPowerSelectedChanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.AdvPowerDropdownContent(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>,
) {
    // A single confirmation read drives the field's enabled state for this composition.
    val isPasswordConfirmed = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true
    // The colour set is built once per composition and passed to the field; it matches the colours
    // used by the other dropdown fields.
    val dropdownTextFieldColors = TextFieldDefaults.colors(
        focusedContainerColor = colorResource(R.color.secondary),
        unfocusedContainerColor = colorResource(R.color.secondary),
        disabledContainerColor = colorResource(R.color.text2),
    )

    // This looks up the selected power key in advPowerOptions and uses orEmpty, so a key with no
    // entry shows an empty field instead of failing.
    OutlinedTextField(
        value = settingsUiStateOf(settingsUiState).advPowerOptions[
            settingsUiStateOf(settingsUiState).advPowerSelected
        ].orEmpty(),
        onValueChange = {},
        modifier = Modifier.menuAnchor().height(55.dp),
        enabled = isPasswordConfirmed,
        readOnly = true,
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = settingsUiStateOf(settingsUiState).advPowerExpanded,
            )
        },
        singleLine = true,
        colors = dropdownTextFieldColors,
    )

    // The remember keyed on viewModel keeps one dismiss lambda while the same view model is
    // passed, and builds a new one if a different view model arrives.
    ExposedDropdownMenu(
        expanded = settingsUiStateOf(settingsUiState).advPowerExpanded,
        onDismissRequest = remember(viewModel) {
            { viewModel.onAdvPowerExpandedChanged(false) }
        },
        modifier = Modifier.background(colorResource(R.color.secondary)),
    ) {
        // Each entry is destructured as (value, label): value is the key sent to the view model,
        // and label is the shown text.
        settingsUiStateOf(settingsUiState).advPowerOptions.forEach { (value, label) ->
            DropdownMenuItem(
                text = { Text(text = label, fontSize = 14.sp) },
                onClick = remember(viewModel, value) {
                    {
                        // The selection is stored before the menu is closed, so the field's label
                        // already reflects the new key when the menu disappears.
                        viewModel.onAdvPowerSelectedChanged(value)
                        viewModel.onAdvPowerExpandedChanged(false)
                    }
                },
            )
        }
    }
}

/**
 * Confirm handler of the interval dialog. It stores the chosen value first and then hides the
 * dialog, so the next composition shows the new interval with the dialog already gone.
 */
private fun applyAdvIntervalValue(
    viewModel: HlsSharedViewModel,
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    value: Int,
) {
    viewModel.onAdvIntervalValueChanged(value)
    isShowAdvIntervalCounterDialog.value = false
}

/**
 * Close handler of the interval dialog. It only hides the dialog and leaves advIntervalValue
 * unchanged.
 */
private fun dismissAdvIntervalDialog(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
) {
    isShowAdvIntervalCounterDialog.value = false
}

// Функция для обработки нажатия на кнопку "Показать уровни измерения"
fun onShowLevelFilterClicked(isShowLevelFilterCounterDialog: MutableState<Boolean>, sharedUiState: State<HlsSensorSharedState> ) {
    // When the password is not confirmed, the click is ignored and the flag stays as it was.
    if(sharedUiState.value.isPasswordConfirmed==true) isShowLevelFilterCounterDialog.value = true
}

/**
 * Applies the same confirmed-only flip as the inline onExpandedChange in MaxLevelDropdown.
 */
fun onMaxLevelExpandedToggle(viewModel: HlsSharedViewModel, sharedUiState: State<HlsSensorSharedState> , settingsUiState: State<HlsSensorSettingsViewState>, isExpanded: Boolean ){
    if(sharedUiState.value.isPasswordConfirmed == true
        ) {
        // Flips the stored maxLevelExpanded rather than using the requested value passed as
        // isExpanded, so every call while confirmed toggles the menu.
        viewModel.onMaxLevelExpandedChanged(!settingsUiState.value.maxLevelExpanded)
    }
}

// Выпадающий список для максимального уровня
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MaxLevelDropdown(viewModel: HlsSharedViewModel, sharedUiState: State<HlsSensorSharedState>, settingsUiState: State<HlsSensorSettingsViewState>) {
    // These are local aliases of the same State objects, not copies; reads through them still
    // subscribe to the live state.
    val sharedState = sharedUiState
    val settingsState = settingsUiState


    // Like the other dropdown boxes, the callback ignores the requested value and flips
    // maxLevelExpanded only while the password is confirmed.
    ExposedDropdownMenuBox(
        expanded = settingsState.value.maxLevelExpanded,
        onExpandedChange = { if(sharedState.value.isPasswordConfirmed == true
        ) {viewModel.onMaxLevelExpandedChanged(!settingsState.value.maxLevelExpanded)} }
    ) {
        // The label of the selected option appears only when minLevelValue is 1. For example,
        // minLevelValue 1 with a key present in maxLevelOptions shows that option's text, while
        // minLevelValue 2 shows the fallback label whatever key is selected.
        OutlinedTextField(
            value = if (settingsState.value.minLevelValue == 1) {
                // The fallback label also covers a selected key with no entry in maxLevelOptions.
                settingsState.value.maxLevelOptions[settingsState.value.maxLevelSelected] ?: "Другой"
            } else "Другой",
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .height(55f.dp),
            enabled = sharedState.value.isPasswordConfirmed == true,
            readOnly = true,
            textStyle = TextStyle(fontSize = 15.sp),
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = settingsState.value.maxLevelExpanded)
            },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                unfocusedContainerColor = colorResource(id = R.color.secondary),
                focusedContainerColor = colorResource(id = R.color.secondary),
                disabledContainerColor = colorResource(id = R.color.text2)
            )
        )


        // Dismissing sets maxLevelExpanded to false directly, without the password check that
        // opening requires.
        ExposedDropdownMenu(
            expanded = settingsState.value.maxLevelExpanded,
            onDismissRequest = { viewModel.onMaxLevelExpandedChanged(false) },
            modifier = Modifier.background(colorResource(R.color.secondary))
        ) {
            // Each entry becomes an item. A click stores the entry's key and then closes the menu,
            // the same select-then-close order as the other dropdowns.
            settingsState.value.maxLevelOptions.forEach { (key, value) ->
                DropdownMenuItem(
                    text = {  Text(value)
                    },
                    onClick = { viewModel.onMaxLevelSelectedChanged(key)
                              viewModel.onMaxLevelExpandedChanged(false)
                    }

                )
            }
        }


    }
}

/**
 * Done action of the text fields. When keyboardController is null, the hide call is skipped but
 * focus is still cleared, so the field's focus-lost handler still commits the value.
 */
fun hideKeyboardAndClearFocus(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager, keyboardActionScope:KeyboardActionScope? =null){
    keyboardController?.hide()
    focusManager.clearFocus()
}

// Part of the settings screen: the frequency mode dropdown and the
// callbacks for the keyboard and the max counter field.

// onExpandedChange handler of the frequency mode dropdown box; it only toggles once the password is confirmed.
private fun toggleFreqModeExpanded(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>
) {
    if (sharedUiState.value.isPasswordConfirmed == true) {
        // While the password is confirmed, every call flips the stored flag, so opening and
        // closing through the box both need confirmation.
        viewModel.onFreqModeExpandedChanged(!settingsUiState.value.freqModeExpanded)
    }
}

/**
 * This is the frequency mode field and menu inside the caller's box scope. The shown text is
 * looked up from freqModeOptions by freqModeSelected, and a click sends the entry's key to
 * onFreqModeSelectedChanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.FreqModeDropdown(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>
) {
    // One confirmation read sets whether the anchor field is enabled.
    val isEnabled = sharedUiState.value.isPasswordConfirmed == true

    // A selected key that has no entry in freqModeOptions shows an empty field.
    OutlinedTextField(
        value = settingsUiState.value.freqModeOptions[settingsUiState.value.freqModeSelected] ?: "",
        onValueChange = {},
        readOnly = true,
        enabled = isEnabled,
        singleLine = true,
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(settingsUiState.value.freqModeExpanded) },
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colorResource(R.color.secondary),
            unfocusedContainerColor = colorResource(R.color.secondary),
            disabledContainerColor = colorResource(R.color.text2)
        )
    )

    // The dismiss request closes the menu without the password check.
    ExposedDropdownMenu(
        expanded = settingsUiState.value.freqModeExpanded,
        onDismissRequest = { viewModel.onFreqModeExpandedChanged(false) },
        modifier = Modifier.background(colorResource(R.color.secondary))
    ) {
        // Entries are destructured as (bitValue, modeName); bitValue is the key stored as the
        // selected mode, and modeName is only displayed.
        settingsUiState.value.freqModeOptions.forEach { (bitValue, modeName) ->
            DropdownMenuItem(
                text = { Text(modeName) },
                onClick = {
                    viewModel.onFreqModeSelectedChanged(bitValue)
                    viewModel.onFreqModeExpandedChanged(false)
                }
            )
        }
    }
}

/**
 * Stores the raw max counter text only; the numeric value is set in onMaxCounterFocusChanged.
 */
private fun setMaxCounterValue(viewModel: HlsSharedViewModel, newValue: String) {
    viewModel.setMaxCounterRawValue(newValue)
}

// RS485 mode dropdown.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Rs485ModeDropdown(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>
) {
    // Unlike the freq mode dropdown, this one owns its ExposedDropdownMenuBox, with the password
    // gate inline and the content passed as a named argument.
    ExposedDropdownMenuBox(
        expanded = settingsUiState.value.rs485ModeExpanded,
        onExpandedChange = {
            if (sharedUiState.value.isPasswordConfirmed == true) {
                // The stored flag is negated rather than using the box's requested value, so each
                // confirmed call toggles the menu.
                viewModel.onRs485ModeExpandedChanged(!settingsUiState.value.rs485ModeExpanded)
            }
        }, content = {

            OutlinedTextField(value = settingsUiState.value.rs485ModeOptions[
                settingsUiState.value.rs485ModeSelected]
                    ?: "", onValueChange = {  },
                    modifier = Modifier
                        .menuAnchor()
                        .height(55.dp),
                enabled = sharedUiState.value.isPasswordConfirmed == true,
                readOnly = true,
                singleLine = true,
                textStyle = TextStyle(
                    fontSize = 15.sp,
                ),
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(
                        expanded = settingsUiState.value.rs485ModeExpanded,
                    )
                },
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colorResource(R.color.secondary),
            unfocusedContainerColor = colorResource(R.color.secondary),
            disabledContainerColor = colorResource(R.color.text2)
        ))
        ExposedDropdownMenu(
        expanded = settingsUiState.value.rs485ModeExpanded,
        onDismissRequest = { viewModel.onRs485ModeExpandedChanged(false) },
            modifier = Modifier.background(colorResource(R.color.secondary))
        ) {
            // The entries are iterated with the implicit it, so each item carries one map entry.
            settingsUiState.value.rs485ModeOptions.forEach {
                // The onClick lambda takes no parameter, so the it inside it still refers to the
                // forEach entry; its key is stored first, and then the menu closes.
                DropdownMenuItem(text = { Text(it.value) },
                    onClick = {
                        viewModel.onRs485ModeSelectedChanged(
                        it.key
                    )
                    viewModel.onRs485ModeExpandedChanged(false)
                })
            }
        }
    })
}

/**
 * Commits the network address when its field loses focus. It turns the raw text into an Int in
 * 0..255, writes the normalized text back into the field, and then sets the numeric address.
 */
private fun onNetAddressFocusChanged(
    viewModel: HlsSharedViewModel,
    settingsUiState: State<HlsSensorSettingsViewState>,
    focusState: FocusState
) {
    // A report of gained focus does nothing; only a report that the field is not focused commits
    // the value.
    if (!focusState.isFocused) {

        // An empty field commits 0.
        var address = 0

        // Address range: 0-255
        if (settingsUiState.value.netAddressRawValue.isNotEmpty()) {
            // toIntOrNull returns null both for non-digit text and for digit strings too large for
            // an Int, and both give 0. So "abc" gives 0, and "99999999999" also gives 0 rather
            // than 255.
            address =
                settingsUiState.value.netAddressRawValue.toIntOrNull()
                    ?: 0
            // Values above the range are cut to its top. For example, "300" gives 255.
            if (address > 255) {
                address = 255
            }
            // A leading minus parses as a negative number, so "-7" is raised to 0.
            if (address < 0) {
                address = 0
            }
        }

        // The raw text is rewritten before the numeric value is set, so the field shows the
        // committed number. For example, "007" becomes "7" and an empty field becomes "0".
        viewModel.setNetAddressRawValue(address.toString())
        viewModel.onNetAddressValueChanged(address)
    }
}

// Min counter is kept within 100..999999
private fun onMinCounterFocusChanged(
    sharedViewModel: HlsSharedViewModel,
    settingsUiState: androidx.compose.runtime.State<HlsSensorSettingsViewState>,
    focusState: androidx.compose.ui.focus.FocusState
) {
    // Gaining focus leaves the raw text untouched; only losing focus normalizes and commits it.
    if (!focusState.isFocused) {
        // When toIntOrNull fails, the all-digits check tells the two causes apart. Digits alone
        // can only fail by overflow, which maps to the top value 999999; text with any other
        // character, such as "12a" or a lone "-", falls back to 100.
        val inputValue = if (settingsUiState.value.minCounterRawValue.isNotEmpty()) {
            settingsUiState.value.minCounterRawValue.toIntOrNull()
                ?: if (settingsUiState.value.minCounterRawValue.all { it.isDigit() }) 999999 else 100
        } else {
            100
        }
        // Input is clamped to 100..999999, for example "" or "abc" gives 100, "42" gives 100,
        // "5000" stays 5000, and "2000000" or digits too long for an Int give 999999.
        val capped = inputValue.coerceAtMost(999999)
        // The lower bound is applied after the upper cap. For example, "-5" parses as -5, passes
        // the cap, and is raised here to 100.
        val validMinCounter = maxOf(capped, 100)
        // The normalized text is stored back into the field first, and then the numeric min
        // counter is set from the same validMinCounter.
        sharedViewModel.setMinCounterRawValue(validMinCounter.toString())
        sharedViewModel.onMinCounterValueChanged(validMinCounter)
    }
}

// Max counter is kept within 101..1000000
private fun onMaxCounterFocusChanged(
    sharedViewModel: HlsSharedViewModel,
    settingsUiState: androidx.compose.runtime.State<HlsSensorSettingsViewState>,
    focusState: androidx.compose.ui.focus.FocusState
) {
    // As with the min counter, only losing focus commits the max counter.
    if (!focusState.isFocused) {
        // If parsing fails, all-digit text means overflow and maps to 1000000, while text such as
        // "1e3" or "-" falls back to 101.
        val inputValue = if (settingsUiState.value.maxCounterRawValue.isNotEmpty()) {
            settingsUiState.value.maxCounterRawValue.toIntOrNull()
                ?: if (settingsUiState.value.maxCounterRawValue.all { it.isDigit() }) 1000000 else 101
        } else {
            101
        }
        // Input is clamped to 101..1000000, for example "" gives 101, "7" gives 101, and "5000000"
        // or digits too long for an Int give 1000000. Min and max are clamped separately here and
        // never compared with each other.
        val capped = inputValue.coerceAtMost(1000000)
        // Negative input such as "-20" passes the cap and is raised here to 101.
        val validMaxCounter = maxOf(capped, 101)
        // The text is rewritten first, then the numeric max counter is set, so the field and the
        // stored value agree. For example, "0500" becomes "500".
        sharedViewModel.setMaxCounterRawValue(validMaxCounter.toString())
        sharedViewModel.onMaxCounterValueChanged(validMaxCounter)
    }
}
