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
     * Held as object values, so callers reuse one lambda instance instead of allocating one per
     * recomposition.
     */
    val `lambda$_747693324`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "СОХРАНИТЬ",
                color = colorResource(id = R.color.text1),
                fontSize = 16.sp
            )
        }

    /**
     * Each composition of this lambda builds its own view model over a new Application; nothing is
     * shared with the other two.
     */
    val `lambda$_127700045`: @Composable () -> Unit =
        @Composable {
            BtsSensorSettingsView(
                BtsSharedViewModel(Application())
            )
        }

    val `lambda$_1642962970`: @Composable () -> Unit =
        @Composable {
            BtsSensorSettingsView(
                BtsSharedViewModel(Application())
            )
        }

    val `lambda$56113101`: @Composable () -> Unit =
        @Composable {
            BtsSensorSettingsView(
                BtsSharedViewModel(Application())
            )
        }
}
