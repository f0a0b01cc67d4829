package com.gardato.arnavisensorconfigurator.enums

/**
 * Chip of the sensor as its image information reports it; the name is shown on the firmware screen.
 */
enum class OTAChipType { CH573, CH579, CH583, Unknown }
