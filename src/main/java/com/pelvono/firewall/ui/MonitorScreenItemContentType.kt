package com.pelvono.firewall.ui

/** Maps a list index to the content type of the item at that index. */
class MonitorScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    /**
     * Same rule as the key lookup: index must be within the bounds of items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
