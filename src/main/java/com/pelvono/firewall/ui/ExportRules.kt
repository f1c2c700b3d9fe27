/*
 * Exports the rule backup as UTF-8 JSON into the document at the given URI, with the serialisation
 * and write on the IO dispatcher, then reports the outcome through two Compose states: a success
 * text, or a failure text that carries the exception message.
 */
package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.R
import com.pelvono.firewall.data.RuleBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportRules(
    context: Context,
    uri: Uri,
    backupError: MutableState<Boolean>,
    backupMessage: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val doc = RuleBackupManager.exportToJsonString(context)
            // openOutputStream can return null, so that case becomes an exception and lands in the
            // failure branch instead of being reported as exported.
            context.contentResolver.openOutputStream(uri)
                ?.use { out -> out.write(doc.toByteArray(Charsets.UTF_8)) }
                ?: error(context.getString(R.string.export_open_failed))
        }
    }

    if (result.isSuccess) {
        backupError.value = false
        backupMessage.value = context.getString(R.string.backup_exported)
    }
    result.onFailure { e ->
        backupError.value = true
        backupMessage.value = context.getString(
            R.string.backup_failed,
            e.message ?: context.getString(R.string.error_unknown),
        )
    }
}
