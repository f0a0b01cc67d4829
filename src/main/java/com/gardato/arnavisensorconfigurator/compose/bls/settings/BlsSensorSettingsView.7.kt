/*
 * Draws a sensor settings screen driven by a BlsSharedViewModel and commits user edits back to it.
 * The composable collects two state flows: one for the settings form and one for connection-wide
 * status. Local remembered flags decide which confirmation dialog is open. When the menu flag is
 * off, it shows a max-level dropdown, two counter fields that are clamped and committed on focus
 * loss, and action buttons. Each action button only opens a dialog, and confirming that dialog
 * calls the view model. A main button at the bottom routes by connection state, and three previews
 * render the screen at different device sizes.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.enums.SensorCommands
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * The view model defaults to hiltViewModel(), so the previews below pass only the two required
 * callbacks. Every other user action is forwarded to the view model or to onBackClick and
 * onMainClick.
 */
@Composable
fun BlsSensorSettingsView(
    viewModel: BlsSharedViewModel = hiltViewModel(),
    onBackClick: () -> Unit,
    onFirstClick: () -> Unit = {},
    onMainClick: () -> Unit,
    onSecondClick: () -> Unit = {},
) {
    // Both flows are read through .value inside the click and focus lambdas. Each callback
    // therefore sees the state at the moment it runs, not the state from when the lambda was
    // built.
    val settingsUiState = viewModel.sensorSettingsState.collectAsStateWithLifecycle()
    val sharedUiState = viewModel.sensorSharedState.collectAsStateWithLifecycle()

    // Each flag controls exactly one dialog rendered below the scroll area. They live in remember,
    // so they survive recomposition but reset when the screen leaves composition.
    var isShowLevelFilterCounterDialog by remember { mutableStateOf(false) }
    var isShowClosedProtocolWarning by remember { mutableStateOf(false) }
    var isShowSaveSettingsDialog by remember { mutableStateOf(false) }
    var isShowSetEmptyDialog by remember { mutableStateOf(false) }
    var isShowSetFullDialog by remember { mutableStateOf(false) }
    var isShowAutoCalibrateDialog by remember { mutableStateOf(false) }
    var isShowAuthDialog by remember { mutableStateOf(false) }

    // The keyboard controller is nullable, so the Done actions hide the keyboard with a safe call
    // and then clear focus.
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // The outer Box lets the dialogs and the main button sit over the scrolling content instead of
    // inside it.
    Box(Modifier.fillMaxSize()) {

        // System-bar insets and IME padding are applied before verticalScroll, so the scrollable
        // area shrinks above the keyboard instead of being hidden under it.
        ScreenBackground(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(bottom = Dimensions.DoubleDp)
                .paddingFromBaseline(bottom = Dimensions.DoubleDp)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            showSwirl = true,
        ) {
            // The settings header is only drawn when the form is shown, not the menu.
            if (!settingsUiState.value.isShowMenu) {
                Text(
                    text = stringResource(R.string.general_header_settings),
                    style = TextStyle(
                        fontStyle = FontStyle.Normal,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    color = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier
                        .padding(Dimensions.DoubleDp),
                )
            }

            // isShowMenu switches the whole body between SensorSettingsMenu and the editable
            // settings form.
            when (settingsUiState.value.isShowMenu) {
                // Protocol index 0 is applied at once. Any other index is not applied here but
                // opens the closed-protocol warning. Confirming that warning still applies index
                // 0, not the index that was picked.
                true -> SensorSettingsMenu(
                    protocolSelectedChanged = {
                        if (it == 0) {
                            viewModel.onProtocolSelectedChanged(it)
                        } else {
                            isShowClosedProtocolWarning = true
                        }
                    },
                    viewModel = viewModel,
                )

                false -> {
                    Box {
                        // maxLevelOptions is indexed by the selected key. If the key is missing,
                        // the lookup yields null and orEmpty() shows a blank label instead of
                        // throwing.
                        Text(
                            text = settingsUiState.value.maxLevelOptions[settingsUiState.value.maxLevelSelected].orEmpty(),
                            modifier = Modifier.clickable { viewModel.onMaxLevelExpandedChanged(true) },
                        )
                        // Whether the menu is open is kept in view-model state, so tapping the
                        // label opens it by setting that state to true.
                        DropdownMenu(
                            expanded = settingsUiState.value.isMaxLevelExpanded,
                            onDismissRequest = { viewModel.onMaxLevelExpandedChanged(false) },
                        ) {
                            // One item is created per map entry. A click stores the entry's key as
                            // the selection, then closes the menu.
                            settingsUiState.value.maxLevelOptions.forEach { selectionOption ->
                                DropdownMenuItem(
                                    text = { Text(selectionOption.value) },
                                    onClick = {
                                        viewModel.onMaxLevelSelectedChanged(selectionOption.key)
                                        viewModel.onMaxLevelExpandedChanged(false)
                                    },
                                )
                            }
                        }
                    }

                    OutlinedTextField(
                        keyboardActions = KeyboardActions(
                            onDone = {
                                keyboardController?.hide()
                                focusManager.clearFocus()
                            },
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                        // On focus loss the raw text is committed, clamped to 101..1000000
                        modifier = Modifier.onFocusChanged {
                            // The default of 101 is used when the text is empty or not a valid
                            // Int. For example, "" gives 101, "abc" gives 101, "5000000" is cut to
                            // 1000000 and "50" is raised to 101. "99999999999" overflows Int, so
                            // toIntOrNull returns null and the result is 101, not 1000000.
                            if (!it.isFocused) {
                                var newValue = 101
                                if (settingsUiState.value.maxCounterRawValue.isNotEmpty()) {
                                    newValue = settingsUiState.value.maxCounterRawValue.toIntOrNull() ?: newValue
                                    if (newValue > 1000000) {
                                        newValue = 1000000
                                    }
                                    if (newValue < 101) {
                                        newValue = 101
                                    }
                                }
                                // The raw text is overwritten with the normalized number so the
                                // field shows the clamped value. The numeric value is then passed
                                // on as the committed setting.
                                viewModel.setMaxCounterRawValue(newValue.toString())
                                viewModel.onMaxCounterValueChanged(newValue)
                            }
                        },
                        value = settingsUiState.value.maxCounterRawValue,
                        onValueChange = { newValue ->
                            viewModel.setMaxCounterRawValue(newValue)
                        },
                    )

                    // This field uses the same commit-on-blur pattern as the max counter, with its
                    // own bounds.
                    OutlinedTextField(
                        keyboardActions = KeyboardActions(
                            onDone = {
                                keyboardController?.hide()
                                focusManager.clearFocus()
                            },
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                        // On focus loss the raw text is committed, clamped to 100..999999
                        modifier = Modifier.onFocusChanged {
                            if (!it.isFocused) {
                                // For example, "" gives 100, "42" gives 100, "1234567" gives
                                // 999999 and "x1" gives 100 because parsing fails.
                                var newValue = 100
                                if (settingsUiState.value.minCounterRawValue.isNotEmpty()) {
                                    newValue = settingsUiState.value.minCounterRawValue.toIntOrNull() ?: newValue
                                    if (newValue > 999999) {
                                        newValue = 999999
                                    }
                                    if (newValue < 100) {
                                        newValue = 100
                                    }
                                }
                                // As with the max field, the text is rewritten first and then the
                                // parsed value is committed.
                                viewModel.setMinCounterRawValue(newValue.toString())
                                viewModel.onMinCounterValueChanged(newValue)
                            }
                        },
                        value = settingsUiState.value.minCounterRawValue,
                        onValueChange = { newValue ->
                            viewModel.setMinCounterRawValue(newValue)
                        },
                    )

                    // Clearing focus before opening the dialog makes any focused counter field
                    // lose focus. Its onFocusChanged then runs and commits the pending text before
                    // the user can confirm saving.
                    ButtonSection(
                        name = stringResource(R.string.general_button_save),
                        connectionState = sharedUiState.value.connectionState,
                        editMode = sharedUiState.value.editMode,
                        isSettingsMenu = settingsUiState.value.isShowMenu,
                        onClick = {
                            focusManager.clearFocus()
                            isShowSaveSettingsDialog = true
                        },
                    )

                    // The Empty and Full buttons sit side by side. Each one clears focus first for
                    // the same commit reason as Save.
                    Row {
                        ButtonSection(
                            name = stringResource(R.string.general_button_empty),
                            connectionState = sharedUiState.value.connectionState,
                            editMode = sharedUiState.value.editMode,
                            isSettingsMenu = settingsUiState.value.isShowMenu,
                            onClick = {
                                focusManager.clearFocus()
                                isShowSetEmptyDialog = true
                            },
                        )
                        ButtonSection(
                            name = stringResource(R.string.general_button_full),
                            connectionState = sharedUiState.value.connectionState,
                            editMode = sharedUiState.value.editMode,
                            isSettingsMenu = settingsUiState.value.isShowMenu,
                            onClick = {
                                focusManager.clearFocus()
                                isShowSetFullDialog = true
                            },
                        )
                    }

                    // Calibrate follows the same pattern: clear focus, then ask for confirmation.
                    ButtonSection(
                        name = stringResource(R.string.general_button_calibrate),
                        connectionState = sharedUiState.value.connectionState,
                        editMode = sharedUiState.value.editMode,
                        isSettingsMenu = settingsUiState.value.isShowMenu,
                        onClick = {
                            focusManager.clearFocus()
                            isShowAutoCalibrateDialog = true
                        },
                    )
                }
            }

            // Asks for the password while it has not been confirmed yet
            IconButton(
                onClick = {
                    if (sharedUiState.value.isPasswordConfirmed != true) {
                        // The comparison is != true, so a null confirmation state also opens the
                        // dialog, not only false.
                        isShowAuthDialog = true
                    }
                },
            ) {
                Icon(Icons.Filled.Lock, contentDescription = null)
            }
        }

        // The system back gesture is intercepted and sent to onBackClick instead of the default
        // back behaviour.
        BackHandler { onBackClick() }

        if (isShowLevelFilterCounterDialog) {
            LevelFilterCounterDialog(
                onDismissRequest = { isShowLevelFilterCounterDialog = false },
                onLevelFilterSelected = { selectedValue ->
                    viewModel.onLevelFilterValueChanged(selectedValue)
                    isShowLevelFilterCounterDialog = false
                },
            )
        }

        // The dialog is closed before auth is called with the value the dialog returned, so it
        // does not stay on screen while authentication runs.
        if (isShowAuthDialog) {
            AuthDialog(
                onDismissRequest = {
                    isShowAuthDialog = false
                },
                onConfirmation = {
                    isShowAuthDialog = false
                    viewModel.auth(it)
                },
            )
        }

        // Dismissing the warning leaves the protocol unchanged. Confirming it applies index 0.
        if (isShowClosedProtocolWarning) {
            ClosedProtocolWarningDialog(
                onDismissRequest = {
                    isShowClosedProtocolWarning = false
                },
                onConfirmation = {
                    isShowClosedProtocolWarning = false
                    viewModel.onProtocolSelectedChanged(0)
                },
            )
        }

        // Saving only happens after explicit confirmation. By then the counter fields have already
        // been committed by the focus clear in the Save button.
        if (isShowSaveSettingsDialog) {
            SaveSettingsDialog(
                onDismissRequest = {
                    isShowSaveSettingsDialog = false
                },
                onConfirmation = {
                    isShowSaveSettingsDialog = false
                    viewModel.saveSettings()
                },
            )
        }

        // On confirmation, the command is recorded as the last used one and the settings are
        // checkpointed before the send call. Both are therefore in place by the time the command
        // is sent.
        if (isShowSetEmptyDialog) {
            ButtonsActionsDialog(
                onDismissRequest = {
                    isShowSetEmptyDialog = false
                },
                onConfirmation = {
                    isShowSetEmptyDialog = false
                    viewModel.setLastUsedCommand(SensorCommands.SET_EMPTY_STATUS)
                    viewModel.checkpointSettingsData()
                    viewModel.sendEmptyStatusCommand()
                },
                textRes = SensorCommands.SET_EMPTY_STATUS.dialogTextRes(),
            )
        }

        // This follows the same three-step order as the empty command, but with the full-status
        // command.
        if (isShowSetFullDialog) {
            ButtonsActionsDialog(
                onDismissRequest = {
                    isShowSetFullDialog = false
                },
                onConfirmation = {
                    isShowSetFullDialog = false
                    viewModel.setLastUsedCommand(SensorCommands.SET_FULL_STATUS)
                    viewModel.checkpointSettingsData()
                    viewModel.sendFullStatusCommand()
                },
                textRes = SensorCommands.SET_FULL_STATUS.dialogTextRes(),
            )
        }

        // This follows the same three-step order again, for calibration without fuel. The dialog
        // text comes from the command's own dialogTextRes().
        if (isShowAutoCalibrateDialog) {
            ButtonsActionsDialog(
                onDismissRequest = {
                    isShowAutoCalibrateDialog = false
                },
                onConfirmation = {
                    isShowAutoCalibrateDialog = false
                    viewModel.setLastUsedCommand(SensorCommands.CALIBRATE_WITHOUT_FUEL)
                    viewModel.checkpointSettingsData()
                    viewModel.sendCalibrateWithoutFuelCommand()
                },
                textRes = SensorCommands.CALIBRATE_WITHOUT_FUEL.dialogTextRes(),
            )
        }

        // While the state is CONNECTING, the main button acts as back. In any other connection
        // state it triggers onMainClick.
        MainButton(
            modifier = Modifier,
            onClick = {
                when (sharedUiState.value.connectionState) {
                    BleDeviceConnectionState.CONNECTING -> onBackClick()

                    else -> onMainClick()
                }
            },
            connectionState = sharedUiState.value.connectionState,
            editMode = sharedUiState.value.editMode,
            isCanEditSettings = sharedUiState.value.isCanEditSettings,
        )
    }
}

/**
 * This preview shows a 411 by 926 dp device in landscape orientation, wrapped in the app theme
 * with empty callbacks.
 */
@Preview(device = "spec:width=411dp,height=926dp,orientation=landscape")
@Composable
fun BlsSensorSettingsViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BlsSensorSettingsView(
            onBackClick = {},
            onMainClick = {}
        )
    }
}

/**
 * This preview shows a small 320 by 640 dp screen at 160 dpi, to check the layout at a tight size.
 */
@Preview(device = "spec:width=320dp,height=640dp,dpi=160")
@Composable
fun BlsSensorSettingsViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BlsSensorSettingsView(
            onBackClick = {},
            onMainClick = {}
        )
    }
}

/**
 * This preview shows a round 600 dp wide device at 480 dpi, covering a large round screen.
 */
@Preview(device = "spec:width=600dp,height=832.7dp,dpi=480,isRound=true")
@Composable
fun BlsSensorSettingsViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
        BlsSensorSettingsView(
            onBackClick = {},
            onMainClick = {}
        )
    }
}
