/*
 * Named sensor commands; plain constants with no attached values or codes.
 */
package com.gardato.arnavisensorconfigurator.enums

enum class SensorCommands {
    SET_EMPTY_STATUS,
    SET_FULL_STATUS,
    CALIBRATE_WITHOUT_FUEL
}
