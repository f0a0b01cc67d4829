package com.gardato.arnavisensorconfigurator.compose.hls.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel


// Функция для обработки нажатия на кнопку "Показать уровни измерения"
fun onShowLevelFilterClicked(isShowLevelFilterCounterDialog: MutableState<Boolean>, sharedUiStateDelegate: State<HlsSensorSharedState> ) {
    // The dialog opens only when isPasswordConfirmed is exactly true; any other value leaves it
    // closed.
    if(sharedUiStateDelegate.value.isPasswordConfirmed==true) isShowLevelFilterCounterDialog.value = true
}

fun onMaxLevelExpandedToggle(viewModel: HlsSharedViewModel, sharedUiStateDelegate: State<HlsSensorSharedState> , settingsUiStateDelegate: State<HlsSensorSettingsViewState>, it: Boolean ){
    if(sharedUiStateDelegate.value.isPasswordConfirmed == true
        ) {
        // Flips the stored maxLevelExpanded rather than using the requested value passed as it, so
        // every call while confirmed toggles the menu.
        viewModel.onMaxLevelExpandedChanged(!settingsUiStateDelegate.value.maxLevelExpanded)
    }
}

// Выпадающий список для максимального уровня
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MaxLevelDropdown(viewModel: HlsSharedViewModel, sharedUiStateDelegate: State<HlsSensorSharedState>, settingsUiStateDelegate: State<HlsSensorSettingsViewState>) {
    val sharedState = sharedUiStateDelegate
    val settingsState = settingsUiStateDelegate


    ExposedDropdownMenuBox(
        expanded = settingsState.value.maxLevelExpanded,
        onExpandedChange = { if(sharedState.value.isPasswordConfirmed == true
        ) {viewModel.onMaxLevelExpandedChanged(!settingsState.value.maxLevelExpanded)} }
    ) {
        OutlinedTextField(
            value = if (settingsState.value.minLevelValue == 1) {
                // Shows the option for maxLevelSelected only while minLevelValue is 1; otherwise,
                // or if the map has no such key, the field reads "Другой".
                settingsState.value.maxLevelOptions[settingsState.value.maxLevelSelected] ?: "Другой"
            } else "Другой",
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .height(55f.dp),
            enabled = sharedState.value.isPasswordConfirmed == true,
            readOnly = true,
            textStyle = TextStyle(fontSize = 15.sp),
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = settingsState.value.maxLevelExpanded)
            },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                unfocusedContainerColor = colorResource(id = R.color.secondary),
                focusedContainerColor = colorResource(id = R.color.secondary),
                disabledContainerColor = colorResource(id = R.color.text2)
            )
        )


        ExposedDropdownMenu(
            expanded = settingsState.value.maxLevelExpanded,
            onDismissRequest = { viewModel.onMaxLevelExpandedChanged(false) },
            modifier = Modifier.background(colorResource(R.color.secondary))
        ) {
            settingsState.value.maxLevelOptions.forEach { (key, value) ->
                DropdownMenuItem(
                    text = {  Text(value)
                    },
                    onClick = { viewModel.onMaxLevelSelectedChanged(key)
                              viewModel.onMaxLevelExpandedChanged(false)
                    }

                )
            }
        }


    }
}

fun hideKeyboardAndClearFocus(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager, thisKeyboardActions:KeyboardActionScope? =null){
    // Safe-call: with no keyboard controller only the focus is cleared.
    keyboardController?.hide()
    focusManager.clearFocus()
}
