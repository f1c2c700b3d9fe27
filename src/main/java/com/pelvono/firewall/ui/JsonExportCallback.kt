package com.pelvono.firewall.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelvono.firewall.vpn.ConnectionMonitorStore
import kotlinx.coroutines.CoroutineScope

class JsonExportCallback(
    private val scope: CoroutineScope,
    private val exportMessage: MutableState<String?>,
    private val store: ConnectionMonitorStore,
    private val context: Context,
    private val exportIsError: MutableState<Boolean>,
) : (Uri) -> Any? {
    /**
     * Same as the sibling class, but forwards the picked Uri and captured values to
     * exportTo as a JSON export and returns its result unchanged.
     */
    override fun invoke(uri: Uri): Any? = exportTo(scope, exportMessage, store, context, exportIsError, "json", uri)
}
