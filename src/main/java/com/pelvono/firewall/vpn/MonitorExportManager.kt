/*
 * Serializes monitor entries for export, either as CSV with a fixed header or as indented JSON.
 * The CSV path passes every text field through csvCell and writes numbers as they are; the JSON
 * path builds one object per entry and wraps the array with the export time and count.
 */
package com.pelvono.firewall.vpn

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MonitorExportManager {

    fun toCsv(entries: List<ConnectionMonitorStore.Entry>): String =
        buildString {
            // Column order here must match the order of cells in the list below, or values land
            // under the wrong headers.
            appendLine("id,timestamp_ms,time_iso,package,uid,protocol,destination_ip,destination_port,domain,network,result,bytes_sent,bytes_received,reason")
            for (e in entries) {
                appendLine(
                    listOf(
                        csvCell(e.id),
                        e.timeMillis.toString(),
                        csvCell(e.formattedTime()),
                        csvCell(e.packageName),
                        e.uid.toString(),
                        csvCell(e.protocol),
                        csvCell(e.destinationIp),
                        e.destinationPort.toString(),
                        csvCell(e.domain),
                        csvCell(e.networkType),
                        csvCell(e.result),
                        e.bytesSent.toString(),
                        e.bytesReceived.toString(),
                        csvCell(e.reason)
                    ).joinToString(",")
                )
            }
        }

    @Throws(JSONException::class)
    fun toJson(entries: List<ConnectionMonitorStore.Entry>): String {
        val flows = JSONArray()
        for (e in entries) {
            flows.put(
                JSONObject().apply {
                    put("id", e.id)
                    put("timestampMs", e.timeMillis)
                    put("time", e.formattedTime())
                    put("packageName", e.packageName)
                    put("uid", e.uid)
                    put("protocol", e.protocol)
                    put("destinationIp", e.destinationIp)
                    put("destinationPort", e.destinationPort)
                    put("domain", e.domain)
                    put("networkType", e.networkType)
                    put("result", e.result)
                    put("bytesSent", e.bytesSent)
                    put("bytesReceived", e.bytesReceived)
                    put("reason", e.reason)
                }
            )
        }
        // The result is indented by two spaces per nesting level.
        return JSONObject().apply {
            // Read at call time, so two exports of the same entries differ in this field.
            put("exportedAt", System.currentTimeMillis())
            put("count", entries.size)
            put("flows", flows)
        }.toString(2)
    }

    private fun csvCell(raw: String): String {
        var value = raw
        // Leading spaces and tabs are skipped, so " =1" is still caught.
        val firstNonSpace = value.firstOrNull { it != ' ' && it != '\t' }
        // Cells whose first significant character could start a spreadsheet formula get an
        // apostrophe, e.g. "=SUM(A1)" becomes "'=SUM(A1)".
        if (firstNonSpace == '=' || firstNonSpace == '+' || firstNonSpace == '-' ||
            firstNonSpace == '@' || firstNonSpace == '\t' || firstNonSpace == '\r' ||
            firstNonSpace == '\n'
        ) {
            value = "'$value"
        }
        // Quoting runs after the prefix, and inner quotes are doubled, so a"b,c becomes "a""b,c".
        return if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"${value.replace("\"", "\"\"")}\""
        } else {
            value
        }
    }
}
