/*
 * Each modifier here picks the look of a surface, chip, bar, button or menu. It first asks the
 * current brand skin (BrandSkin.current) for declared art and, when there is none, draws a stock
 * gradient, rim and shadow from Look.palette and the Skin constants. The tint helpers sort a
 * colour into grey, other neutral or saturated by exact equality with palette members. solidTint,
 * solidEdge and chipInk then derive the fill, rim and label ink for that class, so chips, badges,
 * status panels and washes match one another. Functions wrapped in composed read the skin and
 * palette when the modified element composes. The dropdown captures Look.scoped before its popup
 * and restores it after the popup body.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * The content-card surface. A brand skin that declares container art paints that
 * art; otherwise a shadowed, clipped card gradient under a thin rim, which turns
 * accent-coloured when [highlight] is set.
 *
 * The shape defaults to the global [Skin.card] radius.
 */
fun Modifier.glass(
    shape: Shape = Skin.card,
    highlight: Boolean = false,
): Modifier {
    // A skin with container art paints it; a container that yields no modifier
    // falls through to the stock card below.
    val skin = BrandSkin.current
    // Only a skin that declares container or containerBody art takes this path. A skin with only
    // other art, or a skinContainer call that returns null, still gets the stock card below.
    if (skin != null && (skin.container != null || skin.containerBody != null)) skinContainer(skin, highlight)?.let { return it }
    // The shadow comes before the clip so it can draw outside the shape; clipping first would cut
    // it off. The spot colour switches on palette.light.
    return shadow(
        8.dp,
        shape,
        ambientColor = Color(0x33000000),
        spotColor = Color(if (Look.palette.light) 0x44203050 else 0x66050C20),
    ).clip(shape)
        .background(Skin.cardBrush)
        .then(
            if (highlight) {
                // The highlighted rim is the accent at 0.8 alpha and replaces the Skin.edge rim.
                // It is chained after the background so it paints over the gradient.
                Modifier.border(1.dp, Look.palette.accent.copy(alpha = 0.8f), shape)
            } else {
                Modifier.border(1.dp, Skin.edge, shape)
            },
        )
}

/**
 * A sunken panel inside a surface. Uses the brand's row art when declared,
 * otherwise the secondary fill.
 */
fun Modifier.insetGlass(shape: Shape = Skin.panel): Modifier {
    // BrandSkin.current is read once here and again for rowHover. On the row-art path [shape] is
    // not used at all.
    val row = BrandSkin.current?.row
    if (row != null) skinHover(row, BrandSkin.current?.rowHover, false)?.let { return it }
    // Reached when there is no row art or when skinHover yields null.
    return secondaryFill(shape)
}

/**
 * The shared treatment for the small interactive boxes on a card. On a brand with
 * declared [SkinData.row] art it uses that art (or the selected-row / selected-tab
 * art when [selected]); otherwise the card gradient plus the secondary fill, with
 * an accent wash and border for a selected box.
 */
fun Modifier.darkBox(
    selected: Boolean = false,
    shape: Shape = Skin.panel,
): Modifier =
    composed {
        // Inside composed, so the palette and skin are read each time the element composes.
        val p = Look.palette
        val b = BrandSkin.current
        // A selected row on a skin-authored brand shows its own art.
        if (selected && b?.rowSelected != null) return@composed Modifier.skinArt(b.rowSelected)
        // On the row-art path [shape] only shapes the accent border. The tab art is used only for
        // a selected box.
        if (b?.row != null) {
            // Selected: the declared tab art if any, else the row art with an accent edge.
            return@composed if (selected && b.tabSelected != null) {
                Modifier.skinArt(b.tabSelected)
            } else {
                Modifier.skinHover(b.row, b.rowHover, false)
                    .then(if (selected) Modifier.border(1.dp, p.accent.copy(alpha = 0.7f), shape) else Modifier)
            }
        }
        // The stock box clips, paints the card brush and then layers secondaryFill's translucent
        // gradient and rim on top, so the card shows through tinted.
        Modifier.clip(shape)
            .background(Skin.cardBrush)
            .secondaryFill(shape)
            .then(
                if (selected) {
                    // The selected wash is slightly stronger on dark cards (0.16 against 0.14),
                    // under a 0.7-alpha accent border.
                    Modifier
                        .background(p.accent.copy(alpha = if (p.light) 0.14f else 0.16f), shape)
                        .border(1.dp, p.accent.copy(alpha = 0.7f), shape)
                } else {
                    Modifier
                },
            )
    }

