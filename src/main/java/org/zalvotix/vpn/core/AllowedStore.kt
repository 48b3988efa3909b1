/*
 * Declares the three operations on the saved allowed-app list, so code using it can run against
 * any backing store.
 */
package org.zalvotix.vpn.core

import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate

/**
 * The saved set, read and changed as one plain list, behind an interface so the
 * policy never needs a file.
 */
interface AllowedStore {
    fun all(): List<AllowedApp>
    fun allow(c: Candidate, now: Long)
    fun remove(key: String)
}
