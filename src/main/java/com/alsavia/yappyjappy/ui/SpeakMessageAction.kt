/*
 * Speaks a chat message aloud, passing its text through speakableText before handing it to the
 * Speaker.
 */
package com.alsavia.yappyjappy.ui

import com.alsavia.yappyjappy.data.ChatMessage
import com.alsavia.yappyjappy.tts.Speaker

internal class SpeakMessageAction(
    private val speaker: Speaker,
    private val msg: ChatMessage
) : () -> Unit {
    override fun invoke() = run {
        speaker.speak(speakableText(msg.text))
    }
}
