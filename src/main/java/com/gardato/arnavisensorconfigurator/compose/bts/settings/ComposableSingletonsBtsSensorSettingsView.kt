/*
 * Holds reusable composable lambdas: a text label for a save button and three previews that each
 * render BtsSensorSettingsView. Each preview builds its own BtsSharedViewModel from a new
 * Application instance, so the previews share no state.
 */
package com.gardato.arnavisensorconfigurator.compose.bts.settings

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsBtsSensorSettingsView {
    /**
     * The RowScope receiver means this label can only be invoked inside a row scope, such as a
     * button's content slot.
     */
    val saveButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "СОХРАНИТЬ",
                color = colorResource(id = R.color.text1),
                fontSize = 16.sp
            )
        }

    val preview1: @Composable () -> Unit =
        @Composable {
            // The view model is not remembered, so a new one is created each time this lambda
            // recomposes.
            BtsSensorSettingsView(
                BtsSharedViewModel(Application())
            )
        }

    val preview2: @Composable () -> Unit =
        @Composable {
            BtsSensorSettingsView(
                BtsSharedViewModel(Application())
            )
        }

    val preview3: @Composable () -> Unit =
        @Composable {
            BtsSensorSettingsView(
                BtsSharedViewModel(Application())
            )
        }
}
