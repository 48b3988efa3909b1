/*
 * Decides which image draws an icon and builds hover- and press-aware button plates from the
 * current skin. Icon checks the picture table by vector, then the skin's icon map by vector name,
 * and otherwise delegates to the stock Material icon, drawing any resolved art either tinted or in
 * its own colours. iconPlate picks a resting, hover or pressed art for a button by tracking the
 * pointer itself, and returns a modifier together with that art's ink. PlateInk pushes the ink
 * into LocalPlateInk and LocalContentColor so nested Icon calls use it instead of their tint, and
 * onPlate applies the plate modifier or a caller's stock styling.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Icon-skin support. Used for BOTH:
 *
 *  - the **ZalvoTix icon set** ([LpIcons]) — drawn by [Icon] from the skin's
 *    art whenever an asset is uploaded; and
 *  - **stock Material 3 icons** via [PictureIcons] — matched by the vector.
 *
 * Either way an art asset **fully replaces** the stock glyph. [Icon] tints the
 * asset by default; set the skin's (or the icon's) `tint` to `false` to draw the
 * asset in its OWN colours instead, still honouring a translucent tint's opacity.
 */

/**
 * The current surface's ink colour. When non-null, icons drawn with [Icon]
 * colour themselves with it regardless of their own tint. Null by default, so
 * nothing changes unless a plate pushes an ink (see [PlateInk]).
 */
val LocalPlateInk = compositionLocalOf<Color?> { null }

/**
 * Drop-in replacement for `androidx.compose.material3.Icon`. Identical call
 * shape; resolution is consistent for every icon:
 *
 *  1. a PICTURE icon ([PictureIcons]) — drawn from its art when uploaded, else
 *     from the vector the picture entry provides;
 *  2. a ZALVOTIX icon ([LpIcons]) — drawn from the skin art when uploaded,
 *     else its own vector;
 *  3. anything else — drawn stock.
 *
 * [tint] is the default colour; a plate ink ([LocalPlateInk]) takes precedence.
 */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // A plate in effect overrides the tint so the icon follows the surface ink.
    val ink = LocalPlateInk.current
    val effectiveTint = ink ?: tint
    val skin = BrandSkin.current

    var icon: SkinIcon? = null
    // Starts as the passed vector; a picture entry without uploaded art swaps in the entry's
    // vector, and step 2 then looks up that vector's name.
    var fallback: ImageVector = imageVector
    var image: ImageBitmap? = null

    // Drawing order: PICTURE icon → ZALVOTIX icon → stock Material icon.

    // 1) PICTURE icon: its art when uploaded, else the entry's own vector.
    PictureIcons.find(imageVector)?.let { (entry, vec) ->
        val bmp = SkinAssets.image(entry.image)
        if (bmp != null) {
            icon = entry; image = bmp
        } else {
            fallback = vec
        }
    }

    // 2) ZALVOTIX icon (LpIcons / lp.Icons) with skin art
    if (icon == null && skin != null && skin.icons.isNotEmpty() &&
        LpIcons.byName[fallback.name] === fallback) {
        // Reached only when the vector is the very instance LpIcons registers under its name, so
        // another vector sharing that name is not skinned; a missing key leaves icon null.
        icon = skin.icons[fallback.name]
        // Stays null when the skin entry has no uploaded art, which sends drawing to the stock
        // path below.
        image = icon?.let { SkinAssets.image(it.image) }
    }

    // 3) no applicable art — the ordinary stock icon
    if (image == null) {
        androidx.compose.material3.Icon(fallback, contentDescription, modifier, effectiveTint)
        // Returning here means the art path below only runs with a non-null image, which is what
        // makes image!! hold.
        return
    }

    // Resolve this icon's own tint flag (per-icon, else the skin-wide default).
    val tinted: Boolean = icon?.tint ?: skin?.iconsTint ?: true
    // Remembered against the image, so the painter is only rebuilt when it changes.
    val original = remember(image) { BitmapPainter(image!!) }
    // Art in its OWN colours still honours a translucent tint's alpha.
    val scaled = if (!tinted && effectiveTint != Color.Unspecified && effectiveTint.alpha < 1f)
        // For example, an effective tint with alpha 0.5 on untinted art fades the whole layer to
        // half opacity while the art keeps its own colours.
        modifier.graphicsLayer { alpha = effectiveTint.alpha } else modifier
    // A Color.Unspecified tint makes the Material icon draw without a colour filter, so untinted
    // art shows its own pixels.
    androidx.compose.material3.Icon(
        original, contentDescription, scaled,
        if (!tinted) Color.Unspecified else effectiveTint,
    )
}

