/*
 * Shows the settings screen for an HLS sensor and turns taps into calls on the shared view model.
 * The composable collects two state flows from that view model. It shows content only after
 * password confirmation and a live connection, and picks each tab body from the stored tab index.
 * Buttons and pickers only raise local remember flags. The matching dialogs are composed after the
 * main template, and their confirm helpers below lower the flag and then call the view model.
 * Counter fields keep raw text while the user types and are clamped and committed only when they
 * lose focus.
 */
package com.gardato.arnavisensorconfigurator.compose.hls.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.enums.SensorCommands
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Entry composable for the screen. Every value shown comes from viewModel, and every edit,
 * selection and command goes back to it. The back button picks between onBackClick and onMainClick
 * from the current connection state.
 */
@Composable
fun HlsSensorSettingsView(
    viewModel: HlsSharedViewModel,
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    onExtraClick: () -> Unit = {},
    onOtherClick: () -> Unit = {},
) {

    // The settings view model comes from Hilt for this destination. The counter text is read from
    // the shared view model, which the edits are written through.
    val settingsViewModel: HlsSensorSettingsViewModel = hiltViewModel()

    // collectAsState subscribes while this composable is in composition. Reads of .value below,
    // even inside plain helpers, happen during composition and are tracked, so each new emission
    // recomposes whatever read it.
    val sharedUiState = viewModel.hlsSensorDeviceViewState.collectAsState()
    val settingsUiState = viewModel.settingsUiState.collectAsState()

    // Called on every recomposition rather than collected, so the list is whatever getTanks
    // returns at that moment.
    val tanks = viewModel.getTanks()

    // CompositionLocals can only be read in composable scope, so both are taken here and passed to
    // child inputs and to the focus-clearing helpers.
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Each dialog has its own flag. remember keeps the flags across recompositions but not across
    // activity recreation, because rememberSaveable is not used.
    val isShowLevelFilterCounterDialog = remember { mutableStateOf(false) }

    val isShowAuthDialog = remember { mutableStateOf(false) }

    val isShowClosedProtocolWarning = remember { mutableStateOf(false) }
    val isShowSaveSettingsDialog = remember { mutableStateOf(false) }
    val isShowSetEmptyDialog = remember { mutableStateOf(false) }
    val isShowSetFullDialog = remember { mutableStateOf(false) }
    val isShowAutoCalibrateDialog = remember { mutableStateOf(false) }

    // The back button lambda reads shared state at click time, so the connection check uses the
    // current value, not the one from the last recomposition.
    ArnaviStandardTemplate(
        contentPadding = WindowInsets(0, 0, 0, 0),
        appBar = {
            DeviceBar(
                title = stringResource(R.string.app_name),
                leftContent = {
                    DefaultBackButton(
                        backgroundColor = Color.Transparent,
                        contentColor = Color.White,
                        onClick = {
                            onBackOrMainClick(onBackClick, onMainClick, sharedUiState)
                        }
                    )
                },
                rightContent = {
                    BatteryBadgeView(
                        batteryLevel = viewModel.getBatteryLevel(),
                        batteryStatusCategory = viewModel.getBatteryStatusCategory()
                    )
                }
            )
        }
    ) {

        // set back password auth when need
        if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {

            // The selected tab lives in shared state. This bar only reflects the index the view
            // model stores, and a selection changes it through onTabSelected.
            LovendaTopTab(
                selectedTabIndex = sharedUiStateOf(sharedUiState).selectedTabIndex,
                onTabSelected = {
                    viewModel.onTabSelected(it)
                }
            )

            // Each tab body has its own AnimatedVisibility tied to one index, so switching tabs
            // animates the old body out and the new one in rather than swapping instantly.
            AnimatedVisibility(
                visible = sharedUiStateOf(sharedUiState).selectedTabIndex == 0
            ) {
                // The save, set-empty, set-full and auto-calibrate buttons here only raise dialog
                // flags, and nothing is sent to the sensor until the dialog is confirmed. Tank,
                // protocol, unit and sampling-rate selections go straight to the view model.
                SettingsView(
                    tanks = tanks,
                    selectedTankIndex = sharedUiStateOf(sharedUiState).selectedTankIndex,
                    isEnabledSelectedTankIndex = sharedUiStateOf(sharedUiState).isEnabledSelectedTankIndex,
                    protocolSettingData = sharedUiStateOf(sharedUiState).protocolSettingData,
                    tankUnitSettingData = sharedUiStateOf(sharedUiState).tankUnitSettingData,
                    protocolSelectedOptions = sharedUiStateOf(sharedUiState).protocolSelectedOptions,
                    protocolSelectedIndex = sharedUiStateOf(sharedUiState).protocolSelectedIndex,
                    tankUnitSelectedOptions = sharedUiStateOf(sharedUiState).tankUnitSelectedOptions,
                    tankUnitSelectedIndex = sharedUiStateOf(sharedUiState).tankUnitSelectedIndex,
                    connectionState = sharedUiStateOf(sharedUiState).connectionState,
                    samplingRateSelectedIndex = sharedUiStateOf(sharedUiState).samplingRateSelectedIndex,
                    samplingRateSelectedOptions = sharedUiStateOf(sharedUiState).samplingRateSelectedOptions,
                    firmwareVersion = sharedUiStateOf(sharedUiState).firmwareVersion,
                    hardwareVersion = sharedUiStateOf(sharedUiState).hardwareVersion,
                    onSaveSettingsClicked = {
                        isShowSaveSettingsDialog.value = true
                    },
                    onSetEmptyClicked = {
                        isShowSetEmptyDialog.value = true
                    },
                    onSetFullClicked = {
                        isShowSetFullDialog.value = true
                    },
                    onAutoCalibrateClicked = {
                        isShowAutoCalibrateDialog.value = true
                    },
                    onTankSelectedChanged = {
                        viewModel.onTankSelectedChanged(it)
                    },
                    onEnabledSelectedTankIndexChanged = {
                        viewModel.onEnabledSelectedTankIndexChanged(it)
                    },
                    onProtocolSelectedChanged = {
                        viewModel.onProtocolSelectedChanged(it)
                    },
                    onTankUnitSelectedChanged = {
                        viewModel.onTankUnitSelectedChanged(it)
                    },
                    onSamplingRateSelectedChanged = {
                        viewModel.onSamplingRateSelectedChanged(it)
                    },
                )
            }

            // The level filter tab exists only when showIncludePlusTabLevelFilter returns true for
            // the sensor's support flag. When it is absent this block is not composed at all, and
            // the expert tab takes index 1.
            if (showIncludePlusTabLevelFilter(sharedUiStateOf(sharedUiState).isSensorSupportAlphao1)) {
                AnimatedVisibility(
                    visible = sharedUiStateOf(sharedUiState).selectedTabIndex == 1
                ) {
                    // Typed values are converted with toInt and sent at once. Tapping the filter
                    // field instead opens the 1..5 picker composed after the template.
                    LevelFilterView(
                        keyboardController = keyboardController,
                        focusManager = focusManager,
                        levelFilterSettingData = sharedUiStateOf(sharedUiState).levelFilterSettingData,
                        onValueChange = { newValue ->
                            viewModel.onLevelFilterValueChanged(newValue.toInt())
                        },
                        onLevelFilterClick = { isShowLevelFilterCounterDialog.value = true }
                    )
                }
            }

            // Expert settings are always the last tab: index 2 when the level filter tab is
            // present, index 1 when it is not. For example, if the helper returns false and
            // selectedTabIndex is 1, this body shows and no level filter body exists.
            AnimatedVisibility(
                visible = (showIncludePlusTabLevelFilter(sharedUiStateOf(sharedUiState).isSensorSupportAlphao1) && sharedUiStateOf(
                    sharedUiState
                ).selectedTabIndex == 2) || (!showIncludePlusTabLevelFilter(
                    sharedUiStateOf(
                        sharedUiState
                    ).isSensorSupportAlphao1
                ) && sharedUiStateOf(
                    sharedUiState
                ).selectedTabIndex == 1)
            ) {
                // The min and max counters are shown from settingsUiState. Their raw strings
                // change on every keystroke, but numbers reach the view model only through the
                // focus-loss helpers. Transparent opens auto-calibrate, red set-full, yellow
                // set-empty and green save, each after clearing focus.
                ExpertSettingsView(
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    maxCounterRawValue = settingsUiStateOf(settingsUiState).maxCounterRawValue,
                    minCounterRawValue = settingsUiStateOf(settingsUiState).minCounterRawValue,
                    onConfirmAction = { action ->
                        when (action) {
                            KeyboardAction.MIN -> {
                            }

                            KeyboardAction.MAX -> {
                            }
                        }
                    },
                    onMaxCounterTextChanged = { newValue ->
                        viewModel.setMaxCounterRawValue(newValue)
                    },
                    onMinCounterTextChanged = { newValue ->
                        onMinCounterTextChanged(viewModel, newValue)
                    },
                    onSaturationPointFocusChanged = { focusState ->
                        if (!focusState.isFocused) {
                        }
                    },
                    onMinCounterFocusChanged = { focusState ->
                        onMinCounterFocusChanged(viewModel, settingsUiState, focusState)
                    },
                    onMaxCounterFocusChanged = { focusState ->
                        onMaxCounterFocusChanged(viewModel, settingsUiState, focusState)
                    },
                    onTransparentButtonClick = {
                        clearFocusAndShowAutoCalibrate(focusManager, isShowAutoCalibrateDialog)
                    },
                    onRedButtonClick = {
                        clearFocusAndShowSetFull(focusManager, isShowSetFullDialog)
                    },
                    onYellowButtonClick = {
                        clearFocusAndShowSetEmpty(focusManager, isShowSetEmptyDialog)
                    },
                    onGreenButtonClick = {
                        clearFocusAndShowSaveSettings(focusManager, isShowSaveSettingsDialog)
                    }
                )
            }

            // check auth
            showAuthDialogIfNotConfirmed(isShowAuthDialog, sharedUiState)


        } else {
            // Shown while the password is not confirmed, which includes a null flag.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Any connection state other than CONNECTED shows only a spinner. The password
                // form appears once the link is up.
                if (sharedUiStateOf(sharedUiState).connectionState != BleDeviceConnectionState.CONNECTED) {
                    CircularProgressIndicator()
                } else {
                    // auth receives the raw password text read from state at click time. That is
                    // the same text each keystroke stored through onPasswordRawValueChanged.
                    PasswordAuthView(
                        keyboardController = keyboardController,
                        focusManager = focusManager,
                        password = sharedUiStateOf(sharedUiState).passwordRawValue,
                        onPasswordTextChanged = {
                            viewModel.onPasswordRawValueChanged(it)
                        },
                        onAuthClick = {
                            viewModel.auth(sharedUiStateOf(sharedUiState).passwordRawValue)
                        })
                }
            }
        }


    }

    // The dialogs sit after the template and outside the auth branch, so a flag raised from any
    // tab opens its dialog. Each dialog's helpers lower its flag on both confirm and dismiss.
    if (isShowLevelFilterCounterDialog.value) {
        // Array(5) { i -> i + 1 } yields the options 1, 2, 3, 4, 5. The preselected entry comes
        // from the shared levelFilterValue.
        SettingsPicker(
            title = stringResource(R.string.level_filter),
            options = Array(5) { i -> i + 1 },
            currentSelection = sharedUiStateOf(sharedUiState).levelFilterValue,
            onDismiss = { isShowLevelFilterCounterDialog.value = false },
            onConfirm = { selectedValue ->
                onLevelFilterSelected(viewModel, isShowLevelFilterCounterDialog, selectedValue)
            },
            onOptionSelectedLabel = { option -> option.toString() })
    }


    // Entering a password hides the dialog before auth is called, so the dialog does not stay open
    // while authentication runs.
    if (isShowAuthDialog.value) {
        PassWordAuthDialog(
            onDismiss = {
                hideAuthDialog(isShowAuthDialog)
            },
            onPasswordEntered = { password ->
                onAuthPasswordEntered(isShowAuthDialog, viewModel, password)
            })
    }


    // The body text is the view model's protocol warning message, then a line break, then a fixed
    // string resource. Confirming also resets the protocol selection to index 0.
    if (isShowClosedProtocolWarning.value) {
        WarningDialogWithInfo(
            title = stringResource(C.response_code_92),
            infoText = buildString {
                append(viewModel.getProtocolWarningMessage())
                append("\n")
                append(stringResource(CP.W2))
            },
            onDismiss = {
                dismissClosedProtocolWarning(isShowClosedProtocolWarning)
            },
            onConfirm = {
                confirmClosedProtocolWarning(isShowClosedProtocolWarning, viewModel)
            },
        )
    }


    // Confirming hides the dialog and then calls saveSettings. Dismissing only hides it.
    if (isShowSaveSettingsDialog.value) {
        ConfirmDialog(
            title = stringResource(CP.W5),
            positiveButtonText = stringResource(CP.YES),
            negativeButtonText = stringResource(CP.NO),
            onDismiss = {
                dismissSaveSettings(isShowSaveSettingsDialog)
            },
            onConfirm = {
                confirmSaveSettings(isShowSaveSettingsDialog, viewModel)
            },
        )
    }


    // The set-empty, set-full and auto-calibrate confirm helpers share one order: record the
    // command, checkpoint the settings data, then send.
    if (isShowSetEmptyDialog.value) {
        ConfirmDialog(
            title = stringResource(CP.W4),
            positiveButtonText = stringResource(CP.YES),
            negativeButtonText = stringResource(CP.NO),
            onDismiss = {
                dismissSetEmptyStatus(isShowSetEmptyDialog)
            },
            onConfirm = {
                confirmSetEmptyStatus(isShowSetEmptyDialog, viewModel)
            },
        )
    }

    if (isShowSetFullDialog.value) {
        ConfirmDialog(
            title = stringResource(CP.W3),
            positiveButtonText = stringResource(CP.YES),
            negativeButtonText = stringResource(CP.NO),
            onDismiss = {
                dismissSetFullStatus(isShowSetFullDialog)
            },
            onConfirm = {
                confirmSetFullStatus(isShowSetFullDialog, viewModel)
            },
        )
    }

    // Among the shown dialogs, only this confirmation passes isWarningDialog = true.
    if (isShowAutoCalibrateDialog.value) {
        ConfirmDialog(
            title = stringResource(CP.W1),
            isWarningDialog = true,
            positiveButtonText = stringResource(CP.YES),
            negativeButtonText = stringResource(CP.NO),
            onDismiss = {
                dismissAutoCalibrate(isShowAutoCalibrateDialog)
            },
            onConfirm = {
                confirmAutoCalibrate(isShowAutoCalibrateDialog, viewModel)
            },
        )
    }

}

