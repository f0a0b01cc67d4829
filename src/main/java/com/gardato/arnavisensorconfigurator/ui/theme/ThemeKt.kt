/*
 * Applies one fixed dark Material 3 color scheme built from the palette, plus Typography, to the
 * given content, and paints the status bar with that scheme's background color.
 */
package com.gardato.arnavisensorconfigurator.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView

private val DarkColorScheme = darkColorScheme(
    primary = blue2,
    onPrimary = White1,
    secondary = blue2,
    onSecondary = White1,
    tertiary = Green1,
    onTertiary = White1,
    background = Black1,
    onBackground = White1,
    surface = Black2,
    onSurface = White1,
    surfaceVariant = Grey1,
    onSurfaceVariant = Grey2,
    error = red1,
    onError = White1,
    outline = Grey1,
    outlineVariant = Grey1,
    surfaceContainer = Black2,
    surfaceContainerHigh = Grey1,
)

@Composable
fun ArnaviSensorConfiguratorTheme(
    content: @Composable () -> Unit
) {
    // Always dark, whatever the system setting; there is no light scheme.
    val colorScheme = DarkColorScheme
    val view = LocalView.current
    // Skipped in previews, which run in edit mode; elsewhere SideEffect reapplies the color after
    // every successful composition.
    if (!view.isInEditMode) {
        SideEffect {
            // Requires the view's context to be an Activity, or this cast throws.
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
