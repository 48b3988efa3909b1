/*
 * The small shared parts of the setup cards (BatchUi.kt): the card tones, the "who looks after
 * it" control's spec, the standard gaps, the chip row and the chip label style.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.install.StepMode

/** The state a card reports; [icon] is its glyph in the status circle. */
enum class Tone(val icon: ImageVector) {
    GOOD(LpIcons.checkCircle),
    WARN(LpIcons.warn),
    BAD(LpIcons.alert),
    PLAIN(LpIcons.shield),
    /** Something left to finish. */
    FINISH(LpIcons.sliders),
}

/** A card's "who looks after it" control: the current [mode], what a pick does, and whether Automatic is offered. */
class WhoSpec(
    val mode: StepMode,
    val onPick: (StepMode) -> Unit,
    val autoAvailable: Boolean = true,
)

/** The standard vertical gaps. */
object Spacing {
    /** Between a card's header and its content. */
    val cardGap: Dp = 12.dp
    /** Between rows of a card's content. */
    val rowGap: Dp = 8.dp
}

/** True inside a container that spaces its rows itself, so rows add no outer gap of their own. */
val LocalGapsOwned = compositionLocalOf { false }

/** Chips laid out in a wrapping row. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipRow(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A chip label's style: no font padding and a line trimmed to the glyphs, so it centres in the pill. */
fun chipText(size: TextUnit, weight: FontWeight = FontWeight.Medium): TextStyle = TextStyle(
    fontSize = size,
    fontWeight = weight,
    lineHeight = size,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)

/** Lifts a chip label a hair, so capitals sit optically centred in the pill. */
fun Modifier.chipLift(): Modifier = padding(bottom = 1.dp)
