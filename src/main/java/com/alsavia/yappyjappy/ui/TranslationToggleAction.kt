/*
 * Flips whether one message's translation is shown, in a shared state map keyed by message id.
 */
package com.alsavia.yappyjappy.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.alsavia.yappyjappy.data.ChatMessage

internal class TranslationToggleAction(
    private val translationShown: SnapshotStateMap<String, Boolean>,
    private val msg: ChatMessage
): () -> Unit {
    override fun invoke() = run {
        // A missing entry counts as hidden, so the first tap shows it.
        translationShown[msg.id] = !(translationShown[msg.id] ?: false)
    }
}
