package com.alsavia.yappyjappy.ui

class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item at that position first, so items must cover the index.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