/**
 * Because .value is read during composition, the snapshot read is still tracked for recomposition
 * even though it happens in a plain function. Inside click lambdas it returns the value current at
 * click time.
 */
private fun sharedUiStateOf(sharedUiState: State<HlsSensorSharedState>): HlsSensorSharedState =
    sharedUiState.value

/**
 * Same as sharedUiStateOf, for the settings view state.
 */
private fun settingsUiStateOf(settingsUiState: State<HlsSensorSettingsViewState>): HlsSensorSettingsViewState =
    settingsUiState.value

/**
 * Back goes to onBackClick only while the state is CONNECTING. Every other state, connected or
 * disconnected, goes to onMainClick.
 */
private fun onBackOrMainClick(
    onBackClick: () -> Unit,
    onMainClick: () -> Unit,
    sharedUiState: androidx.compose.runtime.State<HlsSensorSharedState>
) {
    if (sharedUiStateOf(sharedUiState).connectionState == BleDeviceConnectionState.CONNECTING) onBackClick.invoke() else onMainClick.invoke()
}

// Min counter is kept within 100..999999
private fun onMinCounterFocusChanged(
    sharedViewModel: HlsSharedViewModel,
    settingsUiState: androidx.compose.runtime.State<HlsSensorSettingsViewState>,
    focusState: androidx.compose.ui.focus.FocusState
) {
    // Acts only on focus loss, so partial input is not clamped mid-edit. For example, "1" typed on
    // the way to "150" is not raised to 100.
    if (!focusState.isFocused) {
        // Empty text and text that toIntOrNull rejects both fall back to 100. This includes digits
        // beyond Int range: "9999999999" becomes 100, not 999999.
        val inputValue = if (settingsUiState.value.minCounterRawValue.isNotEmpty()) {
            settingsUiState.value.minCounterRawValue.toIntOrNull()
                ?: 100
        } else {
            100
        }
        // Example: "50" parses to 50, stays 50 under the cap, then is raised to 100. "2000000" is
        // capped to 999999. "500" passes unchanged.
        val capped = inputValue.coerceAtMost(999999)
        val validMinCounter = maxOf(capped, 100)
        // The normalized text is written back first so the field shows the value actually applied.
        // The number is then passed on.
        sharedViewModel.setMinCounterRawValue(validMinCounter.toString())
        sharedViewModel.onMinCounterValueChanged(validMinCounter)
    }
}

