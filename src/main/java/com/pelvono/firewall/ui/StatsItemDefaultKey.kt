/*
 * A key function that returns null for every item it is given.
 */
package com.pelvono.firewall.ui

private class StatsItemDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
