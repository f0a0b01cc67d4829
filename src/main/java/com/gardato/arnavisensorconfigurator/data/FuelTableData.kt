/*
 * Serializable fuel table with a step, plus rows and a comment that fall back to empty when
 * missing from input.
 */
package com.gardato.arnavisensorconfigurator.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelTableData(
    val step: Int,
    val rows: List<FuelTableRowData> = emptyList(),
    val comment: String = ""
)
