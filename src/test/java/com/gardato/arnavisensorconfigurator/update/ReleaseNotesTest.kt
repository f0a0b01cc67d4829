/*
 * Tests ReleaseNotes.pick's language fallback, from exact language to English to the map's first
 * entry, and parseInline's conversion of markdown emphasis into styled spans.
 */
package com.gardato.arnavisensorconfigurator.update

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReleaseNotesTest {
    @Test
    fun picksTheLocaleLanguageThenEnglishThenTheFirst() {
        val notes = linkedMapOf("de" to "Neu", "en" to "New", "pt-BR" to "Novo")
        // No key is "pt-PT", so the language alone matches "pt-BR".
        assertEquals("Novo", ReleaseNotes.pick(notes, Locale("pt", "PT")))
        assertEquals("New", ReleaseNotes.pick(notes, Locale("ru")))
        // Without "ru" or "en", the first entry in iteration order wins.
        assertEquals("Neu", ReleaseNotes.pick(mapOf("de" to "Neu", "fr" to "Nouveau"), Locale("ru")))
        assertNull(ReleaseNotes.pick(null))
        // Blank text counts as no notes.
        assertNull(ReleaseNotes.pick(mapOf("ru" to "  "), Locale("ru")))
    }

    @Test
    fun inlineMarkdownBecomesBoldAndItalicSpans() {
        // The trailing lone star has no partner, so it stays as plain text.
        val text = parseInline("a **b** *c* d*")
        assertEquals("a b c d*", text.text)
        // After the markers are removed, "b" is at index 2 and "c" at index 4.
        assertEquals(listOf(2..2 to FontWeight.Bold), text.spanStyles.filter { it.item.fontWeight != null }
            .map { it.start until it.end to it.item.fontWeight })
        assertEquals(listOf(4..4 to FontStyle.Italic), text.spanStyles.filter { it.item.fontStyle != null }
            .map { it.start until it.end to it.item.fontStyle })
    }
}