private fun onMinCounterTextChanged(
    sharedViewModel: HlsSharedViewModel,
    newValue: String
) {
    // Stores the text only, with no parsing. A value like "abc" stays in state until focus loss
    // replaces it with 100.
    sharedViewModel.setMinCounterRawValue(newValue)
}

// Max counter is kept within 101..1000000
private fun onMaxCounterFocusChanged(
    sharedViewModel: HlsSharedViewModel,
    settingsUiState: androidx.compose.runtime.State<HlsSensorSettingsViewState>,
    focusState: androidx.compose.ui.focus.FocusState
) {
    if (!focusState.isFocused) {
        // This mirrors the min handler with the bounds 101..1000000. Empty or unparsable text
        // gives 101, and values outside Int range also fall to 101.
        val inputValue = if (settingsUiState.value.maxCounterRawValue.isNotEmpty()) {
            settingsUiState.value.maxCounterRawValue.toIntOrNull()
                ?: 101
        } else {
            101
        }
        // Example: "1500000" is capped to 1000000, "7" is raised to 101 and "5000" passes
        // unchanged. Each counter is clamped on its own here, without reference to the other.
        val capped = inputValue.coerceAtMost(1000000)
        val validMaxCounter = maxOf(capped, 101)
        sharedViewModel.setMaxCounterRawValue(validMaxCounter.toString())
        sharedViewModel.onMaxCounterValueChanged(validMaxCounter)
    }
}

