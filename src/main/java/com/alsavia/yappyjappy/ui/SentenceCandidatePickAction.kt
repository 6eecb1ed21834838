/*
 * Stores sentence i as the candidate pair of its plain text and an English translation, then
 * closes the picker.
 */
package com.alsavia.yappyjappy.ui

import androidx.compose.runtime.MutableState
import com.alsavia.yappyjappy.data.ChatMessage

internal class SentenceCandidatePickAction(
    private val plain: String,
    private val enSentences: List<String>?,
    private val sentences: List<String>,
    private val i: Int,
    private val translation: String,
    private val sentenceCandidate: MutableState<Pair<String, String>?>,
    private val sentencePickerFor: MutableState<ChatMessage?>
) : () -> Unit {
    /**
     * With three sentences and three English ones the pair takes enSentences[i]; if the counts
     * differ or enSentences is null, the whole translation is used.
     */
    override fun invoke() = run {
        // Use the per-sentence translation only when it lines up with the sentences
        sentenceCandidate.value =
            plain to
                if (enSentences != null && enSentences.size == sentences.size) enSentences[i]
                else translation
        // The picker target is cleared only after the candidate is stored.
        sentencePickerFor.value = null
    }
}
