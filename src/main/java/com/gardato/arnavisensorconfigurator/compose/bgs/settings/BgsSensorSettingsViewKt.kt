/*
 * Builds the sensor settings screen in Jetpack Compose and handles the coordinate fields.
 * BgsSensorSettingsContent reads two State holders, the shared sensor state and the settings view
 * state, and sends edits to BgsSharedViewModel. Dialog and prompt flags are MutableState booleans
 * owned by the caller, which this screen sets. Latitude and longitude text is stored raw on every
 * keystroke. Only when a field loses focus do onLatFocusChanged and onLonFocusChanged parse it,
 * clamp it, write back normalized text and report the number to the view model.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.settings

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.dialog.CounterDialogView
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import com.gardato.arnavisensorconfigurator.state.BgsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.BgsSensorSharedState

/**
 * Settings screen body. The interval and power rows appear only when the sensor supports settings
 * V2. The coordinate fields and the save button are enabled only when isPasswordConfirmed is
 * exactly true, so a null result counts as not confirmed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BgsSensorSettingsContent(
    focusManager: FocusManager,
    scroll: ScrollState,
    viewModel: BgsSharedViewModel,
    sharedUiState: State<BgsSensorSharedState>,
    settingsUiState: State<BgsSensorSettingsViewState>,
    keyboardController: SoftwareKeyboardController?,
    focusRequester: FocusRequester,
    isShowSaveSettingsDialog: MutableState<Boolean>,
    isNeedAuthShow: MutableState<Boolean>,
    isShowAuthDialog: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // The interaction source is remembered so the same instance survives recomposition. It is
    // paired with indication = null, so a tap on the background shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Only the top and bottom insets come from innerPadding. The column adds its own 15dp
    // horizontal padding, and the auth prompt declared after it is drawn on top of it inside this
    // Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary))
            .padding(
                top = innerPadding.calculateTopPadding(),
                bottom = innerPadding.calculateBottomPadding()
            )
            // Tapping outside the fields clears the focus
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = remember(focusManager) { { focusManager.clearFocus() } }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The column is capped at 500dp and centered, so on wide screens the form stays a centered
        // strip. It scrolls with the caller's ScrollState, so the caller keeps the scroll
        // position.
        Column(
            modifier = Modifier
                .verticalScroll(scroll)
                .align(Alignment.TopCenter)
                .widthIn(max = 500.dp)
                .padding(horizontal = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ){
            Spacer(modifier = Modifier.height(25.dp))
            // When V2 is not supported, the interval row, the power row, the counter dialog and
            // the divider are all skipped, and the screen starts with the latitude row.
            if(sharedUiState.value.isSettingsV2Supported) {
                // This flag is remembered inside the if branch. If the branch leaves composition
                // and later returns, the flag is created again as false, so the dialog starts
                // closed.
                val advIntervalPopupState = remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text("Интервал, секунд", modifier = Modifier.padding(end = 10.dp), color = colorResource(R.color.text1), fontSize = 15.sp)
                    Spacer(
                        modifier = Modifier.weight(1f)
                    )
                    // The field is always disabled and its onValueChange does nothing, so it only
                    // displays advIntervalValue. A confirmed password gives full text color on the
                    // secondary container; otherwise the text is at 38% alpha on the text2
                    // container. Taps are caught by the clickable modifier rather than by text
                    // input.
                    TextField(
                        value = settingsUiState.value.advIntervalValue.toString(),
                        colors = TextFieldDefaults.colors(
                            disabledTextColor = if (sharedUiState.value.isPasswordConfirmed == true) colorResource(R.color.text1)
                            else colorResource(R.color.text1).copy(alpha = 0.38f),
                            disabledContainerColor = if (sharedUiState.value.isPasswordConfirmed == true) colorResource(R.color.secondary)
                            else colorResource(R.color.text2)
                        ),
                        modifier = Modifier
                            .widthIn(max = 180.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                onClick = remember(sharedUiState){ {
                                    // The remember is keyed on the State object, not on its value.
                                    // The lambda is therefore kept across recompositions and still
                                    // reads the latest shared state through .value at click time.
                                    onAdvIntervalFieldClick(advIntervalPopupState, sharedUiState.value)
                                } },
                                indication = null),
                        onValueChange = { },
                        singleLine = true,
                        enabled = false,
                        textStyle = TextStyle(fontSize = 15.sp)
                    )
                }
                Spacer(
                    modifier = Modifier.height(20.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text("Мощность сигнала", modifier = Modifier.padding(end = 10.dp), color = colorResource(R.color.text1), fontSize = 15.sp)
                    Spacer(
                        modifier = Modifier.weight(1f)
                    )
                    // The expanded flag comes from settingsUiState.advPowerExpanded. The boolean
                    // that onExpandedChange receives is ignored, and the decision is handed to
                    // onAdvPowerExpandedChange with the current shared and settings values.
                    ExposedDropdownMenuBox(
                        expanded = settingsUiState.value.advPowerExpanded,
                        onExpandedChange = remember(viewModel, sharedUiState, settingsUiState) { { _ -> onAdvPowerExpandedChange(viewModel, sharedUiState.value, settingsUiState.value) } },
                        modifier = Modifier.widthIn(max = 180.dp),
                        content = {
                            AdvPowerDropdownContent(viewModel, sharedUiState.value, settingsUiState.value)
                        }
                    )
                }
                // The dialog stays composed while the local flag is true and offers values from 1
                // to 10, starting at the current interval. Confirming passes the chosen value and
                // the flag to onAdvIntervalSelected; closing passes the flag to
                // dismissAdvIntervalDialog.
                if (advIntervalPopupState.value) {
                    CounterDialogView(
                        selectedValue = settingsUiState.value.advIntervalValue, // Initial value
                        min = 1, // Minimum value
                        max = 10, // Maximum value
                        onConfirmEvent = remember(viewModel){ { value -> onAdvIntervalSelected(viewModel, advIntervalPopupState, value) } },
                        onCloseEvent = remember {{ dismissAdvIntervalDialog(advIntervalPopupState) }}
                    )
                }
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                    color = colorResource(R.color.primary_variant)
                )
            }
            // The coordinate rows are shown whatever the V2 support is, but they can be edited
            // only with a confirmed password.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "Широта",
                    modifier = Modifier.padding(end = 10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )
                Spacer(
                    modifier = Modifier.weight(1f)
                )
                // Each keystroke is stored unparsed through setLatRawValue, so partial input such
                // as "-" or "12." stays exactly as typed until focus leaves. The Done action hides
                // the keyboard and clears focus, which ends editing and triggers
                // onLatFocusChanged.
                TextField(
                    value = settingsUiState.value.latRawValue,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colorResource(R.color.secondary),
                        unfocusedContainerColor = colorResource(R.color.secondary),
                        disabledContainerColor = colorResource(R.color.text2)
                    ),
                    modifier = Modifier
                        .widthIn(max = 180.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged(remember(viewModel, settingsUiState){ { focusState -> onLatFocusChanged(viewModel, settingsUiState, focusState) } }),
                    onValueChange = remember(viewModel){ { viewModel.setLatRawValue(it) } },
                    singleLine = true,
                    readOnly = false,
                    enabled = sharedUiState.value.isPasswordConfirmed == true,
                    keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = remember(keyboardController, focusManager){ { keyboardController?.hide(); focusManager.clearFocus() } }),
                    textStyle = TextStyle(fontSize = 15.sp)
                )
            }
            Spacer(
                modifier = Modifier.height(20.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "Долгота",
                    modifier = Modifier.padding(end = 10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 15.sp
                )
                Spacer(
                    modifier = Modifier.weight(1f)
                )
                // Works like the latitude field, but the text goes to setLonRawValue, and losing
                // focus runs onLonFocusChanged with the ±180 bounds.
                TextField(
                    value = settingsUiState.value.lonRawValue,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colorResource(R.color.secondary),
                        unfocusedContainerColor = colorResource(R.color.secondary),
                        disabledContainerColor = colorResource(R.color.text2)
                    ),
                    modifier = Modifier
                        .widthIn(max = 180.dp)
                        .focusRequester(focusRequester)
                        .onFocusChanged(remember(viewModel, settingsUiState) { { focusState -> onLonFocusChanged(viewModel, settingsUiState, focusState) } }),
                    onValueChange = remember(viewModel){ { viewModel.setLonRawValue(it) } },
                    singleLine = true,
                    readOnly = false,
                    enabled = sharedUiState.value.isPasswordConfirmed == true,
                    keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = remember(keyboardController, focusManager){ { keyboardController?.hide(); focusManager.clearFocus() } }),
                    textStyle = TextStyle(fontSize = 15.sp)
                )
            }
            Spacer(
                modifier = Modifier.height(20.dp)
            )
            // The click first calls clearSettingsFocus with the focus manager and only then sets
            // isShowSaveSettingsDialog. The caller reads that flag to show the dialog. Like the
            // coordinate fields, the button is enabled only when isPasswordConfirmed is exactly
            // true.
            Button(
                onClick = remember(focusManager){ { clearSettingsFocus(focusManager); isShowSaveSettingsDialog.value = true } },
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.blue),
                    disabledContainerColor = colorResource(id = R.color.primary_variant)
                ),
                enabled = sharedUiState.value.isPasswordConfirmed == true,
                shape = MaterialTheme.shapes.small,
            ) {
                SaveLabel()
            }
            Spacer(
                modifier = Modifier.height(20.dp)
            )
        }
        // The prompt shows when the password is false or null and the caller's isNeedAuthShow is
        // true. It is pinned to the bottom center of the Box, above the scrolling column.
        if(sharedUiState.value.isPasswordConfirmed != true && isNeedAuthShow.value){
            Row(
                modifier = Modifier.widthIn(max = 500.dp).align(Alignment.BottomCenter).padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The lambda checks the confirmation again through .value when tapped. If the
                // password was confirmed after this composition, a tap does not raise
                // isShowAuthDialog.
                NeedAuthView(remember(sharedUiState){{ if (sharedUiState.value.isPasswordConfirmed != true) isShowAuthDialog.value = true }})
            }
        }
    }
}

// Clamp the latitude to [-90, 90] once the field loses focus
private fun onLatFocusChanged(
    viewModel: BgsSharedViewModel,
    settingsUiState: State<BgsSensorSettingsViewState>,
    focusState: FocusState
) {
    if (!focusState.isFocused) {
        var newValue = 0.0
        // Empty text skips parsing and clamping, so a cleared field becomes 0.0.
        if (settingsUiState.value.latRawValue.isNotEmpty()) {
            settingsUiState.value.latRawValue.toDoubleOrNull()?.let { newValue = it }
            if (newValue > 90.0) {
                newValue = 90.0
            }
            if (newValue < -90.0) {
                newValue = -90.0
            }
        }
        // The text is rewritten from the Double, so "45" shows as "45.0" and "" shows as "0.0".
        // The raw text is set before the numeric value is reported, so both end up matching.
        viewModel.setLatRawValue(newValue.toString())
        viewModel.onLatValueChanged(newValue)
    }
}

// Clamp the longitude to [-180, 180] once the field loses focus
private fun onLonFocusChanged(
    viewModel: BgsSharedViewModel,
    settingsUiState: State<BgsSensorSettingsViewState>,
    focusState: FocusState
) {
    // Same steps as latitude with ±180 bounds: "200" becomes 180.0, "-12" becomes "-12.0", and
    // empty or unparsable text becomes 0.0.
    if (!focusState.isFocused) {
        var newValue = 0.0
        if (settingsUiState.value.lonRawValue.isNotEmpty()) {
            settingsUiState.value.lonRawValue.toDoubleOrNull()?.let { newValue = it }
            if (newValue > 180.0) {
                newValue = 180.0
            }
            if (newValue < -180.0) {
                newValue = -180.0
            }
        }
        // Writing the text back first makes the field show the clamped number, in the same form
        // that onLonValueChanged receives.
        viewModel.setLonRawValue(newValue.toString())
        viewModel.onLonValueChanged(newValue)
    }
}
