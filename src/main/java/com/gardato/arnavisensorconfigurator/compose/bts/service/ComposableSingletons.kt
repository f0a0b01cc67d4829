package com.gardato.arnavisensorconfigurator.compose.bts.service

import android.app.Application
import androidx.compose.runtime.Composable
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel

// Shared composable content of the service screen previews.
object ComposableSingletons {

    /**
     * Each of these three bodies builds its own BtsSharedViewModel on every composition, so no
     * state carries between them.
     */
    internal val lambda_1932521811: @Composable () -> Unit = {
        BtsSensorServiceView(viewModel = BtsSharedViewModel(application = Application()))
    }

    internal val lambda_575629674: @Composable () -> Unit = {
        BtsSensorServiceView(viewModel = BtsSharedViewModel(application = Application()))
    }

    internal val lambda_649659965: @Composable () -> Unit = {
        BtsSensorServiceView(viewModel = BtsSharedViewModel(application = Application()))
    }
}
