/*
 * Returns one PickerState that survives recompositions, made anew only when the call site
 * re-enters composition.
 */
package com.gardato.arnavisensorconfigurator.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberPickerState() = remember { PickerState() }
