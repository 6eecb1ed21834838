/*
 * Opens the sentence picker for one message by storing it as the shared picker target.
 */
package com.alsavia.yappyjappy.ui

import androidx.compose.runtime.MutableState
import com.alsavia.yappyjappy.data.ChatMessage

internal class SentencePickerOpenAction(
    private val msg: ChatMessage,
    private val sentencePickerFor: MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() = run {
        // Blank or error messages leave the target unchanged.
        if (msg.text.isNotBlank() && !msg.isError) sentencePickerFor.value = msg
    }
}
