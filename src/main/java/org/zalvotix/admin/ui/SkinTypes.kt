/*
 * The pieces a brand skin is made of and the drawing they need. SkinArt is one nine-slice
 * picture: its slice edges are in the picture's pixels, its width edges in dp on screen, and the
 * middle is drawn only when fill is set. SkinAssets decodes the skin's pictures from the brand's
 * files (read) and keeps them until the skin changes. skinArt paints art behind an element,
 * skinHover swaps in hover art while the pointer is over it (or, for tappable things, while
 * pressed), skinContainer builds a card from the container art and body colour. Skin holds the
 * stock shapes and the palette-derived brushes used when no skin art applies.
 */
package org.zalvotix.admin.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

/** Four sizes, one per side. */
data class Edges(val top: Float, val right: Float, val bottom: Float, val left: Float) {
    companion object {
        fun all(v: Float) = Edges(v, v, v, v)
    }
}

/**
 * One nine-slice picture: [image] under art/, cut [slice] pixels in from each side and drawn
 * with [width] dp borders; the middle only when [fill]. [text] is the ink for labels on it;
 * [lampOff]/[lampOn] (top tabs only) are the small lamp pictures, [lampSize] dp big and
 * [lampInset] dp in from the edge.
 */
data class SkinArt(
    val image: String,
    val slice: Edges,
    val width: Edges,
    val fill: Boolean = true,
    val text: Color? = null,
    val lampOff: String? = null,
    val lampOn: String? = null,
    val lampSize: Float = 12f,
    val lampInset: Float = 0f,
)

/** A fill given either as art or as a plain colour. */
data class SkinFill(val art: SkinArt? = null, val color: Color? = null) {
    val colour: Color? get() = color
}

/** A font family's files: regular, and optionally semibold and bold. */
data class SkinFont(val regular: String, val semibold: String? = null, val bold: String? = null)

/** A darkening of the backdrop's edges: [color] over the outer [edge] share of the screen. */
data class SkinVignette(val color: Color, val edge: Float)

/** A picture standing in for an icon; [tint] null follows the skin's iconsTint. */
data class SkinIcon(val image: String, val tint: Boolean? = null)

/** A labelled tab along the top: links to [section], shows the named [icon] or a [picture]. */
data class SkinTab(val id: String, val label: String, val section: String, val icon: String, val picture: SkinIcon? = null)

/** One side-menu entry: a named [icon] or a [picture], opening [target]. */
data class SkinMenuItem(val id: String, val label: String, val icon: String, val target: String, val picture: SkinIcon? = null)

/** A button plate: the modifier that paints the shown art, and that art's label ink. */
class IconPlate(val modifier: Modifier, val ink: Color?)

/** The current skin's pictures, decoded once from the brand's files. */
object SkinAssets {
    /** Reads a brand file's bytes by path ("art/row.png"); null while no brand is loaded. */
    @Volatile
    var read: ((String) -> ByteArray?)? = null

    private val cache = HashMap<String, ImageBitmap?>()

    /** The decoded picture at [name], or null when there is none or it is not a picture. */
    fun image(name: String): ImageBitmap? = synchronized(cache) {
        cache.getOrPut(name) {
            runCatching {
                read?.invoke(name)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
            }.getOrNull()
        }
    }

    /** Drops every decoded picture (the skin changed). */
    fun clear() = synchronized(cache) { cache.clear() }
}

/**
 * Stock icons drawn from a picture: [register] hands out a vector that stands for a picture,
 * [find] tells Icon which picture a vector stands for and what to draw while it isn't uploaded.
 */
object PictureIcons {
    private val table = java.util.IdentityHashMap<ImageVector, Pair<SkinIcon, ImageVector>>()

    /** A vector that draws [picture], or [fallback] while the picture is missing. */
    fun register(picture: SkinIcon, fallback: ImageVector): ImageVector = synchronized(table) {
        table.entries.firstOrNull { it.value.first == picture && it.value.second === fallback }?.key
            ?: copyVector(fallback, "picture:${picture.image}").also { table[it] = picture to fallback }
    }

    fun find(v: ImageVector): Pair<SkinIcon, ImageVector>? = synchronized(table) { table[v] }
}

/** A copy of [v] under another [name]. */
internal fun copyVector(v: ImageVector, name: String): ImageVector {
    val b = ImageVector.Builder(name, v.defaultWidth, v.defaultHeight, v.viewportWidth, v.viewportHeight,
        v.tintColor, v.tintBlendMode, v.autoMirror)
    fun copy(g: VectorGroup) {
        for (n in g) when (n) {
            is VectorPath -> b.addPath(n.pathData, n.pathFillType, n.name, n.fill, n.fillAlpha, n.stroke,
                n.strokeAlpha, n.strokeLineWidth, n.strokeLineCap, n.strokeLineJoin, n.strokeLineMiter,
                n.trimPathStart, n.trimPathEnd, n.trimPathOffset)
            is VectorGroup -> {
                b.addGroup(n.name, n.rotation, n.pivotX, n.pivotY, n.scaleX, n.scaleY, n.translationX,
                    n.translationY, n.clipPathData)
                copy(n)
                b.clearGroup()
            }
        }
    }
    copy(v.root)
    return b.build()
}

