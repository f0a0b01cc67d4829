/*
 * Draws the read-only exposed dropdown fields for advanced power, protocol and max level, and
 * builds the small callbacks that the settings screen hands to its dialogs and menu boxes. Each
 * field reads the settings and shared view states and sends every choice and every open or close
 * to BlsSharedViewModel, so the view model owns all of these flags. The fields are usable only
 * when isPasswordConfirmed is exactly true. Picking protocol key 0 does not select it; it raises a
 * warning flag that the caller owns.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel
import com.gardato.arnavisensorconfigurator.state.BlsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.BlsSensorSharedState

// The two exposed dropdown fields (advanced power and protocol), their menus,
// and the small handlers they use.

// ---------------------------------------------------------------------------
// Composable views
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.AdvPowerDropdown(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>
) {

    // The text shows the name stored under advPowerSelected in advPowerOptions, or an empty string
    // if that key is missing. The field is read-only, so only menu clicks change it. A null or
    // false isPasswordConfirmed disables it.
    OutlinedTextField(
        value = settingsUiStateOf(settingsUiState).advPowerOptions[settingsUiStateOf(settingsUiState).advPowerSelected] ?: "",
        onValueChange = { },
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
        readOnly = true,
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(
                expanded = settingsUiStateOf(settingsUiState).advPowerExpanded
            )
        },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colorResource(R.color.secondary),
            unfocusedContainerColor = colorResource(R.color.secondary),
            disabledContainerColor = colorResource(R.color.text2)
        )
    )

    // Expansion comes only from advPowerExpanded, with no password check here. Dismissing just
    // reports false to the view model, which leaves the selection as it was.
    ExposedDropdownMenu(
        expanded = settingsUiStateOf(settingsUiState).advPowerExpanded,
        onDismissRequest = { viewModel.onAdvPowerExpandedChanged(false) },
        modifier = Modifier.background(colorResource(R.color.secondary))
    ) {
        // Each entry is destructured into its code and display name. Clicking it first stores the
        // code and then closes the menu, so the field picks up the new name once the state
        // changes.
        settingsUiStateOf(settingsUiState).advPowerOptions.forEach { (code, name) ->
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

/**
 * Like the power field, but a protocolSelected with no matching key is shown with the fixed
 * fallback label. The trailing icon, the dismiss step and the menu items are delegated to the
 * private helpers below. isShowClosedProtocolWarning is passed through to the items so the closed
 * protocol can raise a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ProtocolDropdown(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>,
    isShowClosedProtocolWarning: MutableState<Boolean>
) {
    // A protocolSelected that is not a key of protocolOptions is shown as "Другой".
    OutlinedTextField(
        value = settingsUiStateOf(settingsUiState).protocolOptions[settingsUiStateOf(settingsUiState).protocolSelected]
            ?: "Другой",
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        enabled = sharedUiStateOf(sharedUiState).isPasswordConfirmed == true,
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
    // Shown only while protocolExpanded is true. Opening is gated on the password by
    // onProtocolExpandedChange, not here.
    ExposedDropdownMenu(
        expanded = settingsUiStateOf(settingsUiState).protocolExpanded,
        onDismissRequest = {
            dismissProtocolMenu(viewModel)
        },
        modifier = Modifier.background(color = colorResource(R.color.secondary))
    ) {
        // The menu content runs in the ColumnScope that ExposedDropdownMenu provides, which is why
        // ProtocolMenuContent is declared as a ColumnScope extension.
        ProtocolMenuContent(settingsUiState, viewModel, isShowClosedProtocolWarning)
    }
}

// With minLevelValue 1 the field shows the chosen range; any other range is shown as "Другой".
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.MaxLevelDropdown(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>
) {
    // A known range is shown only when minLevelValue equals 1. For example, with minLevelValue 2
    // the field shows "Другой" even if maxLevelSelected is a valid key. A missing key also falls
    // back to that label.
    OutlinedTextField(
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        value =
            (if (settingsUiState.value.minLevelValue == 1)
                settingsUiState.value.maxLevelOptions[settingsUiState.value.maxLevelSelected]
            else
                null) ?: "Другой",
        onValueChange = {},
        singleLine = true,
        readOnly = true,
        textStyle = TextStyle(fontSize = 15.sp),
        enabled = sharedUiState.value.isPasswordConfirmed == true,
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = settingsUiState.value.maxLevelExpanded)
        },
        colors = TextFieldDefaults.colors(
            unfocusedContainerColor = colorResource(R.color.secondary),
            focusedContainerColor = colorResource(R.color.secondary),
            disabledContainerColor = colorResource(R.color.text2)
        )
    )
    // Unlike the other two menus, this one stays closed unless the password is confirmed, even
    // when maxLevelExpanded is true.
    ExposedDropdownMenu(
        expanded = settingsUiState.value.maxLevelExpanded && sharedUiState.value.isPasswordConfirmed == true,
        onDismissRequest = {
            viewModel.onMaxLevelExpandedChanged(false)
        },
        modifier = Modifier
            .background(colorResource(R.color.secondary)),
    ) {
        // Each map entry becomes an item. A click stores the entry's key as the new max level and
        // then closes the menu.
        settingsUiState.value.maxLevelOptions.forEach { selectionOption ->
            DropdownMenuItem(
                text = { Text(selectionOption.value) },
                onClick = {
                    viewModel.onMaxLevelSelectedChanged(selectionOption.key)
                    viewModel.onMaxLevelExpandedChanged(false)
                })
        }
    }
}

/**
 * Lists every protocol option. Every click closes the menu, whatever option was picked.
 */
