package com.gardato.arnavisensorconfigurator.compose.bts.service

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import com.gardato.arnavisensorconfigurator.state.BtsSensorSharedState

// Empty click handler, the header bar with its authorization icon,
// and the navigation bar of the service menu.
private fun noOp() {}

@Composable
private fun ServiceHeader(
    sharedUiState: State<BtsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The button's own click does nothing; taps are handled by the image's clickable. The
        // button only supplies a fixed 50×40 dp transparent slot with zero content padding.
        Button(
            onClick = ::noOp,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            AuthIcon(
                sharedUiState = sharedUiState,
                isShowAuthDialog = isShowAuthDialog
            )
        }
        Text(
            text = "СЕРВИСНОЕ МЕНЮ",
            modifier = Modifier.align(Alignment.Center),
            color = colorResource(R.color.text1),
            fontSize = 18.sp
        )
    }
}

@Composable
private fun RowScope.AuthIcon(
    sharedUiState: State<BtsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>,
) {
    val needAuthIcon = sharedUiState.value.isPasswordConfirmed
    // Compared with true so that a null state shows the locked icon, the same as false.
    val iconRes = if (needAuthIcon == true) {
        R.drawable.settings_unlocked
    } else {
        R.drawable.settings_locked
    }
    Image(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.clickable {
            // Reads the state again at click time rather than using the value captured for the
            // icon. A confirmed password makes the tap do nothing, while false or null opens the
            // authorization dialog.
            when (sharedUiState.value.isPasswordConfirmed) {
                true -> {}
                false, null -> isShowAuthDialog.value = true
            }
        }
    )
}

@Composable
private fun ServiceNavigationBar(
    onMainClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    SensorNavigationBarView(
        2,
        onMainClick = onMainClick,
        onSettingsClick = onSettingsClick,
    )
}
