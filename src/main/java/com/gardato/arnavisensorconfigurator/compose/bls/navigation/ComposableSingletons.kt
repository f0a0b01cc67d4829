/*
 * Holds one composable lambda, created once as an object property. It casts the current context's
 * applicationContext to Application and keys a remembered BlsSharedViewModel on it. That model is
 * then passed to BlsSensorNavigationView.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.navigation

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

internal object ComposableSingletons {
    /**
     * The lambda is created once, and each composition keeps one BlsSharedViewModel across recompositions.
     */
    val navigationLambda: @Composable () -> Unit = {
        val application = LocalContext.current.applicationContext as Application
        val sharedViewModel = remember(application) { BlsSharedViewModel(application) }
        BlsSensorNavigationView(sharedViewModel)
    }
}
