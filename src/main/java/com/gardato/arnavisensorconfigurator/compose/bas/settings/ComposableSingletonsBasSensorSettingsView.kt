/*
 * Holds composable lambdas for the BAS sensor settings screen: the save button's row-scoped label
 * and three previews, each of which renders BasSensorSettingsView.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settings

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel

internal object ComposableSingletonsBasSensorSettingsView {
    /**
     * The save label is drawn in the text1 colour at 16 sp, one size above the service screen's
     * title.
     */
    val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text("СОХРАНИТЬ", color = colorResource(R.color.text1), fontSize = 16.sp)
    }

    /**
     * Each preview creates its own BasSharedViewModel from a new Application() and renders the
     * settings view with it.
     */
    val preview1: @Composable () -> Unit = {
        val sharedViewModel = BasSharedViewModel(Application())
        BasSensorSettingsView(sharedViewModel)
    }

    val preview2: @Composable () -> Unit = {
        val sharedViewModel = BasSharedViewModel(Application())
        BasSensorSettingsView(sharedViewModel)
    }

    val preview3: @Composable () -> Unit = {
        val sharedViewModel = BasSharedViewModel(Application())
        BasSensorSettingsView(sharedViewModel)
    }
}
