/*
 * Holds three composable lambdas, each made once and reused, that render BgsSensorServiceView the
 * same way and differ only in their integer keys. Each one builds its own BgsSharedViewModel on a
 * new Application, so none of them share view-model state.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.service

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel

object ComposableSingletons_BgsSensorServiceViewKt {
    /**
     * The view model is constructed inside the lambda body and is not remembered, so every run of
     * the body gets a fresh BgsSharedViewModel rather than one kept across calls.
     */
    @Suppress("UNCHECKED_CAST")
    internal val preview1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1443003904,
        false,
        @Composable {
            BgsSensorServiceView(
                viewModel = BgsSharedViewModel(Application())
            )
        }
    ) as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val preview2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -316254839,
        false,
        @Composable {
            BgsSensorServiceView(
                viewModel = BgsSharedViewModel(Application())
            )
        }
    ) as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val preview3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -765266448,
        false,
        @Composable {
            BgsSensorServiceView(
                viewModel = BgsSharedViewModel(Application())
            )
        }
    ) as Function2<Composer, Int, Unit>
}
