/*
 * Provides a fixed-text save label for use inside a Row, plus three identical design-time previews
 * that each render BgsSensorSettingsView with a freshly built BgsSharedViewModel.
 */
package com.gardato.arnavisensorconfigurator.compose.bgs.settings

import android.app.Application

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel

@Composable
fun RowScope.SaveLabel(){
    // The color comes from the text1 resource and the size is fixed at 16 sp, independent of any
    // surrounding text style.
    Text(
        text = "СОХРАНИТЬ",
        color = colorResource(id = R.color.text1),
        fontSize = 16.sp
    )
}

@Preview
@Composable
fun BgsSensorSettingsPreview() {
    // Each preview constructs its own view model around a new Application instance, so the
    // previews share no state.
    BgsSensorSettingsView(BgsSharedViewModel(Application()))
}

@Preview
@Composable
fun BgsSensorSettingsPreview2() {
    BgsSensorSettingsView(BgsSharedViewModel(Application()))
}

@Preview
@Composable
fun BgsSensorSettingsPreview3() {
    BgsSensorSettingsView(BgsSharedViewModel(Application()))
}
