/*
 * Speaks only the word of a vocabulary entry through the Speaker.
 */
package com.alsavia.yappyjappy.ui

import com.alsavia.yappyjappy.data.VocabEntry
import com.alsavia.yappyjappy.tts.Speaker

internal class SpeakVocabAction(
    private val speaker: Speaker,
    private val entry: VocabEntry
) : () -> Unit {
    override fun invoke() = run {speaker.speak(entry.word)}
}
