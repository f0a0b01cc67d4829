/*
 * Keeps composable lambdas as shared values, each made once when the object is first used and then
 * reused. Three of them render BgsSensorMainView, and each builds its own BgsSharedViewModel on a
 * new Application, so they share no view-model state. The fourth draws the back arrow and takes a
 * RowScope receiver, so it fits a row-shaped content slot.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.main

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.colorResource
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel

/**
 * All four values are created when the object initializes, in declaration order. Each wraps its
 * block with composableLambdaInstance under a fixed integer key, and no two keys are the same.
 */
object ComposableSingletons_BgsSensorMainViewKt {
    /**
     * The cast treats the returned lambda as a function of a Composer and an Int, which the
     * compiler cannot check, so the warning is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    internal val preview1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        18872470,
        false,
        @Composable {
            BgsSensorMainView(viewModel = BgsSharedViewModel(Application()))
        }
    ) as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val preview2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -187764817,
        false,
        @Composable {
            BgsSensorMainView(viewModel = BgsSharedViewModel(Application()))
        }
    ) as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val preview3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        869204822,
        false,
        @Composable {
            BgsSensorMainView(viewModel = BgsSharedViewModel(Application()))
        }
    ) as Function2<Composer, Int, Unit>

    // Content of the back button: an arrow tinted with the app's text color.
    @Suppress("UNCHECKED_CAST")
    internal val backButtonIcon: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1116493311,
        false,
        @Composable { _: RowScope ->
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = colorResource(R.color.text1)
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
