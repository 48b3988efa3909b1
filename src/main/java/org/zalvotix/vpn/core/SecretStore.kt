package org.zalvotix.vpn.core

/** Small string secrets kept by key. */
interface SecretStore {
    /** Where the secrets are kept, in words. */
    val description: String
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun delete(key: String)
}
