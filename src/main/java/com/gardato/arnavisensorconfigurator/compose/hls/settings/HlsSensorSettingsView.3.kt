package com.gardato.arnavisensorconfigurator.compose.hls.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel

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
    // Comparing with true makes both null and false block the toggle.
    if (currentSharedState(sharedUiState).isPasswordConfirmed == true) {
        // The new value is the negation of the state read at click time.
        viewModel.onProtocolExpandedChanged(!currentSettingsState(settingsUiState).protocolExpanded)
    }
}

// Opens the advertising interval counter dialog; only allowed once the password is confirmed.
private fun onAdvIntervalCounterClick(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    sharedUiState: State<HlsSensorSharedState>
) {
    // Null and false both leave the dialog closed.
    if (currentSharedState(sharedUiState).isPasswordConfirmed == true) {
        isShowAdvIntervalCounterDialog.value = true
    }
}

// Read-only protocol field with its dropdown of protocol options.
// Choosing option 0 shows the closed protocol warning instead of selecting it.
@Composable
private fun ExposedDropdownMenuBoxScope.ProtocolDropdown(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>,
    isShowClosedProtocolWarning: MutableState<Boolean>
) {
    // Read once per recomposition; it disables the field and is checked again in the click
    // handlers.
    val isPasswordConfirmed = currentSharedState(sharedUiState).isPasswordConfirmed == true

    // A selected key missing from protocolOptions yields null, which shows as empty text instead
    // of failing.
    OutlinedTextField(
        value = currentSettingsState(settingsUiState).protocolOptions[currentSettingsState(settingsUiState).protocolSelected] ?: "",
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        readOnly = true,
        enabled = isPasswordConfirmed,
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = currentSettingsState(settingsUiState).protocolExpanded
            )
        },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colorResource(R.color.secondary),
            unfocusedContainerColor = colorResource(R.color.secondary),
            disabledContainerColor = colorResource(R.color.text2)
        )
    )

    // Dismissal always sets false rather than toggling, so tapping outside can only close the
    // menu.
    ExposedDropdownMenu(
        expanded = currentSettingsState(settingsUiState).protocolExpanded,
        onDismissRequest = { viewModel.onProtocolExpandedChanged(false) },
        modifier = Modifier
            .background(colorResource(R.color.secondary))
    ) {
        // Items follow the iteration order of protocolOptions.
        currentSettingsState(settingsUiState).protocolOptions.forEach { (key, value) ->
            DropdownMenuItem(
                text = { Text(text = value, fontSize = 14.sp) },
                onClick = {
                    if (key == 0) {
                        // Key 0 is never passed to the view model, so the selected protocol stays
                        // unchanged; only the warning is raised, and the menu still closes below.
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