/**
 * Builds an icon button's [IconPlate] from the skin: the resting art, swapped for
 * the hover/pressed art while hovered/pressed. Returns null when no plate art is
 * uploaded, so callers can keep an ordinary surface.
 *
 * Carries the shown art's [SkinArt.text], so [PlateInk] colours its content with it.
 *
 * Must run inside @Composable: it owns the hover/press interaction source.
 */
@Composable
fun iconPlate(topBar: Boolean = false): IconPlate? {
    // Without a skin there is no plate art at all, so callers keep their ordinary surface.
    val skin = BrandSkin.current ?: return null
    // Header buttons use the TopBarButton art when uploaded; otherwise the
    // IconButton plate is used.
    val useTopBar = topBar && skin.topBarButton != null
    // With topBar set but no TopBarButton art, the IconButton resting, hover and pressed art are
    // all used together, never mixed with top-bar art.
    val base = (if (useTopBar) skin.topBarButton else skin.iconButton) ?: return null
    val hoverArt = if (useTopBar) skin.topBarButtonHover else skin.iconButtonHover
    val pressArt = if (useTopBar) skin.topBarButtonPressed else skin.iconButtonPressed

    // Remembered so the hover state survives recomposition; hoverable below writes into it.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // A separate down-state drives the pressed look. It is watched on the Initial
    // pass, so it engages even while a child consumes the down.
    val pressedState = remember { mutableStateOf(false) }

    // Pressed prevails over hover; pressed falls back to the hover art, both to
    // the resting art.
    val active: SkinArt = (if (pressedState.value) pressArt ?: hoverArt ?: base
    else if (hovered) hoverArt ?: base
    else base)

    // The pointerInput key is Unit, so one gesture loop keeps running across recompositions and
    // writes into the remembered pressedState.
    val modifier = Modifier
        .hoverable(interaction)
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets a down that another handler already consumed
                // still switch on the pressed look.
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                pressedState.value = true
                try {
                    var ev = awaitPointerEvent(PointerEventPass.Initial)
                    // Keeps waiting until no pointer is pressed, so with two fingers down the
                    // pressed art stays until both are lifted.
                    while (ev.changes.any { it.pressed }) ev = awaitPointerEvent(PointerEventPass.Initial)
                    pressedState.value = false
                } catch (t: Throwable) {
                    // Covers cancellation, such as the modifier leaving composition, so the plate
                    // never stays stuck pressed; the rethrow lets cancellation propagate.
                    pressedState.value = false
                    throw t
                }
            }
        }
        .skinArt(active)
    // The ink is the text colour of whichever art is currently shown, so it changes with hover and
    // press.
    return IconPlate(modifier, active.text)
}

/**
 * Scopes a composable [content] to the plate's ink (provides [LocalPlateInk] and
 * [LocalContentColor]). Without a plate or ink, [content] is composed unchanged.
 */
@Composable
fun PlateInk(plate: IconPlate?, content: @Composable () -> Unit) {
    // A null plate or a null ink composes content directly and returns, without providing any
    // locals.
    val ink = plate?.ink ?: run { content(); return }
    CompositionLocalProvider(LocalPlateInk provides ink, LocalContentColor provides ink, content = content)
}

/**
 * With a plate, its modifier is appended and stock is never called; without one, stock lets the
 * caller apply the ordinary surface styling.
 */
fun Modifier.onPlate(plate: IconPlate?, stock: (Modifier) -> Modifier = { it }): Modifier =
    if (plate != null) this.then(plate.modifier) else stock(this)
