/*
 * Stores a picked word, reading and gloss as the shared vocab candidate triple.
 */
package com.alsavia.yappyjappy.ui

import androidx.compose.runtime.MutableState

internal class VocabCandidateCallback(
    private val vocabCandidate: MutableState<Triple<String, String, String>?>
) : (String, String, String?) -> Unit {
    override fun invoke(word: String, reading: String, gloss: String?) {
        // A null gloss becomes an empty string, so the triple never holds null.
        vocabCandidate.value = Triple(word, reading, gloss ?: "")
    }
}
