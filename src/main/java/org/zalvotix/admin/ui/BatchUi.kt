/*
 * Reusable Compose pieces for the admin setup screens: a status card, a "who looks after it" chip
 * with a mode dropdown, a foldable setup group, and small icon buttons. A Tone picks the accent
 * color through toneColor, and StatusCard and SetupGroup pass that color to the skin-aware fill
 * and ink helpers. who and modeIcon give each StepMode its words and glyph for WhoChip, and
 * StatusCard places a WhoChip when given a WhoSpec. Both card types run their content slot with
 * LocalGapsOwned set to true.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.install.StepMode

/**
 * The three mode names quoted here are the same words that who returns, so renaming a mode means
 * changing both.
 */
const val WHO_INFO = "The chip says who looks after this: Automatic keeps it right by itself, " +
    "Check only just tells you when something is off, and I'll do it myself leaves it entirely to you."

/** Maps a [Tone] to its palette color. */
@Composable
fun toneColor(t: Tone): Color = when (t) {
    // Each Tone maps to exactly one palette color. Because this when is an expression, adding a
    // Tone requires a new branch here.
    Tone.GOOD -> Lp.green; Tone.WARN -> Lp.amber; Tone.BAD -> Lp.red
    Tone.PLAIN -> Lp.cyan; Tone.FINISH -> Lp.orange
}

/**
 * Header row of a status card: a ringed circle holding a badge or icon, a title and line, then the
 * optional Who chip, action and info button. Optional content sits below the header.
 */
@Composable
fun StatusCard(
    tone: Tone,
    title: String,
    line: String? = null,
    icon: ImageVector = tone.icon,
    infoTitle: String? = null,
    info: String? = null,
    guide: String? = null,
    action: (@Composable () -> Unit)? = null,
    /** Optional "Who looks after it?" control (tap-to-change chip). */
    who: WhoSpec? = null,
    /** Short form of [line], shown when the card is under 420dp wide. */
    shortLine: String? = null,
    /** Replaces the tone icon inside the status circle when non-null. */
    badge: String? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val shape = CardShape; val tc = toneColor(tone)
    // Skin art when the skin paints this status card; its text color then replaces the tone ink
    val art = statusPanelArt(tc)
    // The skin's text color wins when present. When ink is null, the title falls back to Lp.strong
    // and the inner glyphs to chipInk.
    val ink = art?.text
    Column(modifier = Modifier.fillMaxWidth().statusPanelFill(tc, shape).padding(16.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Two breakpoints on the card's inner width. At 410dp, narrow is true and veryNarrow
            // is false: the ring is 28dp, the short line shows, and the chip uses short words. At
            // 390dp both are true and the chip shows only its icons.
            val narrow = maxWidth < 420.dp            // smaller circle and text, short line, short Who words
            val veryNarrow = maxWidth < 400.dp        // Who chip shrinks to its icons
            val inkC = ink ?: chipInk(tc, Look.palette)    // glyph color for every inner icon/text
            Row(verticalAlignment = Alignment.CenterVertically) {
            // Status circle: a ring in the ink color around the badge or the tone icon
            val ring = if (narrow) 28.dp else 44.dp
            Box(Modifier.size(ring).clip(CircleShape)
                .border(1.5.dp, inkC.copy(alpha = 0.8f), CircleShape),
                contentAlignment = Alignment.Center) {
                // A non-null badge takes the icon's place. maxLines = 1 keeps it from wrapping
                // inside the small circle.
                if (badge != null) Text(badge, color = inkC, fontSize = if (narrow) 11.sp else 14.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1)
                else Icon(icon, null, Modifier.size(if (narrow) 16.dp else 22.dp), inkC)
            }
            Spacer(Modifier.width(if (narrow) 6.dp else 12.dp))
            // weight(1f) keeps room for the controls after the text
            Column(Modifier.weight(1f)) {
                Text(title, Modifier.semantics { heading() }, color = ink ?: Lp.strong,
                    fontSize = if (narrow) 15.sp else 17.sp, fontWeight = FontWeight.Bold)   // a11y heading
                // shortLine is used only when narrow and non-null, and otherwise line shows. With
                // line null, nothing shows even if shortLine is set.
                if (line != null) Text(if (narrow && shortLine != null) shortLine else line,
                    color = inkC.copy(alpha = 0.9f), fontSize = 13.sp)
            }
            // Who chip, action and info button follow the title on the same row
            if (who != null) {
                Spacer(Modifier.width(6.dp))
                // hideLabel is always true here, so a chip inside a card never shows the "Who
                // looks after it: " prefix. Its spoken description still includes that prefix.
                WhoChip(who.mode, who.onPick, who.autoAvailable, hideLabel = true,
                    shortWords = narrow, iconOnly = veryNarrow)
            }
            if (action != null) action()
            // The info sheet takes the card title when no infoTitle is given.
            if (info != null) InfoButton(infoTitle ?: title, info, guide = guide)
            }
        }
        // Content sits one card gap below the header; the rows inside own their gaps
        if (content != null) { Spacer(Modifier.height(Spacing.cardGap)); CompositionLocalProvider(LocalGapsOwned provides true) {
            // spacedBy(rowGap) puts the gaps between content rows. LocalGapsOwned = true is
            // provided to the content alongside this spacing.
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) { content() } } }
    }
}

