package com.alsavia.yappyjappy.ui

/**
 * File-private, so no other file can name these dialog kinds.
 */
private enum class PromptDialog { New, Rename, Delete, History }
