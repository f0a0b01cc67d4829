/*
 * Builds the top status bar and the bottom navigation bar for the BLS sensor settings screen. The
 * status bar reads the shared state's isPasswordConfirmed flag to choose a locked or unlocked
 * icon. Tapping the icon sets the caller-owned isShowAuthDialog flag, but only while the password
 * is unconfirmed. The navigation section passes its three callbacks through with a fixed selected
 * index. Small helpers unwrap State objects to their current values.
 */
package com.gardato.arnavisensorconfigurator.compose.bls.settings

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
import com.gardato.arnavisensorconfigurator.compose.navigationBar.FuelTableSensorNavigationBarView
import com.gardato.arnavisensorconfigurator.state.BlsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.BlsSensorSharedState

internal fun emptyAction1() {}

internal fun emptyAction2() {}

internal fun emptyAction3() {}
internal fun emptyAction4() {}

/**
 * Reading value inside composition subscribes the caller to recomposition, while reading it inside
 * a click lambda gets the value at the moment of the tap.
 */
internal fun sharedUiStateOf(state: State<BlsSensorSharedState>): BlsSensorSharedState {
    return state.value
}

internal fun settingsUiStateOf(state: State<BlsSensorSettingsViewState>): BlsSensorSettingsViewState {
    return state.value
}

@Composable
internal fun statusBarSection(
    sharedUiState: State<BlsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // onClick is empty because the tap is handled by the Image's clickable below, so the
        // Button only gives a 50 by 40 dp transparent hit area with no padding.
        Button(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            contentPadding = PaddingValues(0.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent
            ),
            onClick = {}
        ) {
            // The lock icon asks for the password only while settings are still locked
            Image(
                modifier = Modifier
                    .clickable {
                        // The flag is read when the tap happens, not when the lambda was created,
                        // so a confirmation made after composition is respected.
                        val isPassConfirmed =
                            sharedUiStateOf(sharedUiState).isPasswordConfirmed
                        // Comparing with != true treats null like false: null or false opens the
                        // dialog, and only true leaves it closed.
                        if (isPassConfirmed != true) isShowAuthDialog.value = true
                    },
                painter = painterResource(
                    if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                        R.drawable.settings_unlocked
                    } else {
                        R.drawable.settings_locked
                    }
                ),
                contentDescription = null
            )
        }

        // The title shares the Box with the button and is centred independently, so it stays in
        // the middle whatever the button's width.
        Text(
            text = "НАСТРОЙКИ",
            modifier = Modifier.align(Alignment.Center),
            color = colorResource(R.color.text1),
            fontSize = 18.sp
        )
    }
}

@Composable
internal fun navigationBarSection(
    onMainClick: () -> Unit,
    onServiceClick: () -> Unit,
    onTableClick: () -> Unit,
) {
    // Holds no state of its own and forwards every callback unchanged, with the selected index
    // fixed at 1.
    FuelTableSensorNavigationBarView(
        selectedIndex = 1,
        onMainClick = onMainClick,
        onServiceClick = onServiceClick,
        onTableClick = onTableClick
    )
}
