/*
 * Renders the BTS sensor settings screen from two state flows of BtsSharedViewModel and sends
 * every edit back through that view model's setters. Dialog visibility is held in local remembered
 * flags, and saving, the closed protocol and the advertising interval each go through a dialog
 * before the view model is called. Every editing control is gated on the same password-confirmed
 * check. Several effects watch flags in sharedUiState: one triggers readSettings, and the others
 * show a toast and then clear the flag. A private helper turns the typed iBeacon major and minor
 * text into a 16-bit number.
 */
package com.gardato.arnavisensorconfigurator.compose.bts.settings

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.CounterDialogView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import kotlinx.coroutines.launch

/**
 * Settings tab for the BTS sensor: protocol, and with settings V2 the advertising interval, power,
 * protocol and the iBeacon UUID, major and minor. Editing controls are enabled only after the
 * password is confirmed. Results of auth and save are reported as toasts driven by sharedUiState
 * flags.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BtsSensorSettingsView(
    viewModel: BtsSharedViewModel,
    onMainClick: () -> Unit = {},
    onServicesClick: () -> Unit = {},
    onBackClick: () -> Unit = {}
) {

    // Lifecycle-aware collection stops reading the flow while the screen is below STARTED; each
    // new emission recomposes everything that reads sharedUiState.
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()
    // The by-delegate reads the latest settings snapshot on each recomposition, so lambdas created
    // during composition hold the values from that pass.
    val uiState by viewModel.settingsUiState.collectAsStateWithLifecycle()
    // Used only by the entry effect further down to start the timer that hides the auth prompt.
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Starts true so the auth prompt is visible on entry; the delayed hide is the only code here
    // that sets it false.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    // These flags are plain remember state, not saveable state, so every dialog starts closed
    // again after an activity recreation.
    val isShowAuthDialog = remember { mutableStateOf(false) }
    // Set by the save button and cleared by either answer in the confirmation dialog.
    val isShowSaveSettingsDialog = remember { mutableStateOf(false) }
    // Raised from the protocol menu when key 0 is picked; the protocol change itself happens only
    // in that dialog's confirm branch.
    val isShowClosedProtocolWarning = remember { mutableStateOf(false) }
    // Opened by tapping the interval field and closed by the counter dialog's confirm or close.
    val isShowAdvIntervalDialog = remember { mutableStateOf(false) }

    // Only an exact true enables editing, so a null (not yet known) and a false password state
    // both keep every control locked.
    val isEnabled = sharedUiState.isPasswordConfirmed == true
    // The "Мини" protocol is offered only by sensors with settings V2.
    val protocolOptions =
        if (sharedUiState.isSettingsV2Supported) uiState.protocolOptionsV2 else uiState.protocolOptions
    // Built once per composition and shared by the dropdown anchors and the iBeacon text fields,
    // so a locked control shows the text2 container colour everywhere.
    val fieldColors = TextFieldDefaults.colors(
        focusedContainerColor = colorResource(R.color.secondary),
        unfocusedContainerColor = colorResource(R.color.secondary),
        disabledContainerColor = colorResource(R.color.text2),
    )

    // Captured during composition because the toast effects below run outside a composable
    // context.
    val context = LocalContext.current

    // The outer Box lets the connection overlay and the auth dialog stack above the Scaffold
    // instead of being laid out inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // The top bar holds the lock icon and title; the bottom bar marks this screen as tab index
        // 1.
        Scaffold(
            topBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.secondary))
                        .statusBarsPadding()
                        .padding(top = 10.dp, bottom = 10.dp),
                ) {
                    // The Button's own onClick does nothing. Taps are handled by the clickable
                    // Image inside it.
                    Button(
                        onClick = {

                        },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(50.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // The icon only shows the lock state; its click opens the auth dialog.
                        Image(
                            painterResource(
                                if (isEnabled) {
                                    // Chosen from isEnabled, so the icon switches as soon as
                                    // sharedUiState reports a confirmed password.
                                    R.drawable.settings_unlocked
                                } else R.drawable.settings_locked
                            ),
                            contentDescription = null,
                            modifier = Modifier.clickable {
                                // A tap while already confirmed does nothing; this screen has no
                                // way to drop the confirmation.
                                if (sharedUiState.isPasswordConfirmed != true) {
                                    // Only raises the dialog; the password check starts when the
                                    // dialog confirms.
                                    isShowAuthDialog.value = true
                                }
                            }
                        )
                    }
                    // Centered in the top-bar Box independently of the icon, which is aligned to
                    // the start.
                    Text(
                        "НАСТРОЙКИ",
                        modifier = Modifier
                            .align(alignment = Alignment.Center),
                        fontSize = 18.sp,
                        color = colorResource(R.color.text1)
                    )
                }
            },
            bottomBar = {
                SensorNavigationBarView(
                    selectedIndex = 1,
                    onMainClick = onMainClick,
                    onServiceClick = onServicesClick,
                )
            }
        ) { innerPadding ->

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.primary))
                    .padding(
                        top = innerPadding.calculateTopPadding(),
                        bottom = innerPadding.calculateBottomPadding()
                    )
                    // Tapping outside the fields clears the focus
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { focusManager.clearFocus() }
                    )
            ) {
                // The Column scrolls vertically and is capped at 500dp and centered, so wide
                // screens get a narrow form rather than stretched fields.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .align(alignment = Alignment.TopCenter)
                        .widthIn(max = 500.dp)
                        .padding(
                            horizontal = 15.dp
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Top gap before the first row.
                    Spacer(modifier = Modifier.height(25.dp))

                    // The label, a weighted spacer and the dropdown share a Row, which pushes the
                    // dropdown to the end edge.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Label for the data protocol chosen from protocolOptions.
                        Text(
                            "Протокол",
                            modifier = Modifier.padding(end = 10.dp),
                            fontSize = 15.sp,
                            color = colorResource(R.color.text1)
                        )
                        // Weight 1 absorbs the free width, so the dropdown stays right-aligned
                        // whatever the label length.
                        Spacer(modifier = Modifier.weight(1f))

                        // Opening and closing are driven by uiState.protocolExpanded; the Boolean
                        // from onExpandedChange is ignored and the stored flag is toggled instead.
                        ExposedDropdownMenuBox(
                            expanded = uiState.protocolExpanded,
                            onExpandedChange = {
                                if (isEnabled) {
                                    // Toggling from the stored flag keeps one source of truth;
                                    // when locked, the tap changes nothing and the menu stays
                                    // closed.
                                    viewModel.onProtocolExpandedChanged(!uiState.protocolExpanded)
                                }
                            },
                            modifier = Modifier.widthIn(max = 180.dp)
                        ) {
                            // The shown name is looked up in whichever map was chosen above; a
                            // protocolSelected key missing from that map shows an empty field.
                            OutlinedTextField(
                                value = protocolOptions[uiState.protocolSelected] ?: "",
                                onValueChange = { },
                                modifier = Modifier
                                    .menuAnchor()
                                    .height(55.dp),
                                enabled = isEnabled,
                                readOnly = true,
                                textStyle = TextStyle(fontSize = 15.sp),
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = uiState.protocolExpanded)
                                },
                                singleLine = true,
                                colors = fieldColors,
                            )
                            // Dismissal writes false through the view model, so the box's expanded
                            // value and the menu stay in step.
                            ExposedDropdownMenu(
                                expanded = uiState.protocolExpanded,
                                onDismissRequest = {
                                    viewModel.onProtocolExpandedChanged(false)
                                },
                                modifier = Modifier.background(colorResource(R.color.secondary)),
                            ) {
                                // Each map entry is split into its key (index) and label (tip),
                                // and items appear in the map's own order.
                                protocolOptions.forEach { (index, tip) ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(text = tip)
                                        },
                                        onClick = {
                                            if (index == 0) {
                                                // Key 0 opens the warning dialog instead of being
                                                // stored; in both branches the menu closes after the
                                                // click.
                                                isShowClosedProtocolWarning.value = true
                                            } else viewModel.onProtocolSelectedChanged(index)
                                            viewModel.onProtocolExpandedChanged(false)
                                        }
                                    )
                                }
                            }
                        }
                    }

                    // Every row from here to the end of this block appears only when the sensor
                    // reports settings V2; otherwise only the protocol row and the save button are
                    // shown.
                    if (sharedUiState.isSettingsV2Supported) {
                        // A divider separates the V1 protocol row from the V2 advertising block.
                        HorizontalDivider(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                            color = colorResource(R.color.primary_variant)
                        )

                        // Row for the advertising interval, opened as a counter dialog.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Label for advIntervalValue, which the counter dialog keeps between 1
                            // and 10.
                            Text(
                                "Интервал, секунд",
                                modifier = Modifier.padding(end = 10.dp),
                                fontSize = 15.sp,
                                color = colorResource(R.color.text1)
                            )
                            // Pushes the interval field to the end edge.
                            Spacer(modifier = Modifier.weight(1f))
                            // Disabled so the keyboard never opens; the value changes only through
                            // the counter dialog opened by the clickable modifier.
                            TextField(
                                value = uiState.advIntervalValue.toString(),
                                onValueChange = { },
                                modifier = Modifier
                                    .widthIn(max = 180.dp)
                                    .clickable {
                                        // While locked, taps do nothing; the colours below are
                                        // picked by hand because the field is always disabled and
                                        // would otherwise look the same in both states.
                                        if (isEnabled) {
                                            // Opens the counter dialog, which is composed outside
                                            // the Box at the end of this function.
                                            isShowAdvIntervalDialog.value = true
                                        }
                                    },
                                enabled = false,
                                singleLine = true,
                                textStyle = TextStyle(fontSize = 15.sp),
                                colors = TextFieldDefaults.colors(
                                    disabledTextColor = if (isEnabled) colorResource(R.color.text1)
                                    else colorResource(R.color.text1).copy(alpha = 0.38f),
                                    disabledContainerColor = if (isEnabled) colorResource(R.color.secondary)
                                    else colorResource(R.color.text2)
                                ),
                            )
                        }

                        // Gap between the interval and power rows.
                        Spacer(modifier = Modifier.height(20.dp))

                        // Row for the advertising power dropdown.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Label for the power option chosen from advPowerOptions.
                            Text(
                                "Мощность сигнала",
                                modifier = Modifier.padding(end = 10.dp),
                                fontSize = 15.sp,
                                color = colorResource(R.color.text1)
                            )
                            // Pushes the power dropdown to the end edge.
                            Spacer(modifier = Modifier.weight(1f))
                            // Same toggle pattern as the protocol box: the stored advPowerExpanded
                            // is flipped, and only when unlocked.
                            ExposedDropdownMenuBox(
                                expanded = uiState.advPowerExpanded,
                                onExpandedChange = {
                                    if (isEnabled) {
                                        // Inverting the stored flag means a second tap on the
                                        // anchor closes the menu.
                                        viewModel.onAdvPowerExpandedChanged(!uiState.advPowerExpanded)
                                    }
                                },
                                modifier = Modifier.widthIn(max = 180.dp)
                            ) {
                                // A selected code with no entry in advPowerOptions shows an empty
                                // field.
                                OutlinedTextField(
                                    value = uiState.advPowerOptions[uiState.advPowerSelected] ?: "",
                                    onValueChange = { },
                                    modifier = Modifier
                                        .menuAnchor()
                                        .height(55.dp),
                                    enabled = isEnabled,
                                    readOnly = true,
                                    textStyle = TextStyle(fontSize = 15.sp),
                                    trailingIcon = {
                                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = uiState.advPowerExpanded)
                                    },
                                    singleLine = true,
                                    colors = fieldColors,
                                )
                                // Dismissing only closes the menu; the selection stays as it was.
                                ExposedDropdownMenu(
                                    expanded = uiState.advPowerExpanded,
                                    onDismissRequest = {
                                        viewModel.onAdvPowerExpandedChanged(false)
                                    },
                                    modifier = Modifier.background(colorResource(R.color.secondary)),
                                ) {
                                    // Each item stores its key before closing the menu, so the
                                    // anchor shows the new name once it collapses.
                                    uiState.advPowerOptions.forEach { (index, tip) ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(text = tip)
                                            },
                                            onClick = {
                                                viewModel.onAdvPowerSelectedChanged(index)
                                                viewModel.onAdvPowerExpandedChanged(false)
                                            }
                                        )
                                    }
                                }
                            }
                        }

                        // Gap before the broadcast protocol row.
                        Spacer(modifier = Modifier.height(20.dp))

                        // Row for the advertising protocol, kept separate from the data protocol
                        // above.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Label for the value chosen from advProtocolOptions.
                            Text(
                                "Протокол вещания",
                                modifier = Modifier.padding(end = 10.dp),
                                fontSize = 15.sp,
                                color = colorResource(R.color.text1)
                            )
                            // Pushes the broadcast protocol dropdown to the end edge.
                            Spacer(modifier = Modifier.weight(1f))
                            // Uses its own advProtocolExpanded flag, so this menu and the data
                            // protocol menu open independently.
                            ExposedDropdownMenuBox(
                                expanded = uiState.advProtocolExpanded,
                                onExpandedChange = {
                                    if (isEnabled) {
                                        // The toggle runs only when unlocked and inverts the
                                        // stored flag, as in the other boxes.
                                        viewModel.onAdvProtocolExpandedChanged(!uiState.advProtocolExpanded)
                                    }
                                },
                                modifier = Modifier.widthIn(max = 180.dp)
                            ) {
                                // A selected key missing from advProtocolOptions shows an empty
                                // field.
                                OutlinedTextField(
                                    value = uiState.advProtocolOptions[uiState.advProtocolSelected] ?: "",
                                    onValueChange = { },
                                    modifier = Modifier
                                        .menuAnchor()
                                        .height(55.dp),
                                    enabled = isEnabled,
                                    readOnly = true,
                                    textStyle = TextStyle(fontSize = 15.sp),
                                    trailingIcon = {
                                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = uiState.advProtocolExpanded)
                                    },
                                    singleLine = true,
                                    colors = fieldColors,
                                )
                                // Outside taps and back close the menu through the view model.
                                ExposedDropdownMenu(
                                    expanded = uiState.advProtocolExpanded,
                                    onDismissRequest = {
                                        viewModel.onAdvProtocolExpandedChanged(false)
                                    },
                                    modifier = Modifier.background(colorResource(R.color.secondary)),
                                ) {
                                    // Unlike the data protocol menu, no key here needs
                                    // confirmation; every item is stored directly.
                                    uiState.advProtocolOptions.forEach { (index, tip) ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(text = tip)
                                            },
                                            onClick = {
                                                viewModel.onAdvProtocolSelectedChanged(index)
                                                viewModel.onAdvProtocolExpandedChanged(false)
                                            }
                                        )
                                    }
                                }
                            }
                        }

                        // Gap before the UUID label.
                        Spacer(modifier = Modifier.height(20.dp))

                        // The UUID label sits on its own line because the field below spans the
                        // full width.
                        Text(
                            "iBeacon UUID",
                            modifier = Modifier.fillMaxWidth(),
                            fontSize = 15.sp,
                            color = colorResource(R.color.text1)
                        )
                        // Small gap between the UUID label and its field.
                        Spacer(modifier = Modifier.height(10.dp))
                        // Only hex digits are taken, up to the 32 that make the 16-byte UUID.
                        TextField(
                            value = uiState.iBeaconUuid,
                            onValueChange = {
                                if (it.length <= 32 && viewModel.iBeaconUuidRegex.matches(it)) {
                                    // The field shows uiState.iBeaconUuid, so a rejected edit
                                    // simply leaves the old text; a 33-character paste is refused
                                    // as a whole, not cut down to 32.
                                    viewModel.setIBeaconUuid(it)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = isEnabled,
                            singleLine = true,
                            textStyle = TextStyle(fontSize = 15.sp),
                            keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                            colors = fieldColors,
                        )

                        // Gap before the Major row.
                        Spacer(modifier = Modifier.height(20.dp))

                        // Row for the iBeacon Major value.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Label for the Major group ID.
                            Text(
                                "ID группы (Major)",
                                modifier = Modifier.padding(end = 10.dp),
                                fontSize = 15.sp,
                                color = colorResource(R.color.text1)
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            // The raw text is committed on focus loss, as a number in 0..65535.
                            TextField(
                                value = uiState.iBeaconMajorGroupRawValue,
                                onValueChange = { viewModel.setIBeaconMajorGroupRawValue(it) },
                                modifier = Modifier
                                    .widthIn(max = 180.dp)
                                    .onFocusChanged {
                                        // Normalisation runs only when focus is lost; while
                                        // typing, the raw text is stored as it is, so the field
                                        // may briefly hold text such as 99999.
                                        if (!it.isFocused) {
                                            // Parses and clamps the raw text: "70000" gives 65535,
                                            // "abc" or "" gives 0, "-5" gives 0.
                                            val newValue = iBeaconGroupValue(uiState.iBeaconMajorGroupRawValue)
                                            // Writing the number back replaces the typed text with
                                            // its normalised form, so "007" becomes "7".
                                            viewModel.setIBeaconMajorGroupRawValue(newValue.toString())
                                            // The numeric value is passed separately from the raw
                                            // text, which stays a String for editing.
                                            viewModel.onIBeaconMajorGroupValueChanged(newValue)
                                        }
                                    },
                                enabled = isEnabled,
                                singleLine = true,
                                textStyle = TextStyle(fontSize = 15.sp),
                                keyboardOptions = KeyboardOptions.Default.copy(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                                colors = fieldColors,
                            )
                        }

                        // Gap before the Minor row.
                        Spacer(modifier = Modifier.height(20.dp))

                        // Row for the iBeacon Minor value, handled the same way as Major.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Label for the Minor device ID.
                            Text(
                                "ID устройства (Minor)",
                                modifier = Modifier.padding(end = 10.dp),
                                fontSize = 15.sp,
                                color = colorResource(R.color.text1)
                            )
                            // Pushes the Minor field to the end edge.
                            Spacer(modifier = Modifier.weight(1f))
                            // Stores raw text on each keystroke and commits a number on focus
                            // loss, as the Major field does.
                            TextField(
                                value = uiState.iBeaconMinorGroupRawValue,
                                onValueChange = { viewModel.setIBeaconMinorGroupRawValue(it) },
                                modifier = Modifier
                                    .widthIn(max = 180.dp)
                                    .onFocusChanged {
                                        // Typing Done clears focus, which also passes through this
                                        // branch and commits the value.
                                        if (!it.isFocused) {
                                            // Uses the same clamp as Major: "65536" gives 65535
                                            // and blank text gives 0.
                                            val newValue = iBeaconGroupValue(uiState.iBeaconMinorGroupRawValue)
                                            // The raw text becomes the clamped number, so the
                                            // field matches the value that will be saved.
                                            viewModel.setIBeaconMinorGroupRawValue(newValue.toString())
                                            // Minor's numeric value is set after its raw text,
                                            // matching the Major order.
                                            viewModel.onIBeaconMinorGroupValueChanged(newValue)
                                        }
                                    },
                                enabled = isEnabled,
                                singleLine = true,
                                textStyle = TextStyle(fontSize = 15.sp),
                                keyboardOptions = KeyboardOptions.Default.copy(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                                colors = fieldColors,
                            )
                        }
                    }

                    // Spacing above the save button, shown for both V1 and V2 layouts.
                    Spacer(modifier = Modifier.height(20.dp))

                    // Saving always goes through a confirmation dialog. saveSettings runs only on
                    // accept.
                    Button(
                        onClick = {
                            focusManager.clearFocus()
                            isShowSaveSettingsDialog.value = true
                        },
                        enabled = isEnabled,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant)
                        ),
                        content = ComposableSingletonsBtsSensorSettingsView.saveButtonLabel
                    )

                    // Bottom gap so the save button does not sit against the edge of the scroll
                    // area.
                    Spacer(modifier = Modifier.height(20.dp))
                }

                // The prompt appears only while unconfirmed and until the entry timer turns
                // isNeedAuthShow off; confirming hides it at once.
                if (sharedUiState.isPasswordConfirmed != true && isNeedAuthShow.value) {
                    // Pinned to the bottom center of the content Box, above the scrolling Column.
                    Row(
                        modifier = Modifier
                            .widthIn(max = 500.dp)
                            .align(alignment = Alignment.BottomCenter)
                            .padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The click checks again before opening the dialog, in case confirmation
                        // arrived after the prompt was drawn.
                        NeedAuthView(
                            onAuthClick = {
                                if (sharedUiState.isPasswordConfirmed != true) {
                                    // Opens the same auth dialog as the lock icon.
                                    isShowAuthDialog.value = true
                                }
                            }
                        )
                    }
                }
            }
        }
        // Drawn after the Scaffold inside the Box, so the dialog sits over the form.
        if (isShowAuthDialog.value) {
            // The dialog closes before viewModel.auth is called; the result comes back through
            // passwordConfirmedPopupStatus and the toast effect below.
            AuthDialogView(
                onCloseEvent = {
                    isShowAuthDialog.value = false
                },
                onConfirmEvent = { password ->
                    isShowAuthDialog.value = false
                    viewModel.auth(password)
                }
            )
        }

        // Placed last inside the Box, so while connecting it is drawn over the whole Scaffold.
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            // isRequestServices is passed as the second step, so the overlay reflects whichever
            // phase of the connection is under way.
            DeviceConnectionView(
                isSecondStep = sharedUiState.isRequestServices,
                onBackClick = {
                    onBackClick()
                }
            )
        }
    }

    // The interval dialog is composed outside the Box, so it does not depend on the Scaffold
    // layout.
    if (isShowAdvIntervalDialog.value) {
        // The dialog is seeded with the current advIntervalValue and limited to 1..10; confirm
        // stores the value before hiding the dialog.
        CounterDialogView(
            onCloseEvent = {
                isShowAdvIntervalDialog.value = false
            },
            onConfirmEvent = { value ->
                viewModel.onAdvIntervalValueChanged(value)
                isShowAdvIntervalDialog.value = false
            },
            min = 1,
            max = 10,
            selectedValue = uiState.advIntervalValue
        )
    }

    // Confirming is the only way key 0 reaches onProtocolSelectedChanged; closing keeps the
    // previous protocol.
    if (isShowClosedProtocolWarning.value) {
        // The text tells the user the closed type is for connected mode and hides the sensor from
        // scanning.
        ConfirmDialogView(
            onCloseEvent = {
                isShowClosedProtocolWarning.value = false
            },
            onConfirmEvent = {
                isShowClosedProtocolWarning.value = false
                viewModel.onProtocolSelectedChanged(0)
            },
            text = "Тип данных \"Закрытый\" предназначен для работы в режиме коннекта с устройством. Датчик не будет отображаться на экране сканирования. Активировать тип данных \"Закрытый\"?"
        )
    }

    // Save confirmation: closing leaves the settings unsaved, while accepting hides the dialog and
    // calls saveSettings.
    if (isShowSaveSettingsDialog.value) {
        // The dialog is hidden before saveSettings, and the outcome comes back through
        // isSettingsUpdated.
        ConfirmDialogView(
            onCloseEvent = {
                isShowSaveSettingsDialog.value = false
            },
            onConfirmEvent = {
                isShowSaveSettingsDialog.value = false
                viewModel.saveSettings()
            }
        )
    }

    // Runs once on entry: while the password is not confirmed, the auth prompt is hidden after
    // three seconds.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once per entry into composition and reads the state from that
        // first pass, so a later confirmation does not restart it.
        if (sharedUiState.isPasswordConfirmed != true && isNeedAuthShow.value) {
            // The timer runs in the screen's remembered scope and is cancelled when the screen
            // leaves composition.
            coroutineScope.launch {
                // The hide happens even if the password is confirmed during the wait, which is
                // harmless because the prompt already requires an unconfirmed state.
                hideAuthPromptAfterDelay(isNeedAuthShow)
            }
        }
    }

    // Restarts each time isSettingsReceived changes and also on every entry, so a flag that is
    // still true calls readSettings again when the screen returns.
    LaunchedEffect(sharedUiState.isSettingsReceived) {
        // Only exactly true triggers the read; false and null do nothing.
        if (sharedUiState.isSettingsReceived == true) {
            // Loads the received values into settingsUiState, which fills the fields above.
            viewModel.readSettings()
        }
    }

    // The status has three states: true shows success, false shows failure, and null shows
    // nothing.
    LaunchedEffect(sharedUiState.passwordConfirmedPopupStatus) {
        // The success toast is followed by clearing the status.
        if (sharedUiState.passwordConfirmedPopupStatus == true) {
            // Uses the context captured during composition.
            Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
            // Clearing changes the key; if the value stayed the same, a repeated success would not
            // restart the effect or show a new toast.
            viewModel.clearPasswordConfirmedPopupStatus()
        } else if (sharedUiState.passwordConfirmedPopupStatus == false) {
            // The wrong-password toast likewise clears the status, so the next failed attempt can
            // toast again.
            Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
            // Clears after a failure just as after a success.
            viewModel.clearPasswordConfirmedPopupStatus()
        }
    }

    // Reports the save result once per change of isSettingsUpdated; null shows nothing.
    LaunchedEffect(sharedUiState.isSettingsUpdated) {
        // True means the sensor accepted the save.
        if (sharedUiState.isSettingsUpdated == true) {
            // The success toast is followed by clearing the flag.
            Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
            // Clearing lets the next successful save change the key and toast again.
            viewModel.clearSettingsUpdatedFlag()
        } else if (sharedUiState.isSettingsUpdated == false) {
            // False shows the failure toast, and the flag is cleared in the same way.
            Toast.makeText(context, "Не удалось сохранить настройки", Toast.LENGTH_SHORT).show()
            // Without this reset, a second failed save would leave the key unchanged and stay
            // silent.
            viewModel.clearSettingsUpdatedFlag()
        }
    }

    // While connecting, back leaves through onBackClick. Otherwise it goes to the main tab.
    BackHandler {
        // The handler is always enabled, so system back never falls through to the default
        // behaviour on this screen.
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            // Leaves through the caller's back action, the same one the connection overlay uses.
            onBackClick()
        } else {
            // Once connected, back switches to the main tab instead of leaving the sensor.
            onMainClick()
        }
    }
}

// Blank or unparsable text falls back to 0; numbers are clamped to the 16-bit range 0..65535.
private fun iBeaconGroupValue(rawValue: String): Int =
    (rawValue.toIntOrNull() ?: 0).coerceIn(0, 65535)

/**
 * Previews wrap their content in the app theme so the colour resources resolve as they do at
 * runtime.
 */
@Preview
@Composable
fun BtsSensorSettingsViewPreview() {
    // The theme supplies colours and shapes to the preview content.
    ArnaviSensorConfiguratorTheme {
        ComposableSingletonsBtsSensorSettingsView.preview1()
    }
}

/**
 * A second preview using the same theme.
 */
@Preview
@Composable
fun BtsSensorSettingsViewSmallPreview() {
    // Same theme wrapper as the other previews.
    ArnaviSensorConfiguratorTheme {
        ComposableSingletonsBtsSensorSettingsView.preview2()
    }
}

/**
 * A third preview using the same theme.
 */
@Preview
@Composable
fun BtsSensorSettingsViewBigPreview() {
    // Same theme wrapper as the first two previews.
    ArnaviSensorConfiguratorTheme {
        ComposableSingletonsBtsSensorSettingsView.preview3()
    }
}
