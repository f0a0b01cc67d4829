package com.gardato.arnavisensorconfigurator.enums

/**
 * Image slot the sensor runs, as its image information reports it.
 */
enum class OTAImageType { A, B, Unknown }
