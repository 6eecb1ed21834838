package com.alsavia.yappyjappy.ui

class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * it is a position in items; a position outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
