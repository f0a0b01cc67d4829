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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel

// The advanced power dropdown can only be opened once the password is confirmed.
private fun toggleAdvPowerExpanded(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>,
) {
    // A null password state counts as unconfirmed, so the toggle then does nothing.
    if (sharedStateOf(sharedUiState).isPasswordConfirmed == true) {
        viewModel.onAdvPowerExpandedChanged(!settingsStateOf(settingsUiState).advPowerExpanded)
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.AdvPowerDropdownContent(
    viewModel: HlsSharedViewModel,
    sharedUiState: State<HlsSensorSharedState>,
    settingsUiState: State<HlsSensorSettingsViewState>,
) {
    val isPasswordConfirmed = sharedStateOf(sharedUiState).isPasswordConfirmed == true
    val dropdownTextFieldColors = TextFieldDefaults.colors(
        focusedContainerColor = colorResource(R.color.secondary),
        unfocusedContainerColor = colorResource(R.color.secondary),
        disabledContainerColor = colorResource(R.color.text2),
    )

    // The field only displays the choice and ignores typing; a selected key with no matching
    // option shows as empty text.
    OutlinedTextField(
        value = settingsStateOf(settingsUiState).advPowerOptions[
            settingsStateOf(settingsUiState).advPowerSelected
        ].orEmpty(),
        onValueChange = {},
        modifier = Modifier.menuAnchor().height(55.dp),
        enabled = isPasswordConfirmed,
        readOnly = true,
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = settingsStateOf(settingsUiState).advPowerExpanded,
            )
        },
        singleLine = true,
        colors = dropdownTextFieldColors,
    )

    ExposedDropdownMenu(
        expanded = settingsStateOf(settingsUiState).advPowerExpanded,
        onDismissRequest = remember(viewModel) {
            { viewModel.onAdvPowerExpandedChanged(false) }
        },
        modifier = Modifier.background(colorResource(R.color.secondary)),
    ) {
        settingsStateOf(settingsUiState).advPowerOptions.forEach { (value, label) ->
            DropdownMenuItem(
                text = { Text(text = label, fontSize = 14.sp) },
                onClick = remember(viewModel, value) {
                    {
                        // The value is stored before the menu closes, so the closed field shows
                        // the new choice.
                        viewModel.onAdvPowerSelectedChanged(value)
                        viewModel.onAdvPowerExpandedChanged(false)
                    }
                },
            )
        }
    }
}

private fun applyAdvIntervalValue(
    viewModel: HlsSharedViewModel,
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    value: Int,
) {
    // The new interval is applied and the dialog closed in one step.
    viewModel.onAdvIntervalValueChanged(value)
    isShowAdvIntervalCounterDialog.value = false
}

/**
 * Closing the dialog this way leaves the stored interval unchanged.
 */
private fun dismissAdvIntervalDialog(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
) {
    isShowAdvIntervalCounterDialog.value = false
}
