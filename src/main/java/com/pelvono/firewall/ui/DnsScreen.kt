/*
 * Shows an editor for DNS settings that edits local copies of the stored values and writes them
 * back only when the user saves. Each value is read once from DnsStore into saveable state.
 * Choosing a provider card, the protocol chips, the text fields and the switch change only that
 * local state and clear the saved flag. The bootstrap text is checked with BootstrapAddressParser
 * whenever it changes, and that check, together with the custom endpoint, controls the save
 * button. Saving writes every value to the store, shows a confirmation and calls onSaved.
 */
package com.pelvono.firewall.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelvono.firewall.R
import com.pelvono.firewall.dns.BootstrapAddressParser
import com.pelvono.firewall.dns.DnsProfiles
import com.pelvono.firewall.dns.DnsStore

@Composable
fun DnsScreen(onSaved: () -> Unit = {}) {
    val context = LocalContext.current
    // Remembered so one store instance is reused across recompositions instead of being rebuilt
    // each time.
    val store = remember { DnsStore(context) }
    // rememberSaveable keeps unsaved edits across configuration changes; the store is read only
    // when this state is first created, so later changes made elsewhere in the store do not appear
    // here.
    val selectedProfile = rememberSaveable { mutableStateOf(store.selectedProfileId()) }
    val protocol = rememberSaveable { mutableStateOf(store.protocol()) }
    val customEndpoint = rememberSaveable { mutableStateOf(store.customEndpoint()) }
    val customName = rememberSaveable { mutableStateOf(store.customName()) }
    val bootstrapIps = rememberSaveable { mutableStateOf(store.bootstrapAddresses()) }
    val strictBootstrap = rememberSaveable { mutableStateOf(store.strictBootstrap()) }
    // Plain remember, so the confirmation is lost if the screen is recreated; every edit handler
    // sets it back to false.
    val saved = remember { mutableStateOf(false) }
    // The looked-up profile is read only in the preset branch below, so what it holds while
    // "custom" is selected does not reach the screen.
    val profile = DnsProfiles.byId(selectedProfile.value)
    // This literal must match the id assigned by the custom card's click handler.
    val custom = selectedProfile.value == "custom"
    // Keyed on the bootstrap text, so parsing runs again only when that text changes. The parsed
    // result is discarded: a null message means the text parsed, and any Throwable turns into the
    // invalid-bootstrap message.
    val ipsError = remember(bootstrapIps.value) {
        try {
            BootstrapAddressParser.parse(bootstrapIps.value)
            null
        } catch (_: Throwable) {
            // context.getString is used because remember's calculation block cannot call
            // composables such as stringResource.
            context.getString(R.string.bootstrap_invalid)
        }
    }
    // Shared by the scrolling Column and BBScrollbar so the scrollbar follows the content
    // position.
    val scrollState = rememberScrollState()
    // The Box lets the scrollbar sit on top of the column at its end edge.
    Box(modifier = Modifier.fillMaxSize()) {
        // imePadding keeps the lower text fields reachable while the soft keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            BBPageHeader(
                eyebrow = stringResource(R.string.dns_tab),
                title = stringResource(R.string.dns_manager_title),
                subtitle = stringResource(R.string.dns_manager_intro),
            )
            Text(text = stringResource(R.string.dns_provider), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a preset replaces the bootstrap text with that profile's addresses
                // joined by ", ", so two addresses a and b become "a, b" and any hand edits are
                // discarded.
                DnsProfiles.all.forEach { option ->
                    val sel = selectedProfile.value == option.id
                    Surface(
                        onClick = {
                            selectedProfile.value = option.id
                            bootstrapIps.value = option.bootstrapIps.joinToString(", ")
                            saved.value = false
                        },
                        shape = MaterialTheme.shapes.large,
                        color = if (sel) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f) else MaterialTheme.colorScheme.surface,
                        border = androidx.compose.foundation.BorderStroke(
                            width = if (sel) 1.5.dp else 1.dp,
                            color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(text = "${option.provider} · ${option.name}", fontWeight = FontWeight.SemiBold)
                            Text(text = option.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Choosing custom leaves the bootstrap text as it was, so addresses from the
                // previous preset stay until the user edits them.
                Surface(
                    onClick = { selectedProfile.value = "custom"; saved.value = false },
                    shape = MaterialTheme.shapes.large,
                    color = if (custom) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f) else MaterialTheme.colorScheme.surface,
                    border = androidx.compose.foundation.BorderStroke(
                        width = if (custom) 1.5.dp else 1.dp,
                        color = if (custom) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(text = stringResource(R.string.custom_dns), fontWeight = FontWeight.SemiBold)
                        Text(text = stringResource(R.string.custom_dns_help), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(text = stringResource(R.string.dns_protocol), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // Protocol is chosen separately from the provider and takes only the values "doh" and
            // "dot" here.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                BBFilterChip(selected = protocol.value == "doh", onClick = { protocol.value = "doh"; saved.value = false }, label = { Text(stringResource(R.string.doh_label)) })
                BBFilterChip(selected = protocol.value == "dot", onClick = { protocol.value = "dot"; saved.value = false }, label = { Text(stringResource(R.string.dot_label)) })
            }
            Spacer(Modifier.height(12.dp))
            // A custom choice shows editable name and endpoint fields; a preset shows its endpoint
            // read-only.
            if (custom) {
                OutlinedTextField(value = customName.value, onValueChange = { customName.value = it; saved.value = false }, modifier = Modifier.fillMaxWidth(), label = { BBSingleLine(stringResource(R.string.custom_dns_name)) }, singleLine = true, shape = MaterialTheme.shapes.large)
                Spacer(Modifier.height(8.dp))
                // A single customEndpoint value serves both protocols; only the label changes, so
                // switching protocol keeps the same text.
                OutlinedTextField(
                    value = customEndpoint.value,
                    onValueChange = { customEndpoint.value = it; saved.value = false },
                    modifier = Modifier.fillMaxWidth(),
                    label = { BBSingleLine(stringResource(if (protocol.value == "doh") R.string.doh_endpoint else R.string.dot_hostname)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    shape = MaterialTheme.shapes.large,
                )
            } else {
                // Any protocol value other than "doh" shows the DoT hostname.
                val endpoint = if (protocol.value == "doh") profile.dohUrl else profile.dotHostname
                Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(text = stringResource(R.string.endpoint), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // SelectionContainer lets the user select and copy the endpoint text.
                        SelectionContainer { Text(text = endpoint, style = MaterialTheme.typography.bodySmall, fontFamily = FirewallFonts.mono) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // The supporting text shows the parse error in the error color in place of the help
            // text while the input is invalid.
            OutlinedTextField(
                value = bootstrapIps.value,
                onValueChange = { bootstrapIps.value = it; saved.value = false },
                modifier = Modifier.fillMaxWidth(),
                label = { BBSingleLine(stringResource(R.string.bootstrap_ips)) },
                supportingText = {
                    val message = ipsError ?: stringResource(R.string.bootstrap_ips_help)
                    BBSingleLine(text = message, color = if (ipsError == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error)
                },
                singleLine = false,
                maxLines = 3,
                minLines = 1,
                isError = ipsError != null,
                shape = MaterialTheme.shapes.large,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(R.string.strict_bootstrap), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                    Text(text = stringResource(R.string.strict_bootstrap_help), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // The strict-bootstrap toggle follows the same rule as the other inputs: it
                // changes local state only until Save.
                Switch(
                    checked = strictBootstrap.value,
                    onCheckedChange = { strictBootstrap.value = it; saved.value = false },
                )
            }
            Spacer(Modifier.height(16.dp))
            // All six values are written, including the custom name and endpoint while a preset is
            // selected, so custom entries are kept for later. The bootstrap value is stored as the
            // raw text, not as the parsed result. Save is enabled only when the bootstrap text
            // parses and, for custom, the endpoint is not blank; a blank custom name is accepted.
            BBButton(
                onClick = {
                    store.setSelectedProfile(selectedProfile.value)
                    store.setProtocol(protocol.value)
                    store.setCustomName(customName.value)
                    store.setCustomEndpoint(customEndpoint.value)
                    store.setBootstrapAddresses(bootstrapIps.value)
                    store.setStrictBootstrap(strictBootstrap.value)
                    saved.value = true
                    onSaved()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = ipsError == null && (!custom || customEndpoint.value.isNotBlank()),
            ) { BBSingleLine(stringResource(R.string.save_dns_settings)) }
            // Appears only after a save and disappears on the next edit.
            if (saved.value) {
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.dns_saved), color = FirewallColors.success, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(24.dp))
        }
        // Receives the same scrollState as the Column, so the bar matches the current scroll
        // position.
        BBScrollbar(
            scrollState = scrollState,
            modifier = Modifier.align(Alignment.CenterEnd).padding(top = 8.dp, bottom = 8.dp, end = 2.dp),
        )
    }
}
