/*
 * Lists two update modes, FLEXIBLE and IMMEDIATE, as plain constants with no data.
 */
package com.gardato.arnavisensorconfigurator.update

enum class UpdateMode {
  FLEXIBLE,
  IMMEDIATE,
}
