package com.alsavia.yappyjappy.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Thin wrapper over the platform TTS, pinned to the Japanese voice. */
class Speaker(context: Context) {
    private var tts: TextToSpeech? = null
    private var ready = false

    init {
        // Init completes asynchronously, so speak() calls before SUCCESS arrives are silently
        // dropped.
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.JAPANESE
                tts?.setSpeechRate(0.9f) // a touch slower than normal
                ready = true
            }
        }
    }

    fun speak(text: String) {
        if (!ready || text.isBlank()) return
        // QUEUE_FLUSH cuts off any utterance in progress; identical text reuses the same id.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "yappy-${text.hashCode()}")
    }

    fun shutdown() {
        tts?.shutdown()
        // Clearing both makes later speak() calls no-ops.
        tts = null
        ready = false
    }
}
