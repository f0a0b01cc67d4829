/*
 * Holds three identical preview bodies for BtsSensorServiceView. Each one builds its own
 * BtsSharedViewModel over a fresh Application on every run, since nothing is remembered, so no
 * state carries over between previews.
 */
package com.gardato.arnavisensorconfigurator.compose.bts.service

import android.app.Application
import androidx.compose.runtime.Composable
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel

// Shared composable content of the service screen previews.
object ComposableSingletons {

    /**
     * Differs from preview2 and preview3 only in name.
     */
    internal val preview1: @Composable () -> Unit = {
        BtsSensorServiceView(viewModel = BtsSharedViewModel(application = Application()))
    }

    internal val preview2: @Composable () -> Unit = {
        BtsSensorServiceView(viewModel = BtsSharedViewModel(application = Application()))
    }

    internal val preview3: @Composable () -> Unit = {
        BtsSensorServiceView(viewModel = BtsSharedViewModel(application = Application()))
    }
}
