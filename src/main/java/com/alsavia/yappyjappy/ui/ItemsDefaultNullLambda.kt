package com.alsavia.yappyjappy.ui

/**
 * Stateless, so one shared instance serves everywhere; it returns null for every item.
 */
object ItemsDefaultNullLambda : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
