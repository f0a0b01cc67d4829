package com.gardato.arnavisensorconfigurator.compose.bls.navigation

import android.app.Application
import androidx.compose.runtime.Composable
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

internal object ComposableSingletons {
    /**
     * The lambda is created once, but each invocation builds a new BlsSharedViewModel.
     */
    val navigationLambda: @Composable () -> Unit = {
        BlsSensorNavigationView(BlsSharedViewModel(Application()))
    }
}
