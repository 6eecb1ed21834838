package com.alsavia.yappyjappy.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from stored JSON; they then decode to empty strings.
 */
@Serializable
data class Conversation(
    val id: String,
    var title: String,
    val createdAt: Long,
    var updatedAt: Long,
    var provider: String,
    var model: String,
    val messages: MutableList<ChatMessage> = mutableListOf(),
    /** Friendly label for the sample the reference audio came from. */
    var referenceName: String = "",
    /** Transcript of the active reference audio clip. */
    var referenceText: String = "",
)
