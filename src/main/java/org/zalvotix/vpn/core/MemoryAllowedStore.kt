/*
 * Holds the allowed apps in one field; EditionAccess computes each updated list, and that list
 * replaces the field.
 */
package org.zalvotix.vpn.core

import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess

/** In-memory store. */
class MemoryAllowedStore(initial: List<AllowedApp> = emptyList()) : AllowedStore {
    private var list: List<AllowedApp> = initial
    @Synchronized override fun all(): List<AllowedApp> = list
    /**
     * Synchronized so that two writers cannot both read the same list and lose one update.
     */
    @Synchronized override fun allow(c: Candidate, now: Long) {
        list = EditionAccess.allow(list, c, now)
    }
    @Synchronized override fun remove(key: String) {
        list = EditionAccess.remove(list, key)
    }
}
