/*
 * Turns a per-item key function into a lookup by position, and an out-of-range index throws.
 */
package com.pelvono.firewall.ui

private class StatsItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
