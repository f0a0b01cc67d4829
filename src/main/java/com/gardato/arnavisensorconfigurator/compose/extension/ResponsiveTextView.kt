/*
 * Renders text that shrinks its font until it fits within maxLines. The font size lives in
 * remembered state, starting at the target size. After each layout, the callback checks whether
 * the last line is ellipsized and, if so, scales the size down. That state change recomposes the
 * text and lays it out again, so shrinking repeats until no ellipsis remains.
 */
package com.gardato.arnavisensorconfigurator.compose.extension

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

@Composable
fun ResponsiveTextView(
    modifier: Modifier = Modifier,
    text: String,
    textAlign: TextAlign = TextAlign.Center,
    textStyle: TextStyle,   //TextStyle includes default target font size
    targetTextSizeHeight: TextUnit = textStyle.fontSize,
    maxLines: Int = 1,
) {
    // Remembered so each shrink builds on the previous size across recompositions.
    val textSize = remember { mutableStateOf(targetTextSizeHeight) }
    // Each step multiplies the size, e.g. 20sp becomes 18sp, then 16.2sp.
    val textShrinkFactor = 0.9f

    // Shrinks the font step by step while the last line is still ellipsized
    val onReady: (TextLayoutResult) -> Unit = { textLayoutResult: TextLayoutResult ->
        val lastLineIndex = textLayoutResult.lineCount - 1
        if (textLayoutResult.isLineEllipsized(lastLineIndex))
            textSize.value *= textShrinkFactor
    }

    // Style fields are passed one by one so the state-driven fontSize overrides the style's own.
    Text(
        text = text,
        textAlign = textAlign,
        color = textStyle.color,
        lineHeight = textStyle.lineHeight,
        fontStyle = textStyle.fontStyle,
        fontWeight = textStyle.fontWeight,
        fontFamily = textStyle.fontFamily,
        fontSize = textSize.value,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = onReady,
        modifier = modifier,
    )
}

@ExtensionPreview
@Composable
fun ResponsiveTextViewPreview() {
    ArnaviSensorConfiguratorTheme {
        // Runs with the default single line and a 20sp target, so the long sentence shrinks.
        ResponsiveTextView(
            text = "This is a long text that will be scaled down to fit the screen",
            textStyle = TextStyle(fontSize = 20.sp)
        )
    }
}