// Paints [art] nine-sliced over the whole draw area. Borders wider than the area shrink evenly.
private fun DrawScope.nineSlice(img: ImageBitmap, art: SkinArt) {
    val s = art.slice
    val sx = intArrayOf(0, s.left.roundToInt(), img.width - s.right.roundToInt(), img.width)
    val sy = intArrayOf(0, s.top.roundToInt(), img.height - s.bottom.roundToInt(), img.height)
    if (sx[1] > sx[2] || sy[1] > sy[2]) return
    val w = art.width
    var l = w.left.dp.toPx(); var r = w.right.dp.toPx(); var t = w.top.dp.toPx(); var b = w.bottom.dp.toPx()
    if (l + r > size.width && l + r > 0f) { val k = size.width / (l + r); l *= k; r *= k }
    if (t + b > size.height && t + b > 0f) { val k = size.height / (t + b); t *= k; b *= k }
    val dx = intArrayOf(0, l.roundToInt(), (size.width - r).roundToInt(), size.width.roundToInt())
    val dy = intArrayOf(0, t.roundToInt(), (size.height - b).roundToInt(), size.height.roundToInt())
    for (j in 0..2) for (i in 0..2) {
        if (i == 1 && j == 1 && !art.fill) continue
        val src = IntSize(sx[i + 1] - sx[i], sy[j + 1] - sy[j])
        val dst = IntSize(dx[i + 1] - dx[i], dy[j + 1] - dy[j])
        if (src.width <= 0 || src.height <= 0 || dst.width <= 0 || dst.height <= 0) continue
        drawImage(img, IntOffset(sx[i], sy[j]), src, IntOffset(dx[i], dy[j]), dst)
    }
}

/** Paints [art] behind the element; nothing while its picture is not loaded. */
fun Modifier.skinArt(art: SkinArt): Modifier = drawBehind {
    SkinAssets.image(art.image)?.let { nineSlice(it, art) }
}

/**
 * Paints [art], or [hover] while the pointer is over the element. With [press] set (tappable
 * things) a press shows the hover art too, so touch screens see it.
 */
fun Modifier.skinHover(art: SkinArt, hover: SkinArt?, press: Boolean): Modifier =
    if (hover == null) {
        skinArt(art)
    } else {
        composed {
            var over by remember { mutableStateOf(false) }
            Modifier.pointerInput(press) {
                awaitPointerEventScope {
                    while (true) {
                        val e = awaitPointerEvent(PointerEventPass.Initial)
                        when (e.type) {
                            PointerEventType.Enter -> over = true
                            PointerEventType.Exit -> over = false
                            PointerEventType.Press -> if (press) over = true
                            PointerEventType.Release -> if (press) over = e.changes.any { it.type == androidx.compose.ui.input.pointer.PointerType.Mouse }
                        }
                    }
                }
            }.skinArt(if (over) hover else art)
        }
    }

/**
 * A card from the skin's container art and/or body colour, with an accent rim when
 * [highlight]ed; null when the skin has neither a loaded container picture nor a body colour.
 */
fun Modifier.skinContainer(skin: SkinData, highlight: Boolean): Modifier? {
    val art = skin.container?.takeIf { SkinAssets.image(it.image) != null }
    val body = skin.containerBody
    if (art == null && body == null) return null
    val shape = Skin.card
    var m = this
    if (body != null) m = m.clip(shape).background(body)
    if (art != null) m = m.skinArt(art)
    if (highlight) m = m.border(1.dp, Look.palette.accent.copy(alpha = 0.8f), shape)
    return m
}

/** Places a popup under its anchor, start-aligned, kept inside the window; above when it doesn't fit below. */
object BelowAnchor : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val start = if (layoutDirection == LayoutDirection.Ltr) anchorBounds.left else anchorBounds.right - popupContentSize.width
        val x = start.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width))
        val below = anchorBounds.bottom
        val y = if (below + popupContentSize.height <= windowSize.height || anchorBounds.top < popupContentSize.height) below
        else anchorBounds.top - popupContentSize.height
        return IntOffset(x, y)
    }
}

/** The stock look's shapes and palette-derived paints. */
object Skin {
    /** A content card. */
    val card: Shape get() = CardShape
    /** A panel or box inside a card. */
    val panel: Shape = RoundedCornerShape(14.dp)
    /** A text field. */
    val input: Shape = RoundedCornerShape(12.dp)

    /** The card body, top to bottom. */
    val cardBrush: Brush
        get() = Look.palette.let {
            Brush.linearGradient(listOf(it.card1, it.card2, it.card3), Offset.Zero, Offset(0f, Float.POSITIVE_INFINITY))
        }

    /** A card's rim. */
    val edge: Color get() = Look.palette.let { it.wash.copy(alpha = if (it.light) 0.12f else 0.10f) }

    /** A field's recessed fill. */
    val field: Color get() = if (Look.palette.light) Color.White.copy(alpha = 0.9f) else Color.Black.copy(alpha = 0.28f)

    /** A field's rim. */
    val fieldEdge: Color get() = Look.palette.let { it.wash.copy(alpha = if (it.light) 0.20f else 0.16f) }

    /** The glow under a call to action. */
    val glow: Color get() = Look.palette.accent.copy(alpha = 0.45f)

    /** The call-to-action gradient, accent to its second shade. */
    val primaryBrush: Brush
        get() = Look.palette.let {
            Brush.linearGradient(listOf(it.accent, it.accent2), Offset.Zero, Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY))
        }

    /** The call-to-action rim. */
    val primaryEdge: Color get() = Color.White.copy(alpha = 0.28f)
}