/**
 * A recessed field: the [Skin.field] fill and a thin edge on [shape]. The corners
 * are clipped to that same shape so the fill mirrors the border.
 */
fun Modifier.fieldGlass(shape: Shape = Skin.input): Modifier = clip(shape).background(Skin.field).border(1.dp, Skin.fieldEdge, shape)

/**
 * With no skin button art, primary and secondary both get the same primaryFill; [primary] only
 * changes which art is looked up.
 */
fun Modifier.buttonFill(
    shape: Shape,
    primary: Boolean = true,
): Modifier = skinButton(primary)?.let { skinArt(it) } ?: primaryFill(shape)

/** The brand button art for a primary/secondary action; null when no skin declares it. */
fun skinButton(primary: Boolean): SkinArt? {
    val b = BrandSkin.current ?: return null
    // The elvis sits inside the else branch, so secondary falls back to the primary art, but
    // primary never falls back to the secondary art.
    return (if (primary) b.buttonPrimary else b.buttonSecondary ?: b.buttonPrimary)
}

/**
 * The label ink that goes on a brand button — the declared [SkinArt.text] or
 * white. [primary] picks the primary or secondary button.
 */
fun buttonInk(primary: Boolean = true): Color = skinButton(primary)?.text ?: Color.White

/**
 * The emphasised gradient call-to-action fill: the primary brush under a rim,
 * with a glow-coloured shadow.
 */
fun Modifier.primaryFill(shape: Shape): Modifier =
    shadow(
        elevation = 10.dp,
        shape = shape,
        ambientColor = Skin.glow,
        spotColor = Skin.glow,
    ).clip(shape)
        .background(Skin.primaryBrush)
        .border(1.dp, Skin.primaryEdge, shape)

/** The neutral states: accent, muted, faint and ink tints. */
private fun isNeutral(
    tint: Color,
    p: Palette,
): Boolean = tint == p.accent || tint == p.muted || tint == p.faint || tint == p.ink

/** A full-opacity copy of a colour, used for the neutral family's drawn colours. */
private fun opaque(c: Color): Color = c.copy(alpha = 1f)

/** The fully-neutral idle/disabled states (muted/faint). */
private fun isGrey(
    tint: Color,
    p: Palette,
): Boolean = tint == p.muted || tint == p.faint

/**
 * Opaque vertical ramp for a tint. Greys map to fixed solid greys, other neutrals
 * to an accent-tinted (light) or card-based (dark) ramp, and saturated tints to the
 * tint pulled out of a white (light) or near-black (dark) base.
 */