@Composable
private fun ColumnScope.ProtocolMenuContent(
    settingsUiState: State<BlsSensorSettingsViewState>,
    viewModel: BlsSharedViewModel,
    isShowClosedProtocolWarning: MutableState<Boolean>
) {
    // Items follow the iteration order of the protocolOptions map.
    settingsUiState.value.protocolOptions.forEach { selectionOption ->
        DropdownMenuItem(
            text = { Text(text = selectionOption.value, fontSize = 14.sp) },
            onClick = {
                // Option 0 is the closed protocol: ask for confirmation instead of selecting it
                if (selectionOption.key == 0) {
                    // The view model is not told about key 0 here. The caller watches this flag to
                    // show the warning and decides later whether to apply the choice.
                    isShowClosedProtocolWarning.value = true
                } else {
                    // Any key other than 0 is stored straight away.
                    viewModel.onProtocolSelectedChanged(selectionOption.key)
                }
                viewModel.onProtocolExpandedChanged(false)
            }
        )
    }
}

/**
 * Keeps the arrow in step with protocolExpanded, so it flips when the view model changes that
 * flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProtocolTrailingIcon(settingsUiState: State<BlsSensorSettingsViewState>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = settingsUiState.value.protocolExpanded)
}

/**
 * Only collapses the menu and leaves protocolSelected as it was.
 */
private fun dismissProtocolMenu(viewModel: BlsSharedViewModel) {
    viewModel.onProtocolExpandedChanged(false)
}

// ---------------------------------------------------------------------------
// Event handlers
// ---------------------------------------------------------------------------

internal fun onAdvIntervalSelectedChange(viewModel: BlsSharedViewModel,
                                        isShowAdvIntervalCounterDialog: MutableState<Boolean>
) : (Int) -> Unit {
    // The returned callback applies the picked interval and then hides the counter dialog, so a
    // choice both saves and closes.
    return { selectedValue ->
        viewModel.onAdvIntervalValueChanged(selectedValue)
        // Closing the dialog is the caller's job, since it owns this MutableState.
        isShowAdvIntervalCounterDialog.value = false
    }
}

/**
 * Returns a callback that only hides the dialog, so cancelling leaves the interval value
 * unchanged.
 */
internal fun onAdvIntervalDismissRequest(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>
): () -> Unit {
    return { isShowAdvIntervalCounterDialog.value = false }
}

// Toggles the protocol menu only once the password has been confirmed.
internal fun onProtocolExpandedChange(
    settingsUiState: State<BlsSensorSettingsViewState>,
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>

): (Boolean) -> Unit {
    // The callback ignores its Boolean argument and flips the current protocolExpanded instead, so
    // each call toggles the menu open or closed.
    return {
        // If isPasswordConfirmed is null or false, the call does nothing and the menu stays shut.
        if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true)
            viewModel.onProtocolExpandedChanged(!settingsUiStateOf(settingsUiState).protocolExpanded)
    }
}
