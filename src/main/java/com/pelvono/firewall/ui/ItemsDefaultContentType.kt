package com.pelvono.firewall.ui

// Default content type for lazy list items: no item has a content type.
val ItemsDefaultContentType: (Any?) -> Any? = { null }
