package com.gardato.arnavisensorconfigurator.compose.hls.main

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel

/**
 * Each lambda is a val of this object, created once and reused on every use.
 */
object `ComposableSingletons$HlsSensorMainViewKt` {
    // region: Single Expressions
    internal val `lambda$829334037`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null, tint = colorResource(id = R.color.text1))
    }
    /**
     * These three share one body, and every run builds a new HlsSharedViewModel over a fresh
     * Application.
     */
    internal val `lambda$-1729472589`: @Composable () -> Unit = {
        HlsSensorMainView(HlsSharedViewModel(Application()))
    }
    internal val `lambda$1060835246`: @Composable () -> Unit = {
        HlsSensorMainView(HlsSharedViewModel(Application()))
    }
    internal val `lambda$-904087659`: @Composable () -> Unit = {
        HlsSensorMainView(HlsSharedViewModel(Application()))
    }
    // endregion
}
