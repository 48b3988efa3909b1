package org.zalvotix.vpn.core

/**
 * Minimal IPv4 probe. This only answers "does this string look like an IPv4 literal (with an optional
 * /CIDR)" — it never parses or validates ranges.
 */
internal object IpAddr4 {
    fun looksV4(s: String): Boolean = V4.matches(s.trim())
    private val V4 = Regex("""\d{1,3}(\.\d{1,3}){3}(/\d{1,2})?""")
}
