/*
 * Builds the parts of the BLS sensor settings screen for the protocol choice, the advertising
 * interval and the advertising power, with a computed power result. Every composable reads two
 * State holders. The shared state supplies the nullable password flag, and the settings view state
 * supplies the options, the selections and the menu-expanded flags. Changes never go into local
 * state: they go back through BlsSharedViewModel callbacks, which then come back as new State
 * values. Dialogs and warnings are raised only by setting MutableState<Boolean> flags that the
 * caller passes in. Every editing path checks isPasswordConfirmed == true, so a null flag counts
 * as not confirmed.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

/**
 * Shows the protocol picker, whose open or closed state is the protocolExpanded flag held in the
 * view model state rather than local Compose state, so the menu stays open or closed only as the
 * view model reports.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProtocolDropdown(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>,
    isShowClosedProtocolWarning: MutableState<Boolean>
) {
    ExposedDropdownMenuBox(
        expanded = settingsUiState.value.protocolExpanded,
        onExpandedChange = {
            // The protocol can only be changed once the password is confirmed
            if (sharedUiState.value.isPasswordConfirmed == true) {
                // Negates the current flag, so a tap on the anchor opens a closed menu and closes
                // an open one.
                viewModel.onProtocolExpandedChanged(!settingsUiState.value.protocolExpanded)
            }
        },
    ) {
        ProtocolDropdownTextField(settingsUiState, sharedUiState)
        // Dismissing the menu, for example by tapping outside it, clears the same view model flag
        // that the anchor toggles, keeping both in step.
        ExposedDropdownMenu(
            expanded = settingsUiState.value.protocolExpanded,
            onDismissRequest = { collapseProtocolMenu(viewModel) },
            modifier = Modifier.background(colorResource(R.color.secondary)),
        ) {
            ProtocolMenuItems(settingsUiState, viewModel, isShowClosedProtocolWarning)
        }
    }
}

/**
 * Shows the label of the selected protocol by looking up protocolSelected as a key in
 * protocolOptionsV2. If the key is missing from the map, the field shows an empty string instead
 * of failing. The field is read-only and is disabled until the password is confirmed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.ProtocolDropdownTextField(
    settingsUiState: State<BlsSensorSettingsViewState>,
    sharedUiState: State<BlsSensorSharedState>
) {
    OutlinedTextField(
        value = settingsUiState.value.protocolOptionsV2[settingsUiState.value.protocolSelected] ?: "",
        onValueChange = { },
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        readOnly = true,
        enabled = sharedUiState.value.isPasswordConfirmed == true,
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = settingsUiState.value.protocolExpanded) },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colorResource(R.color.secondary),
            unfocusedContainerColor = colorResource(R.color.secondary),
            disabledContainerColor = colorResource(R.color.text2)
        )
    )
}

/**
 * Shared by onDismissRequest; it always sets the flag to false rather than toggling it.
 */
private fun collapseProtocolMenu(viewModel: BlsSharedViewModel) {
    viewModel.onProtocolExpandedChanged(false)
}

/**
 * Adds one menu item per map entry, in the map's iteration order, with the entry's key as the
 * protocol id and its value as the label.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun ColumnScope.ProtocolMenuItems(
    settingsUiState: State<BlsSensorSettingsViewState>,
    viewModel: BlsSharedViewModel,
    isShowClosedProtocolWarning: MutableState<Boolean>
) {
    settingsUiState.value.protocolOptionsV2.forEach { selectionOption ->
        DropdownMenuItem(
            text = { Text(text = selectionOption.value, fontSize = 14.sp) },
            onClick = {
                // Option 0 is the closed protocol: ask for confirmation instead of selecting it
                if (selectionOption.key == 0) {
                    isShowClosedProtocolWarning.value = true
                } else {
                    // Any key other than 0 is sent to the view model at once. With key 0 the
                    // selection stays as it was, and only the warning flag changes.
                    viewModel.onProtocolSelectedChanged(selectionOption.key)
                }
                viewModel.onProtocolExpandedChanged(false)
            }
        )
    }
}

/**
 * Places the interval field and the counter button side by side; the field takes the leftover
 * width through weight(1f).
 */
@Composable
private fun AdvIntervalInputRow(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>,
    isShowAdvIntervalCounterDialog: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AdvIntervalTextField(viewModel, sharedUiState, settingsUiState)
        AdvIntervalCounterButton(isShowAdvIntervalCounterDialog, sharedUiState)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RowScope.AdvIntervalTextField(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>
) {
    // Its value comes only from advIntervalText in the view model state, and the empty
    // onValueChange drops typed edits. The value counts as an error outside 1 to 180: for example,
    // "0" and "181" are flagged, and "1" and "180" are not.
    OutlinedTextField(
        value = settingsUiState.value.advIntervalText,
        onValueChange = { },
        modifier = Modifier
            .height(55.dp)
            .weight(1f),
        suffix = { Text("(" + stringResource(R.string.second) + ")") },
        enabled = sharedUiState.value.isPasswordConfirmed == true,
        textStyle = TextStyle(fontSize = 15.sp),
        isError = settingsUiState.value.advIntervalText.toInt() > 180 || settingsUiState.value.advIntervalText.toInt() < 1
    )
}

/**
 * The button itself is always enabled. The password check happens in its click handler, so a tap
 * before confirmation does nothing.
 */
@Composable
private fun AdvIntervalCounterButton(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    sharedUiState: State<BlsSensorSharedState>
) {
    IconButton(onClick = { onAdvIntervalCounterDialog(isShowAdvIntervalCounterDialog, sharedUiState) }) {
        Icon(
            painter = painterResource(R.drawable.ic_counter),
            contentDescription = stringResource(R.string.adv_inter_desc)
        )
    }
}

/**
 * Lays out the power icon, the level dropdown and the result text in one row. isConfigurationError
 * only controls whether the result text can be seen.
 */
@Composable
private fun AdvPowerSettingRow(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>,
    isConfigurationError: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            modifier = Modifier.padding(end = 3.dp),
            painter = painterResource(R.drawable.ic_power),
            contentDescription = null
        )
        Spacer(Modifier.width(2.dp))
        AdvPowerDropdown(viewModel, sharedUiState, settingsUiState)
        AdvPowerResultText(settingsUiState.value,
            isConfigurationError
        )
    }
}

