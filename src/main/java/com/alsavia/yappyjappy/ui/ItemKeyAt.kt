package com.alsavia.yappyjappy.ui

// Maps a list index to the key of the item at that index.
@Suppress("ClassName")
private class ItemKeyAt<T>(
    val key: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])

}