fun solidTint(
    tint: Color,
    p: Palette,
): Brush {
    // Greys are tested first because muted and faint also pass isNeutral. Reordering the checks
    // would give them the accent ramp. An end of +infinity lets the vertical gradient span the
    // element's full height.
    if (isGrey(tint, p)) {
        // Fixed solid greys, one pair for light cards and one for dark cards.
        return if (p.light) {
            Brush.linearGradient(
                colors = listOf(Color(0xFFF1F3F6), Color(0xFFE3E7EC)),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY),
            )
        } else {
            Brush.linearGradient(
                colors = listOf(Color(0xFF2C313B), Color(0xFF212630)),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY),
            )
        }
    }
    // Only accent and ink reach here, since greys have already returned. With light cards the top
    // is 20% of the way from white to the accent and the bottom 10%.
    if (isNeutral(tint, p)) {
        // Light: white lightly tinted with the accent. Dark: the card's opaque body,
        // darkened at the top.
        return if (p.light) {
            Brush.linearGradient(
                colors =
                    listOf(
                        lerp(Color.White, p.accent, 0.20f),
                        lerp(Color.White, p.accent, 0.10f),
                    ),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY),
            )
        } else {
            // On dark cards the top is opaque card1 moved 10% toward black and the bottom is
            // opaque card3. Dropping alpha keeps content behind the chip from showing through.
            Brush.linearGradient(
                colors =
                    listOf(
                        lerp(opaque(p.card1), Color.Black, 0.10f),
                        opaque(p.card3),
                    ),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY),
            )
        }
    }
    // Saturated tints stay opaque: the tint is pulled out of a white base on light
    // cards (0.24 / 0.12) and a near-black base on dark cards (0.36 / 0.20).
    val base = if (p.light) Color.White else Color(0xFF050816)
    // Example on light cards: the top colour is 24% of the way from white to the tint and the
    // bottom 12%.
    val topPull = if (p.light) 0.24f else 0.36f
    val bottomPull = if (p.light) 0.12f else 0.20f
    // In both modes the top pull is larger than the bottom pull, so the ramp fades toward the base
    // colour downward.
    return Brush.linearGradient(
        colors =
            listOf(
                lerp(base, tint, topPull),
                lerp(base, tint, bottomPull),
            ),
        start = Offset(0f, 0f),
        end = Offset(0f, Float.POSITIVE_INFINITY),
    )
}

/**
 * The edge / border colour for a tint. Greys get a fixed solid rim, other neutrals
 * a card-based rim (dark) or translucent accent (light); saturated tints keep the
 * tint itself, translucent (0.85 dark / 0.60 light).
 */
fun solidEdge(
    tint: Color,
    p: Palette,
): Color =
    when {
        // Greys come first here too, for the same overlap with isNeutral as in solidTint.
        isGrey(tint, p) -> {
            Color(if (p.light) 0xFFB4BCC8 else 0xFF4A5160)
        }
        isNeutral(tint, p) -> {
            // On dark cards the rim is opaque card1 moved 28% of the way toward white.
            var rim = lerp(opaque(p.card1), Color.White, if (p.light) 0f else 0.28f)
            // Light cards use a translucent accent rim instead.
            if (p.light) rim = p.accent.copy(alpha = 0.45f)
            rim
        }
        else -> {
            // Saturated tints keep their own hue as the rim, more opaque on dark cards (0.85) than
            // on light (0.60).
            tint.copy(alpha = if (p.light) 0.60f else 0.85f)
        }
    }

/** The legibility ink for a tint — a fixed grey, the accent family, or the tint darkened/lightened. */
fun chipInk(
    tint: Color,
    p: Palette,
): Color =
    when {
        // The checks run in the same order as solidTint and solidEdge, so ink, fill and rim always
        // agree on a tint's class.
        isGrey(tint, p) -> {
            Color(if (p.light) 0xFF4B5563 else 0xFFC4CCD8)
        }
        isNeutral(tint, p) -> {
            // On dark cards the accent is moved 55% toward white so it reads against the card
            // body.
            if (p.light) p.accent else lerp(p.accent, Color.White, 0.55f)
        }
        else -> {
            // The same hue darkened (light) / lightened (dark).
            if (p.light) lerp(tint, Color.Black, 0.35f) else lerp(tint, Color.White, 0.62f)
        }
    }

/** Which declared state art a status chip expresses — matched on its tint. */
fun stateChipArt(tint: Color): SkinArt? {
    // With no brand skin this returns null, so chipTextOn keeps its stock ink and chipFill its
    // stock path.
    val b = BrandSkin.current ?: return null
    val p = Look.palette
    // This runs before the match, so a neutral tint never picks up state art, even if it equals a
    // state colour.
    if (isNeutral(tint, p)) return null
    // The match uses exact Color equality: a tint with changed alpha matches nothing and gets
    // null. Both p.amber and Lp.orange select the warn art.
    return when (tint) {
        p.green -> b.chipGood
        p.amber, Lp.orange -> b.chipWarn
        p.red -> b.chipBad
        else -> null
    }
}

