package com.gardato.arnavisensorconfigurator.compose.bas.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.data.TrainingModeDescriptionTrianglePosition
import com.gardato.arnavisensorconfigurator.data.TrainingModeElement
import com.gardato.arnavisensorconfigurator.state.BasSensorSharedState

// Top bar of the screen: a back button on the left and the screen title in the center.
@Composable
private fun BasSensorTopBar(
    onBackClick: () -> Unit
) {
    // The background comes before statusBarsPadding, so the color reaches under the status bar.
    // The 10 dp padding is then added below the inset.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp)
    ) {
        // With a transparent container and no content, the button is an invisible 50×40 dp tap
        // target at the start edge.
        Button(
            onClick = { onBackClick() },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
        }

        // Aligned to the Box center rather than placed after the button, so the title stays
        // centered whatever the button's width.
        Text(
            text = "ТЕКУЩИЕ ДАННЫЕ",
            color = colorResource(R.color.text1),
            fontSize = 18.sp,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

// Bottom navigation row; in training mode it registers its bounds as the "bottomBar" element.
@Composable
private fun BasSensorNavigationRow(
    sharedUiState: State<BasSensorSharedState>,
    manualElements: MutableMap<String, TrainingModeElement>,
    onSettingsClick: () -> Unit,
    onServiceClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .onGloballyPositioned {
                // Registers only while the manual is shown and detectionModeValue is 0. Otherwise
                // the map is left as it is, so an entry written earlier is kept. The callback runs
                // on every layout pass and overwrites the same key, so the stored bounds follow
                // any relayout.
                if (sharedUiState.value.isShowManualSensor && sharedUiState.value.detectionModeValue == 0) {
                    // positionInRoot gives root coordinates, so the overlay can line up with the
                    // row wherever it sits. The entry is step 1 of the training order.
                    manualElements["bottomBar"] = TrainingModeElement(
                        size = it.size,
                        offset = it.positionInRoot(),
                        descriptionText = "Три основных рабочих экрана.\nПереключение осуществляется вкладками.",
                        trianglePosition = TrainingModeDescriptionTrianglePosition.BOTTOM_TRIPLE,
                        step = 1
                    )
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        SensorNavigationBarView(
            0,
            onSettingsClick = onSettingsClick,
            onServiceClick = onServiceClick
        )
    }
}
