/*
 * Holds composable lambdas for the BAS sensor service screen as shared values: a row-scoped title
 * label and three previews, each of which renders BasSensorServiceView.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.service

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel

internal object ComposableSingletonsBasSensorServiceView {
    /**
     * Row-scoped label showing a fixed title in the text1 colour at 15 sp.
     */
    val manualTitleLabel: @Composable RowScope.() -> Unit = {
        Text("Руководство датчика BAS v6", color = colorResource(R.color.text1), fontSize = 15.sp)
    }

    /**
     * Builds a BasSharedViewModel on a new Application() instance and passes it to
     * BasSensorServiceView.
     */
    val preview1: @Composable () -> Unit = {
        val sharedViewModel = BasSharedViewModel(Application())
        BasSensorServiceView(sharedViewModel)
    }

    /**
     * Same body as preview1.
     */
    val preview2: @Composable () -> Unit = {
        val sharedViewModel = BasSharedViewModel(Application())
        BasSensorServiceView(sharedViewModel)
    }

    val preview3: @Composable () -> Unit = {
        val sharedViewModel = BasSharedViewModel(Application())
        BasSensorServiceView(sharedViewModel)
    }
}
