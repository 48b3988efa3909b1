/*
 * Which app the update check is for: its id, display name, installed version and the feed that
 * lists its releases. The feed is https://updates.zalvotix.org/<appId>/<kind>.json unless the
 * system property librevpn.update.feed names another base URL (the local stand-in, for one).
 */
package org.zalvotix.admin.update

class UpdateSpec(
    val appId: String,
    val name: String,
    val version: String,
    val feedUrl: String,
) {
    /** True when [other] is a later version than this spec's, compared number by number. */
    fun olderThan(other: String): Boolean = compareVersions(other, version) > 0

    companion object {
        const val FEED_PROPERTY = "librevpn.update.feed"
        private const val DEFAULT_BASE = "https://updates.zalvotix.org"

        /** The phone build of [appId]. */
        fun phone(appId: String, name: String, version: String): UpdateSpec {
            val base = System.getProperty(FEED_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASE
            return UpdateSpec(appId, name, version, "${base.trimEnd('/')}/$appId/phone.json")
        }

        /** "0.3.10" > "0.3.9"; a missing part counts as 0 and non-digits are ignored. */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.', '-').map { p -> p.filter(Char::isDigit).toIntOrNull() ?: 0 }
            val y = b.split('.', '-').map { p -> p.filter(Char::isDigit).toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
