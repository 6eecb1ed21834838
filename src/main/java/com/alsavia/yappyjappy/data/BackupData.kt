/*
 * Bundles conversations, vocabulary, saved prompts and settings into one kotlinx-serializable
 * snapshot with an export timestamp.
 */
package com.alsavia.yappyjappy.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing when decoding, but input lacking furiganaDefault or exportedAt
 * fails.
 */
@Serializable
data class BackupData(
    val conversations: List<Conversation>,
    val vocab: List<VocabEntry>,
    val systemPrompt: String = "",
    val prompts: List<SavedPrompt> = emptyList(),
    val activePromptId: String? = null,
    val furiganaDefault: Boolean,
    val exportedAt: Long,
)
