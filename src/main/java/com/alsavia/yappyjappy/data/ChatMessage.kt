/*
 * Immutable serializable chat entry; isError defaults to false when absent from input.
 */
package com.alsavia.yappyjappy.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val timestamp: Long,
    val isError: Boolean = false
)
