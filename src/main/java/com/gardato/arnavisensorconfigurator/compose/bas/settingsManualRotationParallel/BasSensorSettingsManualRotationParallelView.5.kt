package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualRotationParallel

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

@Preview(showBackground = true)
@Composable
fun BasSensorSettingsManualRotationParallelViewPreview() = ArnaviSensorConfiguratorTheme {
    // Callbacks are empty, so the buttons do nothing in preview.
    BasSensorSettingsManualRotationParallelView(
        onCancelEvent = {},
        onConfirmEvent = {},
        reverse = false
    )
}

/**
 * Same view limited to 350 dp of height, showing how the layout fits a short screen.
 */
@Preview(heightDp = 350)
@Composable
fun BasSensorSettingsManualRotationParallelViewSmallPreview() = ArnaviSensorConfiguratorTheme {
    BasSensorSettingsManualRotationParallelView(
        onCancelEvent = {},
        onConfirmEvent = {},
        reverse = false
    )
}
