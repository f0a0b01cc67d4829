package com.gardato.arnavisensorconfigurator.compose.bgs.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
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
import com.gardato.arnavisensorconfigurator.state.BgsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.BgsSensorSharedState

val emptyLambda: () -> Unit = {  }

val emptyLambda1: () -> Unit = {  }

val emptyLambda2: () -> Unit = {  }

/**
 * Reads the current value. Called during composition it subscribes the caller to changes; called
 * from a click handler it only reads the value at tap time.
 */
private val sharedStateGeneration = fun (
    sharedUiState: State<BgsSensorSharedState>,
): BgsSensorSharedState {
    return sharedUiState.value
}

private val settingsStateGeneration = fun (
    settingsUiState: State<BgsSensorSettingsViewState>,
): BgsSensorSettingsViewState {
    return settingsUiState.value
}

private val needAuthShowAssignment = fun (
    isNeedAuthShow: MutableState<Boolean>,
    value: Boolean,
) {
    isNeedAuthShow.value = value
}

private val needAuthShowRead = fun (
    isNeedAuthShow: MutableState<Boolean>,
): Boolean {
    return isNeedAuthShow.value
}

@Composable
fun SettingsHeader(sharedUiState: State<BgsSensorSharedState>, isShowAuthDialog: MutableState<Boolean>) {
    // Background comes before statusBarsPadding and padding, so the header color also fills the
    // status bar area and both 10 dp margins.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10 .dp, bottom = 10 .dp),
        contentAlignment = Alignment.TopStart) {
        // The tap that opens the auth dialog comes from the clickable on the icon inside, not from
        // this onClick; the Button gives the fixed 50×40 dp area and transparent colors.
        Button(onClick = { }, modifier = Modifier
            .align(Alignment.CenterStart)
            .width(50 .dp)
            .height(40 .dp), colors = ButtonDefaults.buttonColors(
            containerColor = Color .Transparent,
            disabledContainerColor = Color .Transparent
        ), contentPadding = PaddingValues(
            0 .dp)) {
            ButtonIcon(sharedUiState, isShowAuthDialog)
        }
        Text(text = "НАСТРОЙКИ", modifier = Modifier.align(Alignment.Center), color = colorResource(R.color.text1), fontSize = 18 .sp)
    }
}

@Composable
fun RowScope.ButtonIcon(sharedUiState: State<BgsSensorSharedState>, isShowAuthDialog: MutableState<Boolean>) {
    // A null isPasswordConfirmed counts as not confirmed, so the locked icon shows unless the flag
    // is exactly true. Reading the state here during composition makes the icon recompose when the
    // flag changes.
    Image(painter = painterResource(
        if (sharedStateGeneration(sharedUiState).isPasswordConfirmed == true) R.drawable.settings_unlocked
        else R.drawable.settings_locked
    ), contentDescription = null, modifier = Modifier.clickable {
        // The auth dialog is only offered while the password is not confirmed
        if (sharedStateGeneration(sharedUiState).isPasswordConfirmed != true) {
            isShowAuthDialog.value = true
        }
    })
}

@Composable
fun NavigationBarSection(onMainClick: () -> Unit, onServiceClick: () -> Unit) {
    SensorNavigationBarView(isSelectedIndex = 1, onMainClick = { onMainClick() }, onServiceClick = { onServiceClick() })
}
