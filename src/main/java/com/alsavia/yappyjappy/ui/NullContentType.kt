package com.alsavia.yappyjappy.ui

// Default content type for list items: every item has none.
@Suppress("ClassName")
private class NullContentType() : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all share one type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }

}
