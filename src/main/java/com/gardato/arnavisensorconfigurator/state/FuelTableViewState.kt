/*
 * State for editing a fuel table: step value, its editable text, rows and a comment.
 */
package com.gardato.arnavisensorconfigurator.state

import androidx.compose.ui.text.input.TextFieldValue
import com.gardato.arnavisensorconfigurator.data.FuelTableRowData

/**
 * stepRaw defaults to step's text, "10".
 */
data class FuelTableViewState(
    val step: Int = 10,
    val stepRaw: TextFieldValue = TextFieldValue(step.toString()),
    val rows: List<FuelTableRowData> = emptyList(),
    val comment: String = ""
)
