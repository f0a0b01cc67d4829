package com.gardato.arnavisensorconfigurator.compose.bgs.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel

internal fun clearSettingsFocus(focusManager: FocusManager) {
    focusManager.clearFocus()
}

// Opens the advertising interval picker only once the password is confirmed
internal fun onAdvIntervalFieldClick(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    sharedUiState: BgsSensorSharedState
) {
    // Anything other than true, including null, leaves the dialog closed.
    if (sharedUiState.isPasswordConfirmed == true) {
        isShowAdvIntervalCounterDialog.value = true
    }
}

// Toggles the advertising power menu only once the password is confirmed
internal fun onAdvPowerExpandedChange(
    viewModel: BgsSharedViewModel,
    sharedUiState: BgsSensorSharedState,
    settingsUiState: BgsSensorSettingsViewState
) {
    if (sharedUiState.isPasswordConfirmed == true) {
        viewModel.onAdvPowerExpandedChanged(!settingsUiState.advPowerExpanded)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.AdvPowerDropdownContent(
    viewModel: BgsSharedViewModel,
    sharedUiState: BgsSensorSharedState,
    settingsUiState: BgsSensorSettingsViewState
) {
    // Anything other than true, including null, keeps the field disabled and greyed.
    val enabled = sharedUiState.isPasswordConfirmed == true
    val colors = TextFieldDefaults.colors(
        focusedContainerColor = colorResource(R.color.secondary),
        unfocusedContainerColor = colorResource(R.color.secondary),
        disabledContainerColor = colorResource(R.color.text2)
    )
    val style = TextStyle(fontSize = 15.sp)
    // A key with no entry in advPowerOptions shows an empty field instead of throwing.
    val selectedText = settingsUiState.advPowerOptions[settingsUiState.advPowerSelected] ?: ""
    // The field only displays the current choice; readOnly and the no-op onValueChange mean a new
    // value can come only from the menu items.
    OutlinedTextField(
        value = selectedText,
        onValueChange = {},
        modifier = Modifier.menuAnchor().height(55.dp),
        enabled = enabled,
        readOnly = true,
        textStyle = style,
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = settingsUiState.advPowerExpanded)
        },
        singleLine = true,
        colors = colors
    )
    // Closing the menu goes through the view model, so advPowerExpanded stays the single source of
    // the open state.
    ExposedDropdownMenu(
        expanded = settingsUiState.advPowerExpanded,
        onDismissRequest = { viewModel.onAdvPowerExpandedChanged(false) },
        modifier = Modifier.background(colorResource(R.color.secondary))
    ) {
        // Items appear in the iteration order of advPowerOptions, and each one stores its map key
        // rather than its label.
        settingsUiState.advPowerOptions.entries.forEach { selectionOption ->
            DropdownMenuItem(
                text = { Text(text = selectionOption.value, fontSize = 14.sp) },
                onClick = {
                    viewModel.onAdvPowerSelectedChanged(selectionOption.key)
                    viewModel.onAdvPowerExpandedChanged(false)
                }
            )
        }
    }
}

internal fun onAdvIntervalSelected(
    viewModel: BgsSharedViewModel,
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    selectedValue: Int
) {
    // The new interval is saved before the dialog is hidden.
    viewModel.onAdvIntervalValueChanged(selectedValue)
    isShowAdvIntervalCounterDialog.value = false
}

internal fun dismissAdvIntervalDialog(isShowAdvIntervalCounterDialog: MutableState<Boolean>) {
    isShowAdvIntervalCounterDialog.value = false
}