/**
 * The label ink on a status chip. A skin that declares the state's chip art
 * supplies its own [SkinArt.text]; otherwise [stock] stands.
 */
fun chipTextOn(
    tint: Color,
    stock: Color,
): Color = stateChipArt(tint)?.text ?: stock

/**
 * The data-chip fill: the same gradient + edge as the icon badge, shaped as a pill
 * by default. A brand with declared chip art uses that art instead.
 */
fun Modifier.chipFill(
    tint: Color,
    shape: Shape = RoundedCornerShape(50),
    // When false the brand's state chip art is skipped.
    chip: Boolean = true,
): Modifier =
    composed {
        // Read at composition, like darkBox.
        val p = Look.palette
        val b = BrandSkin.current
        // A state chip on a skin-authored brand paints the skin's state art.
        (if (chip) stateChipArt(tint) else null)?.let { return@composed Modifier.skinHover(it, b?.chipHover, true) }
        if (b?.chip != null) {
            // Only saturated tints get a wash, at 0.22 alpha over the art, plus their solidEdge
            // rim. Greys and other neutrals show the bare chip art.
            val tintWash = (!isGrey(tint, p) && !isNeutral(tint, p))
            return@composed Modifier.skinHover(b.chip, b.chipHover, true)
                .then(
                    if (tintWash) {
                        Modifier
                            .background(tint.copy(alpha = 0.22f), shape)
                            .border(1.dp, solidEdge(tint, p), shape)
                    } else {
                        Modifier
                    },
                )
        }
        // The stock chip is the same tint ramp and rim as iconBoxFill, which keeps chips and
        // badges matching.
        clip(shape)
            .background(solidTint(tint, p))
            .border(1.dp, solidEdge(tint, p), shape)
    }

/** A tinted icon badge: same tint gradient + tinted edge as [chipFill]. */
fun Modifier.iconBoxFill(
    tint: Color,
    shape: Shape,
): Modifier =
    composed {
        val p = Look.palette
        // Unlike chipFill and discFill, this never consults the brand skin.
        clip(shape)
            .background(solidTint(tint, p))
            .border(1.dp, solidEdge(tint, p), shape)
    }

/** The brand's declared picker art, if any. */
fun pickerArt(): SkinArt? = BrandSkin.current?.picker

/** The label ink on a picker: the picker art's text colour, else [stock]. */
fun pickerInk(stock: Color): Color = pickerArt()?.text ?: stock

/** The picker fill: the brand's picker art if declared, otherwise [stock] applied to this modifier. */
fun Modifier.pickerFill(stock: Modifier.() -> Modifier): Modifier = pickerArt()?.let { skinArt(it) } ?: stock()

/** An icon disc: the brand's declared disc art, otherwise the tinted icon badge. */
fun Modifier.discFill(
    tint: Color,
    shape: Shape,
): Modifier = BrandSkin.current?.iconDisc?.let { skinArt(it) } ?: iconBoxFill(tint, shape)

/** The ink on an icon disc: the disc art's text colour, else [stock]. */
fun discInk(stock: Color): Color = BrandSkin.current?.iconDisc?.text ?: stock

/** The declared status-panel art for a state tint, falling back to the matching chip art. */
fun statusPanelArt(tint: Color): SkinArt? {
    // Same matching as stateChipArt, but each state prefers its status-panel art and falls back to
    // that state's chip art.
    val b = BrandSkin.current ?: return null
    val p = Look.palette
    if (isNeutral(tint, p)) return null
    // Neutral or unmatched tints give null, and statusPanelFill then draws the tinted icon badge.
    return when (tint) {
        p.green -> b.statusPanelGood ?: b.chipGood
        p.amber, Lp.orange -> b.statusPanelWarn ?: b.chipWarn
        p.red -> b.statusPanelBad ?: b.chipBad
        else -> null
    }
}

