/*
 * Builds the HLS sensor settings screen as a Compose layout inside a Scaffold. When left content
 * is supplied, it sits in a bordered pane beside a scrollable right pane, with an optional menu
 * drawn beneath. State comes from two State holders passed in by the caller. The shared HLS state
 * carries password confirmation, and the settings state carries the rs485 mode options, the
 * selected key and the raw network address text. The dropdown and address handlers send changes to
 * HlsSharedViewModel instead of editing state locally, so the screen changes only when those State
 * values change.
 */
package com.gardato.arnavisensorconfigurator.compose.hls.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel

/**
 * Takes the view model for user actions, two State holders read during composition, and optional
 * slots for a bottom menu and a left pane; a null slot simply leaves that part out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HlsSensorSettingsView(
    viewModel: HlsSharedViewModel,
    hlsUiStateDelegate: State<HlsSensorSharedState>,
    settingsUiStateDelegate: State<HlsSensorSettingsViewState>,
    menu: (@Composable () -> Unit)?,
    leftContent: (@Composable ColumnScope.() -> Unit)?
) {

    // Alias of the shared state so the lambdas below read its current value at event time, not a
    // copy taken at composition.
    val sharedUiStateDelegate = hlsUiStateDelegate

    // Remembered so the right pane keeps its scroll position across recompositions; it starts at
    // the top.
    val scrollState = rememberScrollState(0)

    Column(modifier = Modifier.fillMaxSize()) {

        // The Scaffold's padding values go to the inner column so its content is not drawn under
        // any Scaffold insets.
        Scaffold { paddingValues ->

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues = paddingValues),
            ) {

                // The whole two-pane row depends on leftContent, so with a null leftContent the
                // right pane and its controls are not drawn either.
                if (leftContent != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {

                        // Both panes use weight 1f and share the row width equally, with 10.dp
                        // between them; the shape rounds only the top-end and bottom-start corners
                        // by 5.dp.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .border(
                                    border = BorderStroke(1.dp, colorResource(R.color.border)),
                                    shape = RoundedCornerShape(
                                        0.dp,
                                        5.dp,
                                        0.dp,
                                        5.dp
                                    ),
                                )
                                .padding(10.dp, 10.dp),
                        ) {
                            // Resolves R.color.text with a null theme and provides it as the
                            // default content color, so text in leftContent without an explicit
                            // color uses it.
                            CompositionLocalProvider(
                                LocalContentColor provides Color(
                                    ResourcesCompat.getColor(
                                        LocalContext.current.resources, R.color.text, null
                                    )
                                )
                            ) {
                                leftContent()
                            }
                        }

                        // Only this pane scrolls, using the shared scrollState; the left pane
                        // stays fixed.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .verticalScroll(scrollState)
                                .wrapContentHeight()
                                .padding(10.dp)
                        ) {

                            // Wraps the rs485 mode dropdown as a composable lambda; the menu only
                            // opens once the password is confirmed.
                            val rs485ModeDropdown = @Composable {

                                ExposedDropdownMenuBox(
                                    expanded = settingsUiStateDelegate.value.rs485ModeExpanded,
                                    onExpandedChange = {
                                        if (sharedUiStateDelegate.value.isPasswordConfirmed == true) {
                                            // Toggles relative to the current settings value
                                            // rather than the box's argument; a null or false
                                            // confirmation ignores the request.
                                            viewModel.onRs485ModeExpandedChanged(!settingsUiStateDelegate.value.rs485ModeExpanded)
                                        }
                                    }, content = {

                                        OutlinedTextField(value = settingsUiStateDelegate.value.rs485ModeOptions[
                                            settingsUiStateDelegate.value.rs485ModeSelected]
                                                ?: "", onValueChange = {  },
                                                modifier = Modifier
                                                    .menuAnchor()
                                                    .height(55.dp),
                                            enabled = sharedUiStateDelegate.value.isPasswordConfirmed == true,
                                            readOnly = true,
                                            singleLine = true,
                                            textStyle = TextStyle(
                                                fontSize = 15.sp,
                                            ),
                                            trailingIcon = {
                                                ExposedDropdownMenuDefaults.TrailingIcon(
                                                    expanded = settingsUiStateDelegate.value.rs485ModeExpanded,
                                                )
                                            },
                                    colors = TextFieldDefaults.colors(
                                        focusedContainerColor = colorResource(R.color.secondary),
                                        unfocusedContainerColor = colorResource(R.color.secondary),
                                        disabledContainerColor = colorResource(R.color.text2)
                                    ))
                                    ExposedDropdownMenu(
                                    expanded = settingsUiStateDelegate.value.rs485ModeExpanded,
                                    onDismissRequest = { viewModel.onRs485ModeExpandedChanged(false) },
                                        modifier = Modifier.background(colorResource(R.color.secondary))
                                    ) {
                                        // Options form a map from mode key to label; the read-only
                                        // field above shows the label for rs485ModeSelected, or an
                                        // empty string if that key is absent.
                                        settingsUiStateDelegate.value.rs485ModeOptions.forEach {
                                            // Choosing an item sends its key to the view model
                                            // first and then collapses the menu, so the field
                                            // shows the new label once it closes.
                                            DropdownMenuItem(text = { Text(it.value) },
                                                onClick = {
                                                    viewModel.onRs485ModeSelectedChanged(
                                                    it.key
                                                )
                                                viewModel.onRs485ModeExpandedChanged(false)
                                            })
                                        }
                                    }
                                })
                            }

                            // Passes raw typed text to the view model without checking it;
                            // validation waits until focus is lost.
                            val netAddressRawValueChanged: (String) -> Unit = {
                                viewModel.setNetAddressRawValue(it.toString())
                            }

                            // Runs only when focus leaves the field; gaining focus does nothing.
                            val netAddressFocusChanged: (FocusState) -> Unit = {
                                if (!it.isFocused) {

                                    // Stays 0 when the raw text is empty, so an empty field is
                                    // stored as address 0.
                                    var address = 0

                                    // Address range: 0-255
                                    if (settingsUiStateDelegate.value.netAddressRawValue.isNotEmpty()) {
                                        // Text that is not a valid integer, such as "12a" or one
                                        // too large for Int, also falls back to 0.
                                        address =
                                            settingsUiStateDelegate.value.netAddressRawValue.toIntOrNull()
                                                ?: 0
                                        // Clamps to the 0..255 range: "300" becomes 255 and "-5"
                                        // becomes 0.
                                        if (address > 255) {
                                            address = 255
                                        }
                                        if (address < 0) {
                                            address = 0
                                        }
                                    }

                                    // Writes the normalized text back before sending the number,
                                    // so "007" shows as "7" and the displayed text matches the
                                    // stored address.
                                    viewModel.setNetAddressRawValue(address.toString())
                                    viewModel.onNetAddressValueChanged(address)
                                }
                            }

                        }
                    }
                }

                // The menu is drawn after the row in the same column, so it sits below both panes,
                // or alone when leftContent is null.
                if (menu != null) {
                    menu()
                }
            }
        }
    }
}

/**
 * Preview with a fresh view model and default states; both slots are null, so the Scaffold body
 * shows nothing.
 */
@Preview(showSystemUi = true, showBackground = true)
@Composable
private fun HlsSensorSettingsViewPreview() {

    return HlsSensorSettingsView(
        viewModel = HlsSharedViewModel(),
        hlsUiStateDelegate = remember { mutableStateOf(HlsSensorSharedState()) },
        settingsUiStateDelegate = remember { mutableStateOf(HlsSensorSettingsViewState()) },
        menu = null,
        leftContent = null
    )
}