private fun clearFocusAndShowAutoCalibrate(
    focusManager: FocusManager,
    isShowAutoCalibrateDialog: MutableState<Boolean>
) {
    // Clearing focus first makes a focused counter field lose focus. That lets the counter focus
    // handlers above commit their clamped values before the dialog opens, and so before any
    // command can be confirmed.
    focusManager.clearFocus()
    isShowAutoCalibrateDialog.value = true
}

/**
 * Same order as clearFocusAndShowAutoCalibrate: clear focus, then raise the flag.
 */
private fun clearFocusAndShowSetFull(
    focusManager: FocusManager,
    isShowSetFullDialog: MutableState<Boolean>
) {
    focusManager.clearFocus()
    isShowSetFullDialog.value = true
}

private fun clearFocusAndShowSetEmpty(
    focusManager: FocusManager,
    isShowSetEmptyDialog: MutableState<Boolean>
) {
    focusManager.clearFocus()
    isShowSetEmptyDialog.value = true
}

private fun clearFocusAndShowSaveSettings(
    focusManager: FocusManager,
    isShowSaveSettingsDialog: MutableState<Boolean>
) {
    focusManager.clearFocus()
    isShowSaveSettingsDialog.value = true
}

private fun onLevelFilterSelected(
    sharedViewModel: HlsSharedViewModel,
    isShowLevelFilterCounterDialog: MutableState<Boolean>,
    selectedValue: Int
) {
    // The chosen value is sent before the picker closes. Dismissing instead only closes it and
    // keeps the previous value.
    sharedViewModel.onLevelFilterValueChanged(selectedValue)
    isShowLevelFilterCounterDialog.value = false
}

