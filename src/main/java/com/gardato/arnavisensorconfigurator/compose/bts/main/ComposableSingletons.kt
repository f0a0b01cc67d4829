/*
 * Holds composable lambdas reused by the main screen: a back-arrow icon for a row-scoped slot and
 * three preview bodies. Each preview builds its own BtsSharedViewModel over a newly constructed
 * Application and renders BtsSensorMainView with it. Nothing is remembered, so the previews share
 * no view-model state.
 */
package com.gardato.arnavisensorconfigurator.compose.bts.main

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel

// Shared composable content of the main screen: back-button icon and preview bodies.
object ComposableSingletons {

    /**
     * The RowScope receiver lets this lambda fill a row-scoped slot, and the null content
     * description makes the icon decorative for accessibility services.
     */
    internal val backButtonIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, null,
            tint = colorResource(R.color.text1)
        )
    }

    /**
     * The preview2 and preview3 bodies are identical to this one.
     */
    internal val preview1: @Composable () -> Unit = {
        BtsSensorMainView(viewModel = BtsSharedViewModel(application = Application()))
    }

    internal val preview2: @Composable () -> Unit = {
        BtsSensorMainView(viewModel = BtsSharedViewModel(application = Application()))
    }

    internal val preview3: @Composable () -> Unit = {
        BtsSensorMainView(viewModel = BtsSharedViewModel(application = Application()))
    }
}
