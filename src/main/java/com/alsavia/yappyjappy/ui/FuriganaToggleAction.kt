/*
 * Flips furigana visibility for one message in a shared state map keyed by message id.
 */
package com.alsavia.yappyjappy.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.alsavia.yappyjappy.data.ChatMessage

internal class FuriganaToggleAction(
    private val furiganaShown: SnapshotStateMap<String, Boolean>,
    private val msg: ChatMessage,
    private val furiganaDefault: Boolean
): () -> Unit {
    override fun invoke() = run {
        // A missing entry counts as furiganaDefault, so the first tap stores its opposite.
        furiganaShown[msg.id] = !(furiganaShown[msg.id] ?: furiganaDefault)
    }
}
