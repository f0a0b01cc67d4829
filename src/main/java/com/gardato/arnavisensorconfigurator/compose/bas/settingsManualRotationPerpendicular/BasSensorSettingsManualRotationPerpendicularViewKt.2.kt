package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationPerpendicular

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

@Preview
@Composable
fun BasSensorSettingsManualRotationPerpendicularViewPreview() {
    // The app theme gives the preview the app's colors and typography. The empty callbacks make
    // cancel and confirm do nothing here.
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualRotationPerpendicularView(
            onCancelEvent = {},
            onConfirmEvent = {}
        )
    }
}

/**
 * Renders the same view at the Pixel 3A XL device size, so its layout can be checked at a second
 * screen size.
 */
@Preview(device = Devices.PIXEL_3A_XL)
@Composable
fun BasSensorSettingsManualRotationPerpendicularViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualRotationPerpendicularView(
            onCancelEvent = {},
            onConfirmEvent = {}
        )
    }
}
