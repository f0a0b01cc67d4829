/*
 * Holds three identical composable lambdas, each rendering FuelTableSensorServiceView with its own
 * BlsSharedViewModel.
 */
package com.gardato.arnavisensorconfigurator.compose.service

import android.app.Application
import androidx.compose.runtime.Composable
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

/**
 * Each time a lambda runs, it creates a new BlsSharedViewModel over a newly constructed
 * Application instead of taking a view model from a caller.
 */
internal object `ComposableSingletons$FuelTableSensorServiceViewKt` {
    /**
     * Defined in FuelTableSensorServiceView.kt
     */
    val `lambda$-1209796268`: @Composable () -> Unit = {
        FuelTableSensorServiceView(BlsSharedViewModel(Application()))
    }

    /**
     * Defined in FuelTableSensorServiceView.kt
     */
    val `lambda$12849417`: @Composable () -> Unit = {
        FuelTableSensorServiceView(BlsSharedViewModel(Application()))
    }

    /**
     * Defined in FuelTableSensorServiceView.kt
     */
    val `lambda$1715360048`: @Composable () -> Unit = {
        FuelTableSensorServiceView(BlsSharedViewModel(Application()))
    }
}
