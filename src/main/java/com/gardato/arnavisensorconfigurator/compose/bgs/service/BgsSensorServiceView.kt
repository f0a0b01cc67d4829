package com.gardato.arnavisensorconfigurator.compose.bgs.service

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.state.BgsSensorSharedState

@Composable
private fun ServiceHeader(
    sharedUiState: State<BgsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.secondary))
                .statusBarsPadding()
                .padding(top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The button only frames the icon, and its own onClick is empty, so taps are handled by
        // the image's clickable; zero content padding keeps the icon inside the 50×40 dp box.
        Button(
            onClick = {},
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .width(50.dp)
                    .height(40.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                ),
            contentPadding = PaddingValues(0.dp),
        ) {
            Image(
                painterResource(
                    if (sharedUiState.value.isPasswordConfirmed == true) {
                        R.drawable.settings_unlocked
                    } else {
                        R.drawable.settings_locked
                    },
                ),
                contentDescription = null,
                modifier =
                    Modifier
                        .clickable(
                            onClick = {
                                // Ask for the service password only while it is not yet confirmed
                                if (sharedUiState.value.isPasswordConfirmed != true) {
                                    isShowAuthDialog.value = true
                                }
                            },
                        ),
            )
        }
        // The title is aligned to the centre of the whole Box, so the icon button at the start
        // does not shift it.
        Text(
            text = "СЕРВИСНОЕ МЕНЮ",
            modifier =
                Modifier
                    .align(Alignment.Center),
            color = colorResource(R.color.text1),
            fontSize = 18.sp,
        )
    }
}

@Composable
private fun ServiceNavigationBar(
    openMainMenu: () -> Unit,
    openSettingsMenu: () -> Unit,
) {
    SensorNavigationBarView(
        selectedMenuPos = 2,
        openMainMenu = openMainMenu,
        openSettingsMenu = openSettingsMenu,
    )
}
