/*
 * Provides a back-arrow icon for use inside a Row, plus three identical design-time previews that
 * each render BlsSensorMainView with a new BlsSharedViewModel.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.main

import android.app.Application

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel

@Composable
fun RowScope.BackIcon(){
    // With contentDescription null, accessibility services announce nothing for this icon; its
    // text1 tint is the same color resource that SaveLabel uses for its text.
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = null,
        tint = colorResource(id = R.color.text1),
    )
}

@Preview
@Composable
fun BlsSensorMainPreview() {
    // Each call builds a separate view model on a fresh Application, so no preview sees another's
    // state.
    BlsSensorMainView(BlsSharedViewModel(Application()))
}

@Preview
@Composable
fun BlsSensorMainPreview2() {
    BlsSensorMainView(BlsSharedViewModel(Application()))
}

@Preview
@Composable
fun BlsSensorMainPreview3() {
    BlsSensorMainView(BlsSharedViewModel(Application()))
}