/** A status panel: the declared state art, otherwise the tinted icon badge. */
fun Modifier.statusPanelFill(
    tint: Color,
    shape: Shape,
): Modifier = statusPanelArt(tint)?.let { skinArt(it) } ?: iconBoxFill(tint, shape)

/** A bar's track: the brand's track art, else its track colour, else [stock]. */
fun Modifier.barTrackFill(
    stock: Color,
    shape: Shape,
): Modifier {
    // Precedence is track art, then track colour, then [stock]. Both paths clip to [shape] first.
    val barTrack = BrandSkin.current?.barTrack
    barTrack?.art?.let { return clip(shape).skinArt(it) }
    return clip(shape).background(barTrack?.colour ?: stock)
}

/**
 * A bar's value: the brand's bar-fill art or colour, else [tint]. Warning and error
 * tints always keep their own colour.
 */
fun Modifier.barValueFill(
    tint: Color,
    shape: Shape,
): Modifier {
    // Tints equal to Lp.amber, Lp.orange or Lp.red skip the brand fill. Example: a bar tinted
    // Lp.red gets barFill = null and paints plain red even on a skinned brand.
    val barFill =
        if (tint == Lp.amber || tint == Lp.orange || tint == Lp.red) null else BrandSkin.current?.barFill
    // Art takes precedence over the declared colour.
    barFill?.art?.let { return clip(shape).skinArt(it) }
    return clip(shape).background(barFill?.colour ?: tint)
}

/** A surface's own tint wash; neutral tints add nothing. */
fun Modifier.skinWash(
    tint: Color,
    shape: Shape,
): Modifier =
    composed {
        // Read at composition of the element.
        val p = Look.palette
        // isNeutral also covers muted and faint, so greys add nothing here too.
        if (isNeutral(tint, p)) {
            Modifier
        } else {
            // This is the same 0.22 wash and solidEdge rim that chipFill lays over chip art, so
            // washed surfaces and chips match.
            Modifier
                .background(tint.copy(alpha = 0.22f), shape)
                .border(1.dp, solidEdge(tint, p), shape)
        }
    }

// ─── colour-role fills (diagonal gradient under a rim) ───────────────

/** A diagonal from->to gradient under a rim, with a shadow in the end colour. */
private fun Modifier.roleFill(
    shape: Shape,
    from: Color,
    to: Color,
    edge: Color,
): Modifier =
    shadow(10.dp, shape, ambientColor = to.copy(alpha = 0.35f), spotColor = to.copy(alpha = 0.35f))
        .clip(shape)
        .background(Brush.linearGradient(listOf(from, to), start = Offset(0f, 0f), end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)))
        .border(1.dp, edge, shape)

/** Destructive action fill. */
fun Modifier.dangerFill(shape: Shape): Modifier =
    composed {
        // A skin's danger art replaces the palette gradient and the fixed translucent rim. On that
        // path [shape] is not used.
        val p = Look.palette
        roleArt(PillStyle.DANGER)?.let { Modifier.skinArt(it) } ?: Modifier.roleFill(shape, p.dangerFrom, p.dangerTo, Color(0x80FF8C8C))
    }

/** Constructive action fill. */
fun Modifier.positiveFill(shape: Shape): Modifier =
    composed {
        val p = Look.palette
        // Same pattern as dangerFill, with the palette's ok colours and its own fixed rim.
        roleArt(PillStyle.POSITIVE)?.let { Modifier.skinArt(it) } ?: Modifier.roleFill(shape, p.okFrom, p.okTo, Color(0x8078F0BE))
    }

/** Caution action fill. Amber gradient, fixed rather than taken from the palette. */
fun Modifier.warnFill(shape: Shape): Modifier =
    composed {
        // Only the skin's warn art varies by brand; the fallback colours are fixed.
        roleArt(PillStyle.WARN)?.let { Modifier.skinArt(it) }
            ?: Modifier.roleFill(
                shape,
                Color(0xFFE0A21A),
                Color(0xFFB57600),
                Color(0x80FFD98A),
            )
    }

