package com.gardato.arnavisensorconfigurator.compose.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.gardato.arnavisensorconfigurator.R
import kotlinx.coroutines.delay

/**
 * The app icon on the primary background; after a short pause it asks for the location
 * permissions, and InitView moves on to the device search.
 */
@Composable
fun SplashView(onRequestLocationPermissions: () -> Unit = {}) {
    LaunchedEffect(Unit) {
        delay(1000)
        onRequestLocationPermissions()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary)),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size(150.dp)
        )
    }
}
