package com.gardato.arnavisensorconfigurator.compose.extension

import androidx.compose.ui.tooling.preview.Preview

/**
 * Multipreview for the extension composables: a narrow and a wide width, so the shrinking text
 * shows both ways.
 */
@Preview(name = "narrow", widthDp = 150, showBackground = true)
@Preview(name = "wide", widthDp = 400, showBackground = true)
annotation class ExtensionPreview
