/*
 * Holds one composable lambda, made once and reused, that renders BgsSensorNavigationView with a
 * new BgsSharedViewModel built on a new Application.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.navigation

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel

object ComposableSingletons_BgsSensorNavigationViewKt {
    /**
     * The unchecked cast exposes the lambda as a function of a Composer and an Int.
     */
    @Suppress("UNCHECKED_CAST")
    internal val preview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        576643835,
        false,
        @Composable {
            BgsSensorNavigationView(
                viewModel = BgsSharedViewModel(Application())
            )
        }
    ) as Function2<Composer, Int, Unit>
}
