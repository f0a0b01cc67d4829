/*
 * Holds one preview body that renders BtsSensorNavigationView with a BtsSharedViewModel built over
 * a newly constructed Application.
 */
package com.gardato.arnavisensorconfigurator.compose.bts.navigation

import android.app.Application
import androidx.compose.runtime.Composable
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel

// Shared composable content of the navigation screen preview.
object ComposableSingletons {

    internal val preview: @Composable () -> Unit = {
        BtsSensorNavigationView(viewModel = BtsSharedViewModel(application = Application()))
    }
}
