/*
 * Serializable named prompt with timestamps and a version history that defaults to an empty list.
 */
package com.alsavia.yappyjappy.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedPrompt(
    val id: String,
    val name: String,
    val body: String,
    val createdAt: Long,
    val updatedAt: Long,
    val versions: List<PromptVersion> = emptyList(),
)
