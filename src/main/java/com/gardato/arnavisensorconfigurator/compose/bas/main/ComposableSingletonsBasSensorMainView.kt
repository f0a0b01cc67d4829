/*
 * Keeps composable lambdas as single stored instances: a back-arrow icon and a "калибровка" button
 * label, both tinted with R.color.text1, plus three identical previews of BasSensorMainView. Each
 * private lambda is created once and returned by a public getter, so every caller gets the same
 * instance.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.main

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel

@Suppress("unused", "FunctionName")
internal object ComposableSingletonsBasSensorMainView {

    private val arrowBackIconContent: @Composable RowScope.() -> Unit = {
    Icon(
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = null,
                tint = colorResource(R.color.text1)
                )
        }

    /**
     * Fixed label at 14 sp in the same text1 color as the back icon.
     */
    private val calibrationButtonTextContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "калибровка",
            color = colorResource(R.color.text1),
            fontSize = 14.sp,
        )
    }

    /**
     * The view model is built inside the lambda body without remember, so every run of this lambda
     * creates a new BasSharedViewModel from a fresh Application.
     */
    private val previewFirstContent: @Composable (() -> Unit) = {
        val mockBasMainSharedViewModel = BasSharedViewModel(Application())
        BasSensorMainView(viewModel = mockBasMainSharedViewModel)
    }

    private val previewSecondContent: @Composable (() -> Unit) = {
        val mockBasMainSharedViewModel = BasSharedViewModel(Application())
        BasSensorMainView(viewModel = mockBasMainSharedViewModel)
    }

    private val previewThirdContent: @Composable (() -> Unit) = {
        val mockBasMainSharedViewModel = BasSharedViewModel(Application())
        BasSensorMainView(viewModel = mockBasMainSharedViewModel)
    }

    /**
     * Each getter returns the stored private lambda rather than building a new one on each access.
     */
    val previewFirst: @Composable (() -> Unit)
        get() = previewFirstContent

    val previewSecond: @Composable (() -> Unit)
        get() = previewSecondContent

    val previewThird: @Composable (() -> Unit)
        get() = previewThirdContent

    /**
     * The RowScope receiver means these lambdas can only be passed where Row-scoped content is
     * expected, such as a button's content slot.
     */
    val `arrowBackIcon`:@Composable RowScope.() -> Unit
        get() = arrowBackIconContent

    val `calibrationButtonText`:@Composable RowScope.() -> Unit
        get() = calibrationButtonTextContent
}