/** A [PillStyle]'s declared button art, or null for the stock gradient roles. */
fun roleArt(role: PillStyle): SkinArt? {
    // Null without a skin, so roleInk falls back to white and the fill functions above use their
    // gradients.
    val b = BrandSkin.current ?: return null
    return when (role) {
        PillStyle.POSITIVE -> b.buttonGood
        PillStyle.DANGER -> b.buttonDanger
        // Any other PillStyle value has no declared art.
        PillStyle.WARN -> b.buttonWarn
        else -> null
    }
}

/**
 * The label ink over a [PillStyle] fill: the declared button ink on a skin, else
 * white.
 */
fun roleInk(role: PillStyle): Color = roleArt(role)?.text ?: Color.White

/**
 * The inactive-button fill: a translucent card gradient under a faint rim, with a
 * light line along the top edge. [enabled] halves the alpha for disabled controls.
 */
fun Modifier.secondaryFill(
    shape: Shape,
    enabled: Boolean = true,
): Modifier =
    composed {
        val p = Look.palette
        // Disabled halves every alpha. Example: card1's 0.42 becomes 0.21 and card3's 0.60 becomes
        // 0.30.
        val a = if (enabled) 1f else 0.5f
        // The top line runs from x = height/2 to width − height/2 at y = 1. For a 200×40 px box it
        // spans x = 20 to 180, stopping short of the rounded ends.
        Modifier.clip(shape)
            .background(
                // Vertical gradient, card1 -> card3.
                Brush.linearGradient(
                    colors =
                        listOf(
                            p.card1.copy(alpha = 0.42f * a),
                            p.card3.copy(alpha = 0.60f * a),
                        ),
                    start = Offset(0f, 0f),
                    end = Offset(0f, Float.POSITIVE_INFINITY),
                ),
            ).border(1.dp, p.wash.copy(alpha = (if (p.light) 0.22f else 0.14f) * a), shape)
            .drawBehind {
                // Top-edge light line, inset by half the height at each end.
                drawLine(
                    color = Color.White.copy(alpha = (if (p.light) 0.70f else 0.10f) * a),
                    start = Offset(size.height / 2f, 1f),
                    end = Offset(size.width - size.height / 2f, 1f),
                    strokeWidth = 1f,
                )
            }
    }

/**
 * A hand-rolled dropdown shown in a [Popup] below its anchor, drawn with the
 * [Skin] card brush and an accent rim.
 */
@Composable
fun LpDropdownMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A collapsed menu composes nothing, so no Popup exists until [expanded] is true.
    if (!expanded) return
    val shape = Skin.panel
    // The popup body composes outside this call, so the scoped palette is captured
    // here and installed for the duration of the popup body.
    val scope = Look.scoped
    // BelowAnchor places the popup. onDismissRequest forwards outside taps and dismissal to
    // [onDismiss]. Making it focusable lets it take input.
    Popup(
        popupPositionProvider = BelowAnchor,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Look.scoped is swapped in for the popup body and put back at the end, so the menu's
        // children see the caller's palette.
        val previous = Look.scoped
        Look.scoped = scope
        // A margin so the menu's shadow stays inside the popup's bounds.
        Box(modifier = Modifier.padding(8.dp)) {
            // IntrinsicSize.Max sizes the column to its widest item, never narrower than 160dp.
            // Vertical padding keeps items off the rim.
            Column(
                modifier =
                    Modifier
                        .shadow(6.dp, shape, ambientColor = Color(0x33000000), spotColor = Color(0x66050C20))
                        .clip(shape)
                        .background(Skin.cardBrush)
                        .border(
                            1.dp,
                            Look.palette.accent.copy(alpha = 0.40f),
                            shape,
                        ).width(IntrinsicSize.Max)
                        .widthIn(min = 160.dp)
                        .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
        // This restore must come after the Column, so the whole menu composes under the captured
        // palette before the previous value returns.
        Look.scoped = previous
    }
}

/** Chip height (the capsule diameter) for the actions row. */
private val ChipHeight = 26.dp

/** The action-chip height ([ChipHeight]). */
val chipHeight: Dp get() = ChipHeight
