/*
 * Serializable fuel table row pairing litres with a level, plus a stability flag.
 */
package com.gardato.arnavisensorconfigurator.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelTableRowData(
    val litres: Int,
    val level: Int,
    val isStable: Boolean
)