/**
 * Raises the dialog flag only when the password flag is exactly true. It never clears the flag, so
 * closing the dialog is left to whoever owns that state.
 */
private fun onAdvIntervalCounterDialog(
    isShowAdvIntervalCounterDialog: MutableState<Boolean>,
    sharedUiState: State<BlsSensorSharedState>
) {
    if (sharedUiState.value.isPasswordConfirmed == true) isShowAdvIntervalCounterDialog.value =
        true
}

/**
 * Works like the protocol picker but uses the advPowerExpanded flag and the advPowerTxLevel
 * values. It has the same password check, and a tap on the anchor toggles the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AdvPowerDropdown(
    viewModel: BlsSharedViewModel,
    sharedUiState: State<BlsSensorSharedState>,
    settingsUiState: State<BlsSensorSettingsViewState>
) {
    ExposedDropdownMenuBox(
        expanded = settingsUiState.value.advPowerExpanded,
        onExpandedChange = {
            // The advertising power can only be changed once the password is confirmed
            if (sharedUiState.value.isPasswordConfirmed == true) {
                viewModel.onAdvPowerExpandedChanged(!settingsUiState.value.advPowerExpanded)
            }
        },
    ) {
        AdvPowerTextField(settingsUiState, sharedUiState)
        ExposedDropdownMenu(
            expanded = settingsUiState.value.advPowerExpanded,
            onDismissRequest = { collapseAdvPowerMenu(viewModel) },
            modifier = Modifier.background(colorResource(R.color.secondary)),
        ) {
            AdvPowerMenuItems(settingsUiState, viewModel)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.AdvPowerTextField(
    settingsUiState: State<BlsSensorSettingsViewState>,
    sharedUiState: State<BlsSensorSharedState>
) {
    // The text is the level in brackets followed by its label from advPowerTxLevelOptions. For
    // example, level 4 with label L gives "(4dBm) L", which matches the format of the menu items.
    OutlinedTextField(
        modifier = Modifier
            .menuAnchor()
            .height(55.dp),
        readOnly = true,
        enabled = sharedUiState.value.isPasswordConfirmed == true,
        value = "(" + settingsUiState.value.advPowerTxLevelSelected.toString() + "dBm) "
                + settingsUiState.value.advPowerTxLevelOptions[settingsUiState.value.advPowerTxLevelSelected],
        onValueChange = { },
        textStyle = TextStyle(fontSize = 15.sp),
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = settingsUiState.value.advPowerExpanded) },
        colors = TextFieldDefaults.colors()
    )
}

/**
 * Like the protocol helper, it always collapses the menu and never toggles it.
 */
private fun collapseAdvPowerMenu(viewModel: BlsSharedViewModel) {
    viewModel.onAdvPowerExpandedChanged(false)
}

/**
 * Iterates advPowerTxLevelsOrdered as pairs: first is the level that is sent to the view model and
 * shown in dBm, and second is its label. A click saves the level and then closes the menu.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun ColumnScope.AdvPowerMenuItems(
    settingsUiState: State<BlsSensorSettingsViewState>,
    viewModel: BlsSharedViewModel
) {
    settingsUiState.value.advPowerTxLevelsOrdered.forEach { selectionOption ->
        DropdownMenuItem(
            text = { Text(text = "(" + selectionOption.first.toString() + "dBm) " + selectionOption.second, fontSize = 14.sp) },
            onClick = {
                viewModel.onAdvPowerTxLevelSelectedChanged(selectionOption.first)
                viewModel.onAdvPowerExpandedChanged(false)
            }
        )
    }
}

/**
 * Shows the transmit power returned by AppUtils.calculateTxPower with one decimal place, after the
 * "to" string and a plus sign. For example, a result of 3.46 becomes "+3.5dBm". With alpha 0 the
 * text is invisible but still takes up its space in the row, so the layout does not shift when
 * isConfigurationError changes.
 */
@Composable
private fun AdvPowerResultText(
    settingsUiState: BlsSensorSettingsViewState,
    isConfigurationError: Boolean
) {
    Text(
        text = " " + stringResource(R.string.capital_to) + " +" + "%.1f".format(AppUtils.calculateTxPower(
            settingsUiState.advPowerTxLevelSelected,
            settingsUiState.advInterval.toDouble(), settingsUiState.txLevelSelected, settingsUiState.advPowerTxLevelSelected)) + "dBm",
        color = colorResource(R.color.error),
        fontSize = 14.sp,
        modifier = Modifier.alpha(if (isConfigurationError) 1f else 0f)
    )
}
