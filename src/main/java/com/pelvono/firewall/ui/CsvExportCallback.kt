package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import kotlinx.coroutines.CoroutineScope

class CsvExportCallback(
    private val scope: CoroutineScope,
    private val exportMessage: MutableState<String?>,
    private val store: ConnectionMonitorStore,
    private val context: Context,
    private val exportIsError: MutableState<Boolean>,
) : (Uri) -> Any? {
    /**
     * Hands the picked Uri, with the scope, both states, store and context captured at
     * construction, to exportTo as a CSV export and returns whatever it returns.
     */
    override fun invoke(uri: Uri): Any? = exportTo(scope, exportMessage, store, context, exportIsError, "csv", uri)
}
