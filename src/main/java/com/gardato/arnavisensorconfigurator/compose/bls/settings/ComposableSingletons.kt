/*
 * Holds composable lambdas that are created once as object properties. The button lambdas fill
 * RowScope slots with fixed labels in the text1 color at 16 sp. The three screen lambdas each
 * build a BlsSharedViewModel from a newly constructed Application inside the composable body, with
 * no remember. So each time one of them runs, BlsSensorSettingsView gets a new model and none of
 * its state carries over.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.settings

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.extension.ResponsiveTextView
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

internal object ComposableSingletons {
    val saveButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = "СОХРАНИТЬ", color = colorResource(R.color.text1), fontSize = 16.sp)
    }
    val installButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Установить", modifier = Modifier.padding(horizontal = 10.dp), color = colorResource(R.color.text1), fontSize = 16.sp)
    }
    /**
     * Draws the same content as installButtonLambda but is a separate lambda instance.
     */
    val installButtonLambda2: @Composable RowScope.() -> Unit = {
        Text("Установить", modifier = Modifier.padding(horizontal = 10.dp), color = colorResource(R.color.text1), fontSize = 16.sp)
    }
    /**
     * Unlike the other buttons, this label goes through ResponsiveTextView and is capped at one
     * line.
     */
    val calibrateButtonLambda: @Composable RowScope.() -> Unit = {
        ResponsiveTextView(modifier = Modifier.padding(horizontal = 10.dp), text = "ОТКАЛИБРОВАТЬ БЕЗ ТОПЛИВА", textStyle = TextStyle(color = colorResource(R.color.text1), fontSize = 16.sp), maxLines = 1)
    }
    val settingsScreenLambda1: @Composable () -> Unit = {
        BlsSensorSettingsView(BlsSharedViewModel(Application()))
    }
    val settingsScreenLambda2: @Composable () -> Unit = {
        BlsSensorSettingsView(BlsSharedViewModel(Application()))
    }
    val settingsScreenLambda3: @Composable () -> Unit = {
        BlsSensorSettingsView(BlsSharedViewModel(Application()))
    }
}
