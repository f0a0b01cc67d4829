/*
 * Draws a rounded, half-transparent dark banner row with a message saying authorization is needed
 * and a blue tappable label that calls the supplied callback. The two previews render the banner
 * inside the app theme, using the default no-op callback.
 */
package com.gardato.arnavisensorconfigurator.compose.needAuth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

@Composable
fun NeedAuthView(onAuthClick: () -> Unit = {}) {
    // Modifier order matters: the first 15dp horizontal padding comes before clip and background,
    // so it acts as an outer margin, while the later padding sits inside the dark rounded area.
    Row(
        modifier = Modifier
            .padding(horizontal = 15.dp)
            .clip(shape = MaterialTheme.shapes.medium)
            .background(Color.Black.copy(alpha = 0.5f))
            .padding(horizontal = 20.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "Необходима авторизация",
            color = colorResource(R.color.text1),
            fontSize = 14.sp,
        )

        // With fill set to true, the weighted spacer takes all leftover width, pushing the second
        // label to the far right.
        Spacer(Modifier.weight(1f, true))

        // Only this label reacts to taps; with the default empty lambda, a tap does nothing.
        Text(
            text = "Авторизация",
            modifier = Modifier.clickable(onClick = onAuthClick),
            color = colorResource(R.color.blue),
            fontSize = 14.sp,
        )
    }
}

@Preview(showBackground = true)
@Composable
fun NeedAuthViewPreview() {
    ArnaviSensorConfiguratorTheme {
        NeedAuthView()
    }
}

/**
 * Uses the same default arguments and no size settings, so it renders like the preview above.
 */
@Preview(showBackground = true)
@Composable
fun NeedAuthViewSmallPreview() {
    ArnaviSensorConfiguratorTheme() {
        NeedAuthView()
    }
}
