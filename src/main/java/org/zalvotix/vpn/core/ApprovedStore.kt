/*
 * Keeps the approved tunnels as one JSON list under a single secret-store key, with owner package
 * and id together naming each record; every change reads the whole list, edits it and writes it
 * back.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The approved tunnels, kept as one JSON list in the secret store.
 */
internal class ApprovedStore(private val secrets: SecretStore) {
    /**
     * Unknown keys are skipped so records with extra fields still decode, and defaults are written
     * so every field is stored.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(ExternalTunnel.serializer())

    companion object {
        const val KEY = "networks:approved"
    }

    /** Every approved tunnel; empty when nothing is stored or the stored list can't be read. */
    @Synchronized
    fun all(): List<ExternalTunnel> =
        secrets.get(KEY)?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()

    /**
     * Not synchronized itself, but it reads through the synchronized all(), so it sees one whole
     * stored list.
     */
    fun get(pkg: String, id: String): ExternalTunnel? =
        all().firstOrNull { it.ownerPackage == pkg && it.id == id }

    /**
     * Approve, or renew: any earlier record with the same owner and id is replaced.
     */
    @Synchronized
    fun put(t: ExternalTunnel) = save(all().filterNot { it.ownerPackage == t.ownerPackage && it.id == t.id } + t)

    @Synchronized
    fun forget(pkg: String, id: String) = save(all().filterNot { it.ownerPackage == pkg && it.id == id })

    /** An empty list removes the key rather than storing an empty one. */
    private fun save(l: List<ExternalTunnel>) {
        if (l.isEmpty()) secrets.delete(KEY) else secrets.put(KEY, json.encodeToString(ser, l))
    }
}