private fun hideAuthDialog(isShowAuthDialog: MutableState<Boolean>) {
    isShowAuthDialog.value = false
}

private fun onAuthPasswordEntered(
    isShowAuthDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel,
    password: String
) {
    // The dialog is hidden before auth is called. The result shows up through shared state, in
    // isPasswordConfirmed.
    isShowAuthDialog.value = false
    sharedViewModel.auth(password)
}

private fun confirmClosedProtocolWarning(
    isShowClosedProtocolWarning: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    isShowClosedProtocolWarning.value = false
    // After the warning is confirmed, protocol index 0 is selected through the same path a manual
    // selection uses.
    sharedViewModel.onProtocolSelectedChanged(0)
}

private fun dismissClosedProtocolWarning(isShowClosedProtocolWarning: MutableState<Boolean>) {
    isShowClosedProtocolWarning.value = false
}

private fun confirmSaveSettings(
    isShowSaveSettingsDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    // The dialog is hidden before the save starts.
    isShowSaveSettingsDialog.value = false
    sharedViewModel.saveSettings()
}

private fun dismissSaveSettings(isShowSaveSettingsDialog: MutableState<Boolean>) {
    isShowSaveSettingsDialog.value = false
}

private fun confirmSetEmptyStatus(
    isShowSetEmptyDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    isShowSetEmptyDialog.value = false
    // The command is recorded and the settings data checkpointed before sendEmptyStatusCommand
    // runs, so both are in place by the time the send starts.
    sharedViewModel.setLastUsedCommand(SensorCommands.SET_EMPTY_STATUS)
    sharedViewModel.checkpointSettingsData()
    sharedViewModel.sendEmptyStatusCommand()
}

