package com.pelvono.firewall.data

/** Lock shared by firewall preference writes. */
object StoreWriteLock
