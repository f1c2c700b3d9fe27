/*
 * Imports a user-chosen blocklist file: it parses the file on the IO dispatcher, rejects a list
 * with no entries, registers a custom subscription under a local id and stores the parsed entries
 * there. runCatching turns a failure at any of these steps into error status text. On success, the
 * refresh counter and onRulesChanged signal the change, and the entry count fills a plural status
 * message.
 */
package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.R
import com.pelvono.firewall.data.BlocklistParser
import com.pelvono.firewall.data.BlocklistSubscriptionStore
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importBlocklist(
    context: Context,
    uri: Uri,
    store: BlocklistSubscriptionStore,
    onRulesChanged: () -> Unit,
    refresh: MutableIntState,
    blocklistStatusError: MutableState<Boolean>,
    blocklistStatus: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val parsed = context.contentResolver.openInputStream(uri)?.use { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                    BlocklistParser.parse(reader)
                }
            } ?: error(context.getString(R.string.io_open_failed))

            // A parse that yields zero entries fails here, so no empty subscription is created.
            check(parsed.totalCount != 0) { context.getString(R.string.blocklist_import_empty) }

            // For example, a last segment of "primary:Download/ads.txt" gives "ads.txt", cut to 40
            // characters; a null or blank result falls back to the local-list label.
            val name = uri.lastPathSegment?.substringAfterLast('/')?.take(40)
                ?.takeIf { it.isNotBlank() } ?: context.getString(R.string.blocklist_local_list)
            val localId = "local://${System.currentTimeMillis()}"
            val subscription = store.addCustom(name, localId)
                ?: error(context.getString(R.string.io_create_failed))
            // A list that could not be written counts as a failed import, not as imported.
            check(store.storeParsedList(subscription.id, parsed)) { context.getString(R.string.io_create_failed) }
            parsed.totalCount
        }
    }

    if (result.isSuccess) {
        val count = result.getOrThrow()
        // This runs only after the subscription and its entries were stored, so observers are told
        // of the change only when there is something new to read.
        refresh.intValue++
        onRulesChanged()
        blocklistStatusError.value = false
        blocklistStatus.value = context.resources.getQuantityString(R.plurals.blocklist_imported, count, count)
    }
    result.onFailure { e ->
        blocklistStatusError.value = true
        blocklistStatus.value = e.message ?: context.getString(R.string.error_unknown)
    }
}
