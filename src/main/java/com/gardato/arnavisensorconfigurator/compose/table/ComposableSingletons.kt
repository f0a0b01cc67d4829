/*
 * Keeps composable lambdas as fields of one object, so each lambda is created once and can be
 * passed on as title, label or preview content. The top bar fills the width with the secondary
 * color, adds status bar padding and centers its title. The save and send labels take a RowScope
 * receiver, while the comment label is a plain lambda. Each preview renders
 * FuelTableSensorTableView with a new BlsSharedViewModel.
 */
package com.gardato.arnavisensorconfigurator.compose.table

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

object ComposableSingletons {
    //Top
    internal val topBarTitle: @Composable () -> Unit = {
        Box(modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(vertical = 18.dp, horizontal = 0.dp), contentAlignment = Alignment.TopStart,) {
            // Align.Center on the child overrides the box's TopStart content alignment, so the
            // title sits in the middle.
            Text("ТАРИРОВОЧНАЯ ТАБЛИЦА", modifier = Modifier
                .align(Alignment.Center),
                color = colorResource(R.color.text1),
                fontSize = 18.sp,
            )
        }
    }

    internal val commentLabel: @Composable () -> Unit = {
        Text("Комментарий", color = colorResource(R.color.text1), fontSize = 13.sp)
    }
    /**
     * The RowScope receiver lets this be passed where row content is expected, even though the
     * text ignores the scope.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить", color = colorResource(R.color.text1), fontSize = 13.sp)
    }
    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Text("Отправить", color = colorResource(R.color.text1), fontSize = 13.sp)
    }

    // Preview
    internal val preview1: @Composable () -> Unit = {
        FuelTableSensorTableView(
            BlsSharedViewModel(Application()),
        )
    }
    /**
     * Same content as preview1, and it builds its own view model on a directly constructed
     * Application.
     */
    internal val preview2: @Composable () -> Unit = {
        FuelTableSensorTableView(
            BlsSharedViewModel(Application())
        )
    }
    internal val preview3: @Composable () -> Unit = {
        FuelTableSensorTableView(
            BlsSharedViewModel(Application()),
        )
    }
}
