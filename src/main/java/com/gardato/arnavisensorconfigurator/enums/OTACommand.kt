package com.gardato.arnavisensorconfigurator.enums

/**
 * Step of a firmware update; END_PRE marks the end command as sent but not yet finished.
 */
enum class OTACommand { STOP, INFORMATION, ERASE, PROGRAM, PROGRAM_VERIFY, VERIFY, END_PRE, END }
