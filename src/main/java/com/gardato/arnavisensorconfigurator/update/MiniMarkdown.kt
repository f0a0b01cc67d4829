/*
 * Renders a markdown string as a Compose column with one Text per source line. Blank lines become
 * small spacers, lines starting with '#' become bold headings, and lines beginning with "- " or "*
 * " become bullet items. Every other line is shown as plain text. Each line's text goes through
 * parseInline, which styles asterisk-delimited spans.
 */
package com.gardato.arnavisensorconfigurator.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val boldRegex = Regex("\\*\\*(.+?)\\*\\*")
/**
 * Non-greedy, so each span ends at the nearest closing asterisk.
 */
private val italicRegex = Regex("\\*(.+?)\\*")

/** Renders a small subset of markdown (headings, bullets, emphasis) natively. */
@Composable
fun MiniMarkdownText(markdown: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (line in markdown.lines()) {
            val l = line.trimEnd()
            when {
                l.isBlank() -> Text("", fontSize = 6.sp)
                l.startsWith("#") -> {
                    // The level is capped at 3, so "##" gives 19-4=15sp and "#####" gives 13sp.
                    val level = l.takeWhile { it == '#' }.length.coerceAtMost(3)
                    val text = l.dropWhile { it == '#' }.trim()
                    Text(
                        parseInline(text),
                        Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        color,
                        fontSize = (19 - level * 2).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Only the bullet check trims leading spaces, so an indented "- x" is a bullet but
                // an indented "# x" falls through to plain text.
                l.trimStart().startsWith("- ") || l.trimStart().startsWith("* ") -> {
                    // drop(2) removes the marker and its space.
                    val text = l.trimStart().drop(2).trim()
                    Text(
                        buildAnnotatedString { append("•  "); append(parseInline(text)) },
                        Modifier.fillMaxWidth().padding(start = 6.dp, top = 1.dp, bottom = 1.dp),
                        color,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                }
                else -> Text(parseInline(l), Modifier.fillMaxWidth(), color, fontSize = 14.sp, lineHeight = 19.sp)
            }
        }
    }
}

/** Parses `**bold**` and `*italic*` inline spans. */
fun parseInline(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    val n = text.length
    while (i < n) {
        val bold = boldRegex.find(text, i)
        val italic = italicRegex.find(text, i)
        val next = when {
            // Ties go to bold. For "**a**" both regexes match at 0, with italic taking "**a*" and
            // group "*a". Preferring bold yields "a" in bold.
            bold != null && (italic == null || bold.range.first <= italic.range.first) -> bold
            else -> italic
        }
        if (next == null) { append(text.substring(i)); break }
        append(text.substring(i, next.range.first))
        // Identity comparison tells which regex produced the chosen match.
        val style = if (next === bold) SpanStyle(fontWeight = FontWeight.Bold)
        else SpanStyle(fontStyle = FontStyle.Italic)
        pushStyle(style)
        append(next.groupValues[1])
        pop()
        // Resumes after the closing asterisks, and since every match spans at least three
        // characters, i always advances.
        i = next.range.last + 1
    }
}