/** A cyan refresh touch icon button. */
@Composable
fun RefreshButton(description: String, onClick: () -> Unit) {
    TouchIconButton(onClick) { Icon(LpIcons.refresh, description, Modifier.size(20.dp), Lp.cyan) }
}

/** A row of [MetaChip]s for the given facts; null entries are skipped. */
@Composable
fun FactChips(vararg facts: Triple<String, ImageVector, Color>?) {
    val shown = facts.filterNotNull()
    if (shown.isEmpty()) return                   // nothing to show
    ChipRow { shown.forEach { MetaChip(it.first, it.second, it.third) } }
}

/** Human words for who looks after a step. */
fun who(m: StepMode): String = when (m) {
    // These are the default words for WhoChip and its menu. A caller can swap them through the
    // words parameter.
    StepMode.AUTO -> "Automatic"; StepMode.CHECK -> "Check only"; StepMode.MANUAL -> "I'll do it myself"
}

/** The tappable "Who looks after it?" control: a pill showing the current value that opens a
 *  dropdown to change it. */
@Composable
fun WhoChip(
    mode: StepMode,
    onPick: (StepMode) -> Unit,
    /** False hides Automatic from the menu. */
    autoAvailable: Boolean = true,
    modifier: Modifier = Modifier,
    /** Drops the "Who looks after it: " label. */
    hideLabel: Boolean = false,
    /** Shortens the value to one word (Auto, Check, Manual). */
    shortWords: Boolean = false,
    /** Shows only the mode icon and the chevron. */
    iconOnly: Boolean = false,
    /** Display name of each mode. */
    words: (StepMode) -> String = ::who,
) {
    // The menu's open flag is remembered per chip. A tap sets it to true, and either a pick or a
    // dismiss sets it back to false.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(50)                       // pill
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val base = Modifier.heightIn(min = 34.dp)
        // The skin's picker art styles the pill when it has any. Otherwise the pill gets a cyan
        // icon-box fill.
        val row = (pickerArt()?.let { base.skinArt(it) }
                ?: base.iconBoxFill(Lp.cyan, shape))
            // Announced in full whatever the visible text drops
            .semantics { contentDescription = "Who looks after it: ${words(mode)}. Tap to change." }
            .clickable(role = Role.Button) { open = true }
            .padding(start = if (iconOnly || shortWords) 9.dp else 12.dp,
                end = if (shortWords || iconOnly) 4.dp else 8.dp)
        Row(row, verticalAlignment = Alignment.CenterVertically) {
            Icon(modeIcon(mode), null, Modifier.size(15.dp), pickerInk(chipInk(Lp.cyan, Look.palette)))
            if (!iconOnly) Spacer(Modifier.width(6.dp))
            if (!hideLabel && !iconOnly) Text("Who looks after it: ", Modifier.chipLift(),
                color = pickerInk(Lp.muted), maxLines = 1, style = chipText(12.sp))
            if (!iconOnly) Text(
                when {
                    !shortWords -> words(mode)
                    mode == StepMode.AUTO -> "Auto"
                    mode == StepMode.CHECK -> "Check"
                    else -> "Manual"
                },
                Modifier.chipLift(),
                color = pickerInk(Lp.strong), maxLines = 1, style = chipText(12.sp, FontWeight.Bold),
            )
            Icon(LpIcons.chevronDown, null, Modifier.size(16.dp), pickerInk(chipInk(Lp.cyan, Look.palette)))
        }
        LpDropdownMenu(open, { open = false }) {
            // The menu shows every StepMode except AUTO when autoAvailable is false. If the
            // current mode is AUTO and Automatic is hidden, the chip still shows it but the menu
            // cannot reselect it.
            StepMode.values().filter { it != StepMode.AUTO || autoAvailable }.forEach { m ->
                DropdownMenuItem(
                    text = { Text(words(m), fontWeight = if (m == mode) FontWeight.Bold else FontWeight.Normal) },
                    onClick = { onPick(m); open = false },
                    leadingIcon = { Icon(modeIcon(m), null, Modifier.size(18.dp), if (m == mode) Lp.cyan else Lp.muted) },
                    trailingIcon = { if (m == mode) Text("✓", color = Lp.cyan) },
                )
            }
        }
    }
}

