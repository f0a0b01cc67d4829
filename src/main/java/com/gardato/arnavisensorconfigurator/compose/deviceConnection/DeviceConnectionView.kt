/*
 * Shows a modal "connecting" overlay: a dimmed full-screen layer with a centred card holding a
 * spinner, a step label and a back button. The caller picks which of two step labels appears and
 * receives back-button presses through a callback. The preview renders it inside the app theme.
 */
package com.gardato.arnavisensorconfigurator.compose.deviceConnection

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Both parameters have defaults, so the view can be called with no arguments; only the label
 * depends on isSecondStep.
 */
@Composable
fun DeviceConnectionView(isSecondStep: Boolean = false, onBackClick: () -> Unit = {}) {
    // The outer column fills the screen with a 30% black tint and centres the card both ways.
    Column(
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.3f))
            .fillMaxSize()
            // Swallows presses so the content underneath the overlay can't be touched
            .pointerInput(Unit) { detectTapGestures(onPress = { }) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clip comes before background so the card colour gets rounded corners. Padding comes
        // before width, so the 200dp is the content width and the card ends up 240dp wide.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(3.dp))
                .background(colorResource(R.color.secondary))
                .padding(20.dp)
                .width(200.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is passed, so the spinner spins indefinitely at a fixed 30dp size.
            CircularProgressIndicator(
                modifier = Modifier.padding(vertical = 5.dp).height(30.dp).width(30.dp),
                color = MaterialTheme.colorScheme.primary,
                trackColor = Color.White
            )
            // A false value gives the step 1/2 label and a true value gives step 2/2.
            Text(
                text = if (isSecondStep.not())
                    "Подключение к устройству (1/2)"
                else
                    "Запрос параметров устройства (2/2)",
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Since the overlay swallows presses, this button is the only way to leave the
            // overlay.
            Button(
                onClick = { onBackClick() },
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.primary_variant),
                    contentColor = colorResource(R.color.blue)
                )
            ) { Text(text = "Назад") }
        }
    }
}

/**
 * Uses the default arguments, so only the first-step state is previewed.
 */
@Preview
@Composable
fun DeviceConnectionViewPreview() {
    ArnaviSensorConfiguratorTheme {
        DeviceConnectionView()
    }
}
