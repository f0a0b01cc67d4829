/*
 * Holds the picker's selection in Compose state, starting at "0", so writes recompose its readers.
 */
package com.gardato.arnavisensorconfigurator.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PickerState {
    var selectedItem by mutableStateOf("0")
}
