/*
 * Turns a per-item content-type function into a lookup by position over a fixed list.
 */
package com.pelvono.firewall.ui

private class StatsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
