/*
 * Normalizes text field input as the user types. Each formatter built by digits, lowerNoSpaces or
 * upperNoSpaces is passed to step, which runs it only when the text changed and then places the
 * cursor again.
 */
package org.zalvotix.vpn.core

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

object Typing {
    /** Apply [format] only when the visible text actually changes. A selection-only step is
     *  returned as is, so it never re-runs the formatter or resets the selection. */
    fun step(before: TextFieldValue, next: TextFieldValue, format: (String) -> String): TextFieldValue {
        if (next.text == before.text) return next
        val formatted = format(next.text)
        // If formatting leaves the text as typed, next is returned unchanged, so the caret and
        // selection the user made are kept.
        if (formatted == next.text) return next
        // The cursor goes where the text before the caret ends up after formatting. With
        // digits(4), text "1a23" and caret 2, the prefix "1a" becomes "1", so the caret lands at 1
        // in "123".
        val raw = next.text.substring(0, next.selection.end.coerceIn(0, next.text.length))
        // The cap keeps the cursor inside the formatted text.
        val cursor = format(raw).length.coerceAtMost(formatted.length)
        return TextFieldValue(formatted, TextRange(cursor))
    }

    /** Digits only, capped at [max]. */
    fun digits(max: Int): (String) -> String = { t -> t.filter { it.isDigit() }.take(max) }

    /** Lowercase with all whitespace removed, capped at [max]. */
    fun lowerNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String =
        { t -> t.filterNot { it.isWhitespace() }.map { it.lowercaseChar() }.joinToString("").take(max) }

    /** Uppercase with all whitespace removed, capped at [max]. */
    fun upperNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String =
        { t -> t.filterNot { it.isWhitespace() }.map { it.uppercaseChar() }.joinToString("").take(max) }
}