private fun dismissSetEmptyStatus(isShowSetEmptyDialog: MutableState<Boolean>) {
    isShowSetEmptyDialog.value = false
}

private fun confirmSetFullStatus(
    isShowSetFullDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    isShowSetFullDialog.value = false
    // Same order as the set-empty helper, using SET_FULL_STATUS and sendFullStatusCommand.
    sharedViewModel.setLastUsedCommand(SensorCommands.SET_FULL_STATUS)
    sharedViewModel.checkpointSettingsData()
    sharedViewModel.sendFullStatusCommand()
}

private fun dismissSetFullStatus(isShowSetFullDialog: MutableState<Boolean>) {
    isShowSetFullDialog.value = false
}

private fun confirmAutoCalibrate(
    isShowAutoCalibrateDialog: MutableState<Boolean>,
    sharedViewModel: HlsSharedViewModel
) {
    isShowAutoCalibrateDialog.value = false
    // Same order again, using CALIBRATE_WITHOUT_FUEL and sendCalibrateWithoutFuelCommand.
    sharedViewModel.setLastUsedCommand(SensorCommands.CALIBRATE_WITHOUT_FUEL)
    sharedViewModel.checkpointSettingsData()
    sharedViewModel.sendCalibrateWithoutFuelCommand()
}

private fun dismissAutoCalibrate(isShowAutoCalibrateDialog: MutableState<Boolean>) {
    isShowAutoCalibrateDialog.value = false
}

private fun showAuthDialogIfNotConfirmed(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiState: androidx.compose.runtime.State<HlsSensorSharedState>
) {
    // A null flag counts as not confirmed, as in the content branch above, which treats anything
    // but true as unconfirmed.
    if (sharedUiState.value.isPasswordConfirmed != true) {
        isShowAuthDialog.value = true
    }
}

/**
 * The previews get the view model from hiltViewModel and pass only the two required callbacks.
 * onExtraClick and onOtherClick keep their no-op defaults.
 */
@Preview(showBackground = true)
@Composable
fun HlsSensorSettingsViewPreview() {
    ArnaviSensorConfiguratorTheme {
        HlsSensorSettingsView(
            viewModel = hiltViewModel(),
            onBackClick = {},
            onMainClick = {}
        )
    }
}

/**
 * The same screen rendered at SMALL_DEVICE_WIDTH_DP width.
 */
@Preview(name = "Small Screen", widthDp = SMALL_DEVICE_WIDTH_DP, showBackground = true)
@Composable
fun HlsSensorSettingsViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        HlsSensorSettingsView(
            viewModel = hiltViewModel(),
            onBackClick = {},
            onMainClick = {}
        )
    }
}

/**
 * The same screen rendered at BIG_DEVICE_WIDTH_DP width.
 */
@Preview(name = "Big Screen", widthDp = BIG_DEVICE_WIDTH_DP, showBackground = true)
@Composable
fun HlsSensorSettingsViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        HlsSensorSettingsView(
            viewModel = hiltViewModel(),
            onBackClick = {},
            onMainClick = {}
        )
    }
}
