/*
 * Renders a protocol's name as one line; private to this file.
 */
package com.pelvono.firewall.ui

import androidx.compose.runtime.Composable
import com.pelvono.firewall.data.NetworkFilterRuleStore

@Composable
private fun ProtocolLabel(proto: NetworkFilterRuleStore.Protocol) {
    BBSingleLine(proto.name)
}
