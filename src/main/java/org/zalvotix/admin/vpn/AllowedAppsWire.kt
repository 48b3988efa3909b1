/*
 * Reads and writes the allowed-apps list as the JSON text kept in its file. Text that is missing
 * or can't be read gives an empty list; entries without a key or fingerprint are dropped.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object AllowedAppsWire {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(AllowedApp.serializer())

    fun parse(text: String?): List<AllowedApp> {
        if (text.isNullOrBlank()) return emptyList()
        val list = runCatching { json.decodeFromString(ser, text) }.getOrNull() ?: return emptyList()
        return list.filter { it.key.isNotBlank() && it.fingerprint.isNotBlank() }
    }

    fun write(list: List<AllowedApp>): String = json.encodeToString(ser, list)
}