/**
 * A titled group card with an icon disc, a count chip, and content that can optionally be folded
 * by tapping the header.
 */
@Composable
fun SetupGroup(
    tone: Tone,
    icon: ImageVector,
    title: String,
    count: Int,
    /** Tapping the header folds the group. */
    collapsible: Boolean = false,
    expandedByDefault: Boolean = true,
    /** False gives the card the cyan accent instead of its tone color. */
    tinted: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    var open by remember { mutableStateOf(expandedByDefault) }; val shape = CardShape
    // PLAIN uses the cyan accent
    val tc = if (tone == Tone.PLAIN) Lp.cyan else toneColor(tone)
    Column(Modifier.fillMaxWidth().statusPanelFill(if (tone != Tone.PLAIN && tinted) tc else Lp.cyan, shape).padding(14.dp)) {
        // Only a collapsible group gets a click handler. Without one, open stays at
        // expandedByDefault, so passing false leaves the content hidden.
        val headMod = if (collapsible)                                 // whole header row toggles
            Modifier.clip(RoundedCornerShape(12.dp)).clickable(role = Role.Button) { open = !open } else Modifier
        Row(Modifier.fillMaxWidth().then(headMod), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(34.dp).discFill(tc, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(18.dp), discInk(chipInk(tc, Look.palette)))
            }
            Spacer(Modifier.width(12.dp))
            Text(title, Modifier.weight(1f).semantics { heading() }, color = Lp.strong,
                fontSize = 17.sp, fontWeight = FontWeight.Bold)   // a11y heading
            // A minimum width of 28dp keeps single-digit counts round, while longer counts widen
            // the chip.
            Box(Modifier.height(24.dp).widthIn(min = 28.dp).chipFill(tc).padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
                // Count text in the ink that reads on the chip fill
                Text("$count", color = chipTextOn(tc, chipInk(tc, Look.palette)), style = chipText(12.sp, FontWeight.Bold))
            }
            if (collapsible) {
                Spacer(Modifier.width(8.dp))
                // The chevron carries a "Hide"/"Show" description for screen readers, matching
                // whether the content is currently shown.
                Icon(if (open) LpIcons.chevronUp else LpIcons.chevronDown, if (open) "Hide" else "Show",
                    Modifier.size(18.dp), Lp.muted)
            }
        }
        if (open) {
            Spacer(Modifier.height(Spacing.cardGap))
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                // The content sits in an 8dp-spaced column with LocalGapsOwned set to true.
                CompositionLocalProvider(LocalGapsOwned provides true) { content() }
            }
        }
    }
}

/**
 * A 40dp square icon button in cyan, or in red when danger is true, drawn on the skin's icon plate
 * when one exists.
 */
@Composable
fun SmallIconButton(icon: ImageVector, description: String, danger: Boolean = false, onClick: () -> Unit) {
    val tc = if (danger) Lp.red else Lp.cyan
    val shape = RoundedCornerShape(12.dp)
    // The skin's icon plate when it has one, else a solid fill in the button's color
    iconPlate().let { plate ->
        val shell = Modifier.size(40.dp).let { m ->
            if (plate != null) m.then(plate.modifier) else m.iconBoxFill(tc, shape)
        }
        // The danger variant hands no plate to PlateInk
        Box(shell.clickable(role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center) {
            // When the skin has no plate, plate is null here for both variants.
            PlateInk(if (danger) null else plate) {
                Icon(icon, description, Modifier.size(18.dp), chipInk(tc, Look.palette))
            }
        }
    }
}

/** Glyph for each who-looks-after-this mode. */
fun modeIcon(m: StepMode): ImageVector = when (m) {
    // The same glyphs appear on the chip face and beside each menu entry, so changing one changes
    // both.
    StepMode.AUTO -> LpIcons.bolt; StepMode.CHECK -> LpIcons.search; StepMode.MANUAL -> LpIcons.notes
}
