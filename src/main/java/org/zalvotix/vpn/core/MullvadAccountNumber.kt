/*
 * Normalises typed account numbers: clean accepts only a complete 16-digit entry, while digits and
 * spaced drop non-digits and keep at most 16, and spaced groups them in fours.
 */
package org.zalvotix.vpn.core

object MullvadAccountNumber {

    // The 16 digits of the number, or null when the text has another count of
    // digits or any character other than digits, spaces and dashes.
    fun clean(text: String): String? {
        val digits = buildString {
            for (c in text) if (c.isDigit()) append(c)
        }
        if (digits.length != 16) return null
        for (c in text) {
            if (!c.isDigit() && c != ' ' && c != '-') return null
        }
        return digits
    }

    fun digits(text: String): String = buildString {
        for (c in text) if (c.isDigit()) append(c)
    }.take(16)

    /**
     * For example, "1234-5678-9012-34567" gives "1234 5678 9012 3456".
     */
    fun spaced(text: String): String =
        digits(text).chunked(4).joinToString(" ")
}
