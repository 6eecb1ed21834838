/*
 * Defines one saved vocabulary item, which VocabStore keeps as a JSON list.
 */
package com.alsavia.yappyjappy.data

import kotlinx.serialization.Serializable

/**
 * Omitted isSentence decodes as false; addedAt orders entries newest first.
 */
@Serializable
data class VocabEntry(
    val id: String,
    val word: String,
    val reading: String,
    val meaning: String,
    val addedAt: Long,
    val isSentence: Boolean = false,
)
