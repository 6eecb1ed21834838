package com.alsavia.yappyjappy.ui

// Maps a list index to the content type of the item at that index.
@Suppress("ClassName")
private class ItemContentTypeAt<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])

}
