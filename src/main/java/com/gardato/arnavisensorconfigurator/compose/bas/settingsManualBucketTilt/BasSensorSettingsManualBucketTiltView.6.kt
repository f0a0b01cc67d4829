package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucketTilt

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

// Preview composables for the manual bucket tilt sensor settings screen.

@Preview(showBackground = true)
@Composable
fun BasSensorSettingsManualBucketViewPreview(){
    ArnaviSensorConfiguratorTheme {
        // Cancel and confirm are no-ops because previews only render.
        BasSensorSettingsManualBucketTiltView(onCancelEvent = {}, onConfirmEvent = {}, reverse = false)
    }
}


/**
 * The 650dp height previews the layout on a short screen, also with reverse set to true.
 */
@Preview(showBackground = true, heightDp = 650)
@Composable
fun BasSensorSettingsManualBucketViewSmallPreview(){
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualBucketTiltView(onCancelEvent = {}, onConfirmEvent = {}, reverse = true)
    }
}
