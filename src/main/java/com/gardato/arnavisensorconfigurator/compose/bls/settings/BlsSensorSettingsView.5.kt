package com.gardato.arnavisensorconfigurator.compose.bls.settings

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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

// The two exposed dropdown fields (advanced power and protocol), their menus,
// and the small handlers they use.

// ---------------------------------------------------------------------------
// Composable views
// ---------------------------------------------------------------------------

@Composable
private fun ExposedDropdownMenuBoxScope.AdvPowerDropdown(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>
) {

    // A selected code with no entry in advPowerOptions shows an empty field. The field is
    // read-only and ignores typed input, so it changes only through the menu items below. A null
    // isPasswordConfirmed counts as unconfirmed and keeps it disabled.
    OutlinedTextField(
        value = settingsUiStateValue(settingsUiState).advPowerOptions[settingsUiStateValue(settingsUiState).advPowerSelected] ?: "",
        onValueChange = { },
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        enabled = sharedUiStateValue(sharedUiState).isPasswordConfirmed == true,
        readOnly = true,
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = settingsUiStateValue(settingsUiState).advPowerExpanded
            )
        },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colorResource(R.color.secondary),
            unfocusedContainerColor = colorResource(R.color.secondary),
            disabledContainerColor = colorResource(R.color.text2)
        )
    )

    // Dismissing only collapses the menu and keeps the current selection.
    ExposedDropdownMenu(
        expanded = settingsUiStateValue(settingsUiState).advPowerExpanded,
        onDismissRequest = { viewModel.onAdvPowerExpandedChanged(false) },
        modifier = Modifier.background(colorResource(R.color.secondary))
    ) {
        // Each item stores its map key as the selection, then closes the menu, so the field shows
        // that code's name on the next read.
        settingsUiStateValue(settingsUiState).advPowerOptions.forEach { (code, name) ->
            DropdownMenuItem(
                text = { Text(text = name, fontSize = 14.sp) },
                onClick = {
                    viewModel.onAdvPowerSelectedChanged(code)
                    viewModel.onAdvPowerExpandedChanged(false)
                }
            )
        }
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.ProtocolDropdown(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>,
    isShowClosedProtocolWarning: MutableState<Boolean>
) {
    // protocolSelected must be a key of protocolOptions; a missing key makes the !! lookup throw
    // instead of showing an empty field.
    OutlinedTextField(
        value = settingsUiStateValue(settingsUiState).protocolOptions[settingsUiStateValue(settingsUiState).protocolSelected]!!,
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        enabled = sharedUiStateValue(sharedUiState).isPasswordConfirmed == true,
        readOnly = true,
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = {
            ProtocolTrailingIcon(settingsUiState)
        },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colorResource(R.color.secondary),
            unfocusedContainerColor = colorResource(R.color.secondary),
            disabledContainerColor = colorResource(R.color.text2)
        )
    )
    ExposedDropdownMenu(
        expanded = settingsUiStateValue(settingsUiState).protocolExpanded,
        onDismissRequest = {
            dismissProtocolMenu(viewModel)
        },
        modifier = Modifier.background(color = colorResource(R.color.secondary))
    ) {
        // The warning flag is passed so a menu item can raise the closed-protocol warning.
        ProtocolMenuContent(settingsUiState, viewModel, isShowClosedProtocolWarning)
    }
}

// ---------------------------------------------------------------------------
// Event handlers
// ---------------------------------------------------------------------------

private fun onAdvIntervalSelectedChange(viewModel: BlsSharedViewModel,
                                        isShowAdvIntervalCounterDialog: MutableState<Boolean>
) : (Int) -> Unit {
    // The chosen value is stored before the dialog is hidden.
    return { selectedValue ->
        viewModel.onAdvIntervalValueChanged(selectedValue)
        isShowAdvIntervalCounterDialog.value = false
    }
}

/**
 * Dismissing hides the dialog and leaves the interval value unchanged.
 */
private fun onAdvIntervalDismissRequest(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>
): () -> Unit {
    return { isShowAdvIntervalCounterDialog.value = false }
}

// Toggles the protocol menu only once the password has been confirmed.
private fun onProtocolCheckedChange(
    settingsUiState: State<BlsSensorSettingsViewState>,
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>

): (Boolean) -> Unit {
    return {
        // The Boolean passed in is ignored; the menu flips from the current protocolExpanded
        // value, and a null or false password state leaves it untouched.
        if (sharedUiStateValue(sharedUiState).isPasswordConfirmed == true)
            viewModel.onProtocolExpandedChanged(!settingsUiStateValue(settingsUiState).protocolExpanded)
    }
}
