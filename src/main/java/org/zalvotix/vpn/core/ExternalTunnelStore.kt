/*
 * Keeps external tunnel configs as one JSON array under a single SecretStore key, and each call
 * reads or rewrites the whole list. Mutators run all() and then save() inside @Synchronized, so
 * their read-modify-write steps don't interleave on one instance.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Stores external tunnel configs as one JSON list in [SecretStore], keyed everywhere by (ownerPackage, id). */
class ExternalTunnelStore(private val secrets: SecretStore) {
    /**
     * ignoreUnknownKeys lets stored entries with extra fields still decode; encodeDefaults writes
     * default-valued fields out too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(ExternalTunnel.serializer())

    /** Unreadable or missing data yields an empty list. */
    @Synchronized
    fun all(): List<ExternalTunnel> = secrets.get(KEY)?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()

    fun get(pkg: String, id: String): ExternalTunnel? = all().firstOrNull { it.ownerPackage == pkg && it.id == id }
    fun of(pkg: String): List<ExternalTunnel> = all().filter { it.ownerPackage == pkg }

    /** Replace-by-(owner, id). */
    @Synchronized
    fun put(t: ExternalTunnel) {
        // The new entry is appended, so a replaced tunnel moves to the end of the list.
        save(all().filterNot { it.ownerPackage == t.ownerPackage && it.id == t.id } + t)
    }

    @Synchronized
    fun remove(pkg: String, id: String): Boolean {
        val before = all()
        val after = before.filterNot { it.ownerPackage == pkg && it.id == id }
        // Skips the write when no entry matched.
        if (after.size != before.size) save(after)
        return after.size != before.size
    }

    @Synchronized
    fun removeAll(pkg: String) = save(all().filterNot { it.ownerPackage == pkg })

    private fun save(l: List<ExternalTunnel>) {
        // An empty list deletes the key instead of storing an empty array; all() returns empty
        // either way.
        if (l.isEmpty()) secrets.delete(KEY) else secrets.put(KEY, json.encodeToString(ser, l))
    }

    /** Specs of all stored external tunnels. */
    fun specs(): List<NetSpec> = all().map { it.spec() }

    companion object {
        const val KEY = "networks:external"
    }
}
