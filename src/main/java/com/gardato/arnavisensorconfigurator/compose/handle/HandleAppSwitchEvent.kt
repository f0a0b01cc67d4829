/*
 * Calls one callback when the current lifecycle owner starts and another when it stops, through
 * one remembered observer attached while this composable is in composition.
 */
package com.gardato.arnavisensorconfigurator.compose.handle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * only on [ON_START] and [ON_STOP] events
 * */
@Composable
fun HandleAppSwitchEvent(
    onAppSwitchedTo: () -> Unit,
    onAppSwitchedFrom: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The remembered observer reads these holders, so it always calls the latest lambdas without
    // being rebuilt on recomposition.
    val currentOnAppSwitchedTo = rememberUpdatedState(onAppSwitchedTo)
    val currentOnAppSwitchedFrom = rememberUpdatedState(onAppSwitchedFrom)

    val lifecycleObserver = remember {
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                currentOnAppSwitchedTo.value()
            }

            if (event == Lifecycle.Event.ON_STOP) {
                currentOnAppSwitchedFrom.value()
            }
        }
    }

    // Keyed on the owner, so a new owner moves the observer from the old lifecycle to the new one.
    DisposableEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
}
