package com.gardato.arnavisensorconfigurator.update

import java.util.Locale

/** Picks the best release-notes translation for the active locale, falling back to English, then to the first entry. */
object ReleaseNotes {

    fun pick(notes: Map<String, String>?, locale: Locale = Locale.getDefault()): String? {
        if (notes.isNullOrEmpty()) return null
        val tag = locale.language.lowercase()
        // Only the language part of a key is compared, so "pt-BR" matches any Portuguese locale.
        val match = notes.entries.firstOrNull { it.key.lowercase().substringBefore('-') == tag }?.value
        val chosen = match
            ?: notes.entries.firstOrNull { it.key.equals("en", ignoreCase = true) }?.value
            ?: notes.values.first()
        // Blank text yields null with no further fallback.
        return chosen.takeIf { it.isNotBlank() }
    }
}
