/*
 * The reviews waiting for the caretaker, in memory, under random tokens. A token lives ten
 * minutes; a new review for the same package and certificate replaces the older one, and at most
 * 16 are held (the oldest goes first). peek reads, accept and decline take the review out.
 */
package org.zalvotix.admin.vpn

class PendingAllows(
    private val now: () -> Long,
    private val rand: () -> String,
) {
    private class Held(val who: Candidate, val at: Long)

    /** In insertion order, so the first key is the oldest. */
    private val held = LinkedHashMap<String, Held>()

    /** Puts [who] in review and returns its token. */
    @Synchronized
    fun open(who: Candidate): String {
        val t = now()
        held.values.removeAll { t - it.at > EXPIRES_MS || (it.who.key == who.key && it.who.fingerprint == who.fingerprint) }
        while (held.size >= MAX) held.remove(held.keys.first())
        var token = rand()
        while (token in held) token = rand()
        held[token] = Held(who, t)
        return token
    }

    /** The candidate behind a live [token], left in review. */
    @Synchronized
    fun peek(token: String?): Candidate? = live(token)?.who

    /** Takes the review for [token] out and returns its candidate, null if there was none. */
    @Synchronized
    fun accept(token: String?): Candidate? = live(token)?.who?.also { held.remove(token) }

    /** Takes the review for [token] out. */
    @Synchronized
    fun decline(token: String?) {
        if (token != null) held.remove(token)
    }

    private fun live(token: String?): Held? {
        val h = held[token ?: return null] ?: return null
        if (now() - h.at <= EXPIRES_MS) return h
        held.remove(token)
        return null
    }

    private companion object {
        const val EXPIRES_MS = 10 * 60 * 1000L
        const val MAX = 16
    }
}
