package com.gardato.arnavisensorconfigurator.compose.hls.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel

// Part of the settings screen: the frequency mode dropdown and the
// callbacks for the keyboard and the max counter field.

// onExpandedChange handler of the frequency mode dropdown box; it only toggles once the password is confirmed.
private fun toggleFreqModeExpanded(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>
) {
    // Comparing with true means a null confirmation keeps the menu closed, the same as false.
    if (sharedUiState.value.isPasswordConfirmed == true) {
        viewModel.onFreqModeExpandedChanged(!settingsUiState.value.freqModeExpanded)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.FreqModeDropdown(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>
) {
    // Uses the same password gate as toggleFreqModeExpanded, so the field looks disabled whenever
    // the menu cannot open.
    val isEnabled = sharedUiState.value.isPasswordConfirmed == true

    // Shows the label for the selected key. A key missing from freqModeOptions shows empty text
    // instead of throwing. The field is read-only, so the value changes only through the menu.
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

    ExposedDropdownMenu(
        expanded = settingsUiState.value.freqModeExpanded,
        onDismissRequest = { viewModel.onFreqModeExpandedChanged(false) },
        modifier = Modifier.background(colorResource(R.color.secondary))
    ) {
        // Map keys are the bit values sent to the view model and values are the labels. The menu
        // closes only after the selection is stored.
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
 * Declared on KeyboardActionScope so it can be called from keyboard action lambdas; the receiver
 * itself is unused.
 */
private fun KeyboardActionScope.hideKeyboardAndClearFocus(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager
) {
    // The controller may be null, which skips hiding, but focus is still cleared.
    keyboardController?.hide()
    focusManager.clearFocus()
}

private fun setMaxCounterValue(viewModel: HlsSharedViewModel, newValue: String) {
    // Passes the text exactly as typed; it is not parsed here.
    viewModel.setMaxCounterRawValue(newValue)
}
