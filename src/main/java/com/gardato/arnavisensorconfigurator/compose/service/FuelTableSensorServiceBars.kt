/*
 * Builds the service screen's header and bottom navigation in Jetpack Compose, with small helpers
 * that read and write their state. ServiceViewTopBar reads the shared sensor state to pick a
 * locked or unlocked icon. When that icon is tapped while the password is not confirmed, it raises
 * the caller's auth-dialog flag. ServiceViewNavigationBar hands its three callbacks to the shared
 * navigation bar and fixes which entry is selected.
 */
package com.gardato.arnavisensorconfigurator.compose.service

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.navigationBar.FuelTableSensorNavigationBarView
import com.gardato.arnavisensorconfigurator.state.FuelSensorSharedState

// Empty click actions, state accessors, the header box with its auth icon and title,
// and the navigation bar wrapper of the service view.

internal fun noOpAction1() = Unit
internal fun noOpAction2() = Unit
internal fun noOpAction3() = Unit
internal fun noOpAction4() = Unit
internal fun noOpAction5() = Unit

/**
 * Reading value inside a composable subscribes that composition to the shared state, so the icon
 * recomposes when confirmation changes.
 */
private fun sharedUiStateOf(state: State<FuelSensorSharedState>): FuelSensorSharedState = state.value

private fun isNeedAuthShow(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writing the flag recomposes every reader of the same MutableState, such as a dialog shown from
 * it.
 */
internal fun setNeedAuthShow(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun buttonClickAction(): Unit = Unit

@Composable
internal fun ServiceViewTopBar(
    sharedUiState: State<FuelSensorSharedState>, isShowAuthDialog: MutableState<Boolean>
) {
    // Background comes before statusBarsPadding, so the colour also fills the status bar area. The
    // 10dp gaps are added below that inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp), contentAlignment = Alignment.TopStart
    ) {
        // The button itself does nothing on press. Only the image inside reacts to taps.
        Button(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp), onClick = remember { ::buttonClickAction }, colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
            ), contentPadding = PaddingValues(0.dp)
        ) {
            // Tapping the lock icon asks for the password unless it is already confirmed
            val onImageClick = remember(sharedUiState) {
                {
                    // The lambda is remembered per State object but reads value at click time, so
                    // it sees the current confirmation. A null counts as unconfirmed: null or
                    // false opens the dialog, and true does nothing.
                    val isPasswordConfirmed = sharedUiStateOf(sharedUiState).isPasswordConfirmed
                    if (isPasswordConfirmed != true) {
                        // This line only ever sets the flag to true. Clearing it is up to whoever
                        // owns isShowAuthDialog.
                        isShowAuthDialog.value = true
                    }
                }
            }
            // It uses the same true-only check as the click, so a null state shows the locked icon
            // and opens the dialog.
            Image(
                modifier = Modifier.clickable(onClick = onImageClick), painter = painterResource(
                    if (sharedUiStateOf(sharedUiState).isPasswordConfirmed == true) {
                        R.drawable.settings_unlocked
                    } else {
                        R.drawable.settings_locked
                    }
                ), contentDescription = null
            )
        }
        Text(
            modifier = Modifier.align(Alignment.Center),
            text = "СЕРВИСНОЕ МЕНЮ",
            fontSize = 18.sp,
            color = colorResource(R.color.text1)
        )
    }
}

@Composable
internal fun ServiceViewNavigationBar(
    onMainClick: () -> Unit, onSettingsClick: () -> Unit, onTableClick: () -> Unit
) {
    // The selected index is fixed, so this view always highlights the same entry. The callbacks
    // are passed by name.
    FuelTableSensorNavigationBarView(
        selectedIndex = 3,
        onSettingsClick = onSettingsClick,
        onMainClick = onMainClick,
        onTableClick = onTableClick
    )
}
