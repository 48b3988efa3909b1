/*
 * Shows the field's text with a separator inserted every size characters while the underlying
 * value stays ungrouped. The offset mapping moves the caret and selection between raw and grouped
 * positions. equals and hashCode make instances with the same size and separator compare equal.
 */
package org.zalvotix.vpn.core

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Live-grouping visual transform: a separator every [size] characters as you type; caret mapping keeps
 *  selection correct. */
class GroupedText(private val size: Int, private val sep: Char = ' ') : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val src = text.text
        val out = StringBuilder()
        // Size 4 turns "12345678" into "1234 5678", since index 4 gets a separator first.
        src.forEachIndexed { i, c -> if (i > 0 && i % size == 0) out.append(sep); out.append(c) }
        val formatted = out.toString()
        return TransformedText(AnnotatedString(formatted), mapping(src.length, formatted.length))
    }

    /** Offset math: an original offset k has (k-1)/size separators before it; a transformed offset t maps
     *  back to t - t/(size+1). */
    fun mapping(srcLen: Int, fmtLen: Int) = object : OffsetMapping {
        // With size 4, offset 4 stays 4, before the separator, and offset 5 becomes 6.
        override fun originalToTransformed(offset: Int) =
            (offset + if (offset > 0) (offset - 1) / size else 0).coerceIn(0, fmtLen)
        // With size 4, transformed 5, just after the separator, maps back to 4.
        override fun transformedToOriginal(offset: Int) =
            (offset - offset / (size + 1)).coerceIn(0, srcLen)
    }

    override fun equals(other: Any?) = other is GroupedText && other.size == size && other.sep == sep
    override fun hashCode() = size * 31 + sep.code
}
