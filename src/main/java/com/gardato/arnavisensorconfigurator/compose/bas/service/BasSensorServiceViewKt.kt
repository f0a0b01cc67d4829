package com.gardato.arnavisensorconfigurator.compose.bas.service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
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
import com.gardato.arnavisensorconfigurator.state.BasSensorSharedState

// Top bar of the service screen: the lock icon opens the auth dialog until the password is confirmed.
@Composable
private fun HeaderBar(
    sharedUiState: State<BasSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>
) {
    // Background comes before statusBarsPadding, so the bar's colour extends under the status bar
    // while its content sits below it.
    Box(
        Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp)
    ) {
        // The button's own onClick is empty, so taps only act through the clickable image inside
        // it. Transparent colours and zero padding leave only the icon visible.
        Button(
            onClick = {},
            Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                disabledContainerColor = Color.Transparent,
                containerColor = Color.Transparent
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            Image(
                painterResource(if (sharedUiState.value.isPasswordConfirmed == true) R.drawable.settings_unlocked
                else R.drawable.settings_locked),
                contentDescription = null,
                modifier = Modifier.clickable {
                    // Null counts as not confirmed, so the dialog can open both before any check
                    // and after a failed one. Once confirmed, taps do nothing, and this handler
                    // never resets the flag.
                    if (sharedUiState.value.isPasswordConfirmed != true) {
                        isShowAuthDialog.value = true
                    }
                },
            )
        }

        Text(
            "СЕРВИСНОЕ МЕНЮ",
            Modifier.align(Alignment.Center),
            color = colorResource(R.color.text1),
            fontSize = 18.sp
        )
    }
}

@Composable
private fun SensorNavigationBarContent(
    onMainClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    SensorNavigationBarView(
        sensorType = 2,
        onMainClick = onMainClick,
        onSettingsClick = onSettingsClick
    )
}
