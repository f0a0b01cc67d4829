package com.gardato.arnavisensorconfigurator.compose.brs.service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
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
import com.gardato.arnavisensorconfigurator.state.BrsSensorSharedState

private val emptyAction1: () -> Unit = {}

private val emptyAction2: () -> Unit = {}

private val emptyAction3: () -> Unit = {}

private val emptyAction4: () -> Unit = {}

private fun sharedUiStateValue(sharedUiState: State<BrsSensorSharedState>): BrsSensorSharedState =
    sharedUiState.value

private fun needAuthShowValue(isNeedAuthShow: MutableState<Boolean>): Boolean =
    isNeedAuthShow.value

private fun setNeedAuthShow(
    isNeedAuthShow: MutableState<Boolean>,
    value: Boolean
): Unit {
    isNeedAuthShow.value = value
}

@Composable
private fun ServiceHeader(
    sharedUiState: State<BrsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>
) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp)
    ) {
        // Both container colors are transparent so only the icon shows, whether the button is
        // enabled or not. Zero content padding leaves the whole 50×40 dp for the icon.
        Button(
            onClick = emptyAction5,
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
            SettingsIconButtonContent(sharedUiState, isShowAuthDialog)
        }

        // The title is centred in the full-width box, independent of the button at the start edge.
        Text(
            modifier = Modifier.align(Alignment.Center),
            text = "СЕРВИСНОЕ МЕНЮ",
            fontSize = 18.sp,
            color = colorResource(R.color.text1)
        )
    }
}

private val emptyAction5: () -> Unit = {}

@Composable
private fun RowScope.SettingsIconButtonContent(
    sharedUiState: State<BrsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>
) {
    // A null confirmation flag falls back to false, so the locked icon shows until the shared
    // state reports true.
    val isPasswordConfirmed = sharedUiState.value.isPasswordConfirmed ?: false
    val iconRes = if (isPasswordConfirmed) {
        R.drawable.settings_unlocked
    } else {
        R.drawable.settings_locked
    }
    Image(
        painter = painterResource(iconRes),
        modifier = Modifier.clickable {
            // The tap is handled here on the image, not by the button's onClick.
            showAuthDialogIfNotConfirmed(isShowAuthDialog, sharedUiState)
        },
        contentDescription = null
    )
}

// Asks for the password only while it has not been confirmed yet.
private fun showAuthDialogIfNotConfirmed(
    isShowAuthDialog: MutableState<Boolean>,
    sharedUiState: State<BrsSensorSharedState>
) {
    // Null counts as not confirmed, so the dialog opens on both false and null. Once the password
    // is confirmed, a tap changes nothing.
    if (sharedUiState.value.isPasswordConfirmed != true) {
        isShowAuthDialog.value = true
    }
}

@Composable
private fun NavigationBarSection(
    onMainClick: () -> Unit,
    onSettingsClick: () -> Unit
) = SensorNavigationBarView(
    2,
    onMainClick = onMainClick,
    onSettingsClick = onSettingsClick
)
