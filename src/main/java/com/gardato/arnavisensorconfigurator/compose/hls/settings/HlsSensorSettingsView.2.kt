package com.gardato.arnavisensorconfigurator.compose.hls.settings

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
import com.gardato.arnavisensorconfigurator.state.HlsSensorSharedState

/**
 * This only ever sets isShowAuthDialog to true and never clears it.
 */
@Composable
private fun HlsSensorHeader(
    sharedUiState: State<HlsSensorSharedState>,
    isShowAuthDialog: MutableState<Boolean>
) {
    // The background comes before statusBarsPadding, so the colour also fills the status bar area
    // while the content starts below it, plus 10dp top and bottom.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The button's own onClick does nothing. Taps are handled by the clickable on the Image,
        // and the button only gives size and a transparent background.
        Button(
            onClick = {},
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, disabledContainerColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp)
        ) {
            // isPasswordConfirmed is compared with true, so a null value counts as not confirmed
            // and shows the locked icon.
            val confirmed = sharedUiState.value.isPasswordConfirmed == true

            // Tapping the lock icon asks for the password until it has been confirmed
            val onClick = remember(sharedUiState) {
                { if (sharedUiState.value.isPasswordConfirmed != true) isShowAuthDialog.value = true }
            }
            Image(
                painter = painterResource(if (confirmed) R.drawable.settings_unlocked else R.drawable.settings_locked),
                contentDescription = null,
                modifier = Modifier.clickable(onClick = onClick)
            )
        }
        Text(
            text = "НАСТРОЙКИ",
            color = colorResource(R.color.text1),
            fontSize = 18.sp,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

@Composable
private fun NavigationBarSection(
    onMainClick: () -> Unit,
    onServiceClick: () -> Unit,
    onTableClick: () -> Unit
) {
    // The index is fixed at 1, so this bar always shows the same item as selected here.
    FuelTableSensorNavigationBarView(
        selectedItemIndex = 1,
        onClickMain = onMainClick,
        onClickService = onServiceClick,
        onClickTable = onTableClick
    )
}
