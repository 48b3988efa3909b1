/*
 * Turns a server-reported NetCarries into the words for one network: a summary line, and drawer
 * rows that each have a tone. Each branch picks its text from one of three states: all traffic,
 * names known, or names not yet known. Nothing is inferred beyond what the server sent.
 */
package org.zalvotix.vpn.core

/**
 * What a network carries, in words: its summary line and the rows of its
 * detail drawer.
 *
 * The server says what it carries. We show it, and we do not infer beyond it.
 */
internal object Carries {

    /**
     * The summary line, or null when there is no [NetCarries] to describe.
     */
    fun summary(title: String, c: NetCarries?): String? = when {
        // No carries data gives no summary at all, which differs from the waiting case below.
        c == null -> null
        // All traffic is tested first, so it wins even when the names are still unknown.
        c.all -> "Carries: All your internet"
        !c.known -> "Waiting for its server to share its names"
        else -> {
            // The elvis binds looser than orEmpty, so this takes the first suffix, else the first
            // name, else nothing. Title Home with suffixes [home.lan] gives "Carries: Home only ·
            // home.lan".
            val lead = c.suffixes.firstOrNull()?.let { " · $it" } ?: c.names.firstOrNull()?.let { " · $it" }.orEmpty()
            "Carries: $title only$lead"
        }
    }

    /** Waiting is not the same as having carried nothing, and it must read different. */
    fun waiting(c: NetCarries?): Boolean = c != null && !c.all && !c.known

    /** An address without its prefix length. */
    private fun plain(a: String): String {
        val i = a.indexOf('/')
        return if (i >= 0) a.substring(0, i).trim() else a.trim()
    }

    /** The waiting row's words. */
    const val WAITING = "Waiting for its server to share its names"

    /** The app release named as required. */
    const val NEEDS = "ZalvoTix 0.10.114"

    /**
     * The rows of one network's detail drawer, with the words and the tone of each.
     */
    fun rows(title: String, c: NetCarries): List<CarryRow> = buildList {
        // Its private network.
        add(CarryRow("network", "Its private network",
            c.network.joinToString(", ").ifBlank { "None" }, CarryTone.GOOD))

        // Its own addresses, without prefix lengths, and the names it answers; or a waiting row.
        if (!c.known && !c.all) {
            // The same test as waiting(), so the drawer and the summary agree on when the names
            // are pending.
            add(CarryRow("waiting", "Its names", WAITING, CarryTone.AMBER))
        } else {
            add(CarryRow("own", "Its own addresses",
                (c.own.map { plain(it) }.joinToString(" · ").ifBlank { "None, only its private network" }),
                CarryTone.GOOD))
            val other = buildList {
                c.suffixes.forEach { add("$it and everything under it") }
                // Names are counted rather than listed, so three names read "3 other names".
                if (c.names.isNotEmpty()) add(if (c.names.size == 1) "1 other name" else "${c.names.size} other names")
            }.joinToString(" · ").ifBlank { "None" }
            add(CarryRow("names", "Names it answers", other, CarryTone.GOOD))
        }

        // Everything else.
        add(CarryRow("else", "Everything else",
            if (c.all) "Goes through $title too" else "Your normal connection and your normal DNS",
            if (c.all) CarryTone.AMBER else CarryTone.GOOD))

        // The switch for all traffic.
        add(CarryRow("all", "Use for all my internet",
            if (c.all) "On · everything goes through $title" else "Off · only switch on if you really want this",
            if (c.all) CarryTone.AMBER else CarryTone.OFF))
    }
}
