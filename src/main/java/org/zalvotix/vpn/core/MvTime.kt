package org.zalvotix.vpn.core

import java.time.OffsetDateTime

/** Mullvad's ISO-8601 times ("2025-01-31T12:00:00+00:00") → unix seconds, null if unreadable. */
object MvTime {
    fun parse(s: String): Long? = runCatching { OffsetDateTime.parse(s.trim()).toEpochSecond() }.getOrNull()
}
