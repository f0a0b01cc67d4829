/*
 * Shows the protocol and maximum level pickers for a BLS sensor by reading two state flows from
 * BlsSharedViewModel and sending the user's picks back through its change callbacks. The route
 * composable passes the view model straight to the view. Editing is allowed only while
 * isPasswordConfirmed is exactly true; otherwise the menus stay shut and the fields are disabled.
 * Dialog visibility is held in remembered MutableState flags that are handed to the dialogs. When
 * protocol 0 is selected, the maximum level dropdown is replaced by a clickable field that opens
 * the filter counter dialog.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

/**
 * Adds no state of its own and gives the view model to BlsSensorSettingsView unchanged.
 */
@Composable
fun BlsSensorSettingsRoute(
    viewModel: BlsSharedViewModel,
) {
    BlsSensorSettingsView(
        viewModel = viewModel,
    )
}

/**
 * The opt-in is needed because ExposedDropdownMenuBox and menuAnchor belong to the experimental
 * Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlsSensorSettingsView(
    viewModel: BlsSharedViewModel,
) {
    // Окно для установки пароля
    val isShowSetPasswordDialog = remember { mutableStateOf(false) }
    // The dialog gets the MutableState object rather than its value, so its visibility is shared
    // through that object.
    SetPasswordDialog(
        show = isShowSetPasswordDialog,
        onConfirm = {},
        onClose = {}
    )

    // collectAsState subscribes to each flow, and every emission recomposes this function; all
    // reads below go through .value during composition.
    val settingsUiState = viewModel.settingsUiState.collectAsState()
    val sharedUiState = viewModel.uiState.collectAsState()
    val paddingMax = 2.dp

    // Предупреждение о выборе закрытого протокола
    val isShowClosedProtocolWarning = remember { mutableStateOf(false) }
    ClosedProtocolWarningDialog(
        show = isShowClosedProtocolWarning,
        onConfirm = {},
        onClose = {}
    )

    // Диалоговое окно для установки Counter фильтра Level
    val isShowLevelFilterCounterDialog = remember { mutableStateOf(false) }
    // The counter text starts empty and is kept as a String while being typed; it is passed
    // together with maxValue 500L and a separate processing flag.
    val temporaryLevelFilterCount = remember { mutableStateOf("") }
    val isShowFilterCounterSettingsProcessing = remember { mutableStateOf(false) }
    SetMaxFilterCounterDialog(
        temporaryLevelFilterCount = temporaryLevelFilterCount,
        onCounterTextChanged = {  },
        onConfirm = {  },
        onClose = {  },
        show = isShowLevelFilterCounterDialog,
        lastFilterCount = null,
        showFilterCounterSettingsProcessing = isShowFilterCounterSettingsProcessing,
        maxValue = 500L
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(paddingMax),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(paddingMax)) {
            // The menu is expanded only when protocolExpanded is set and isPasswordConfirmed ==
            // true, so a null or false confirmation both keep it closed. Expand requests are
            // dropped while unconfirmed.
            ExposedDropdownMenuBox(
                expanded = settingsUiState.value.protocolExpanded && sharedUiState.value.isPasswordConfirmed == true,
                modifier = Modifier
                    .weight(1f),
                onExpandedChange = {
                    if (sharedUiState.value.isPasswordConfirmed == true)
                        viewModel.onProtocolExpandedChanged(it)
                }
            ) {
                // The text is looked up by protocolSelected in protocolOptions; a key that is
                // absent yields null and shows "Другой". For example, protocolSelected 7 with no
                // entry 7 displays "Другой".
                OutlinedTextField(
                    modifier = Modifier
                        .menuAnchor()
                        .height(55.dp),
                    value =
                        settingsUiState.value.protocolOptions[settingsUiState.value.protocolSelected]
                            ?: "Другой",
                    onValueChange = {},
                    singleLine = true,
                    readOnly = true,
                    enabled = sharedUiState.value.isPasswordConfirmed == true,
                    textStyle = TextStyle(fontSize = 15.sp),
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = settingsUiState.value.protocolExpanded)
                    },
                    colors = TextFieldDefaults.colors(
                        unfocusedContainerColor = colorResource(R.color.secondary),
                        focusedContainerColor = colorResource(R.color.secondary),
                        disabledContainerColor = colorResource(R.color.text2)
                    )
                )
                // Dismissing always collapses the menu through the view model, whatever the
                // password state.
                ExposedDropdownMenu(
                    expanded = settingsUiState.value.protocolExpanded && sharedUiState.value.isPasswordConfirmed == true,
                    onDismissRequest = { viewModel.onProtocolExpandedChanged(false) },
                    modifier = Modifier
                        .background(colorResource(R.color.secondary)),
                ) {
                    // Each map entry becomes one item. The menu is collapsed after every click,
                    // including a click on key 0, where the protocol stays unchanged.
                    settingsUiState.value.protocolOptions.forEach { selectionOption ->
                        DropdownMenuItem(
                            text = { Text(selectionOption.value) },
                            onClick = {
                                // Протокол 0 закрыт: вместо выбора показываем предупреждение
                                if (selectionOption.key == 0)
                                    isShowClosedProtocolWarning.value = true
                                else
                                    viewModel.onProtocolSelectedChanged(selectionOption.key)
                                viewModel.onProtocolExpandedChanged(false)
                            })
                    }
                }
            }
            // For protocol 0 a static field replaces the dropdown. Clicking it opens the level
            // filter counter dialog only when the password is confirmed.
            if (settingsUiState.value.protocolSelected == 0) {
                // The selected maximum level label is shown only when minLevelValue is 1; any
                // other minLevelValue shows "Другой".
                StaticOutlinedTextField(
                    value =
                        if (settingsUiState.value.minLevelValue == 1)
                            settingsUiState.value.maxLevelOptions[settingsUiState.value.maxLevelSelected]
                        else
                            "Другой",
                    onValueChange = {},
                    onClick = {
                        if (sharedUiState.value.isPasswordConfirmed == true)
                            isShowLevelFilterCounterDialog.value = true
                    },
                    modifier = Modifier.weight(1f),
                    readOnly = true
                )
            } else {
                // This branch handles every protocol except 0. The expand callback ignores its
                // argument and toggles the current maxLevelExpanded instead.
                ExposedDropdownMenuBox(
                    expanded = settingsUiState.value.maxLevelExpanded && sharedUiState.value.isPasswordConfirmed == true,
                    onExpandedChange = {
                        if (sharedUiState.value.isPasswordConfirmed == true)
                            viewModel.onMaxLevelExpandedChanged(!settingsUiState.value.maxLevelExpanded)
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    // The label appears only when minLevelValue is 1 and maxLevelSelected has an
                    // entry in maxLevelOptions. For example, minLevelValue 2 shows "Другой" even
                    // when maxLevelSelected is a valid key.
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
                    // Visibility follows the same rule as the box above it, so the menu and the
                    // trailing icon state stay in step.
                    ExposedDropdownMenu(
                        expanded = settingsUiState.value.maxLevelExpanded && sharedUiState.value.isPasswordConfirmed == true,
                        onDismissRequest = {
                            viewModel.onMaxLevelExpandedChanged(false)
                        },
                        modifier = Modifier
                            .background(colorResource(R.color.secondary)),
                    ) {
                        // A click first stores the chosen key and then collapses the menu. The
                        // field re-reads the label from maxLevelOptions after the next state
                        // emission.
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
            }
        }
    }
}
