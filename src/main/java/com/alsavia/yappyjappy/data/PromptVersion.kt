package com.alsavia.yappyjappy.data

import kotlinx.serialization.Serializable

/**
 * One historical body of a [SavedPrompt]. Snapshots the text it replaces, never the new text.
 * The current body is never in this list.
 */
@Serializable
data class PromptVersion(val body: String, val savedAt: Long)
