/*
 * The app's look: the palette presets (Palette), the palette in force (Look), the backdrop choice
 * (Backdrop, RingKind), the Material theme painted from the palette (LibreAdminTheme), reduced
 * motion taken from the system animator-duration setting, and whether the app is on screen
 * (AppVisibility). Look.current and Backdrop's fields are snapshot state, so a change repaints
 * what reads them. Look.scoped is a plain variable: a subtree (a dialog, a popup) sets it while it
 * composes to keep its caller's palette, and restores it afterwards.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** One colour set. [card1]..[card3] are the translucent card body from top to bottom. */
data class Palette(
    val id: String,
    val name: String,
    val light: Boolean,
    val bgTop: Color,
    val bgBottom: Color,
    val accent: Color,
    val accent2: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val green: Color,
    val amber: Color,
    val red: Color,
    val card1: Color,
    val card2: Color,
    val card3: Color,
    val surface: Color,
    /** Rim and line colour; used translucent. */
    val wash: Color,
    val dangerFrom: Color = Color(0xFFEF4444),
    val dangerTo: Color = Color(0xFFB91C1C),
    val okFrom: Color = Color(0xFF10B981),
    val okTo: Color = Color(0xFF047857),
) {
    companion object {
        /** The choices offered in Settings; the first is the default. */
        val presets: List<Palette> = listOf(
            Palette("night-glass", "Ocean", false,
                Color(0xFF070B18), Color(0xFF0C1A34), Color(0xFF38BDF8), Color(0xFF2563EB),
                Color(0xFFEAF2FF), Color(0xFF9AA8C0), Color(0xFF66738C),
                Color(0xFF34D399), Color(0xFFFBBF24), Color(0xFFF87171),
                Color(0xCC18243E), Color(0xCC131D33), Color(0xCC0E1628), Color(0xFF111A2E), Color.White),
            Palette("daylight", "Daylight", true,
                Color(0xFFF3F6FB), Color(0xFFE3EAF4), Color(0xFF0284C7), Color(0xFF2563EB),
                Color(0xFF0F172A), Color(0xFF5B6475), Color(0xFF8A93A3),
                Color(0xFF059669), Color(0xFFD97706), Color(0xFFDC2626),
                Color(0xF2FFFFFF), Color(0xF0FAFBFD), Color(0xEEF2F5FA), Color(0xFFFFFFFF), Color(0xFF1E293B)),
            Palette("forest", "Forest", false,
                Color(0xFF06120E), Color(0xFF0B2119), Color(0xFF2DD4BF), Color(0xFF0D9488),
                Color(0xFFE8F6F0), Color(0xFF94B3A6), Color(0xFF627D72),
                Color(0xFF4ADE80), Color(0xFFFACC15), Color(0xFFF87171),
                Color(0xCC15302A), Color(0xCC112822), Color(0xCC0D201B), Color(0xFF10241E), Color.White),
            Palette("dusk", "Dusk", false,
                Color(0xFF0E0A1C), Color(0xFF1B1335), Color(0xFFA78BFA), Color(0xFF7C3AED),
                Color(0xFFF1ECFF), Color(0xFFA9A0C4), Color(0xFF756C90),
                Color(0xFF34D399), Color(0xFFFBBF24), Color(0xFFFB7185),
                Color(0xCC261D42), Color(0xCC201838), Color(0xCC1A132E), Color(0xFF1A1430), Color.White),
            Palette("sand", "Sand", true,
                Color(0xFFFAF6EF), Color(0xFFEFE6D6), Color(0xFF0F766E), Color(0xFF0E7490),
                Color(0xFF1F1A14), Color(0xFF6B6256), Color(0xFF9A9082),
                Color(0xFF15803D), Color(0xFFB45309), Color(0xFFB91C1C),
                Color(0xF2FFFDF9), Color(0xF0FBF7F0), Color(0xEEF6F0E6), Color(0xFFFFFCF7), Color(0xFF3B3125)),
        )
    }
}

/** The palette in force. */
object Look {
    /** The app-wide palette, set by [apply]. */
    var current: Palette by mutableStateOf(Palette.presets[0])
        private set

    /** A palette a subtree composes under (popup, dialog); null outside one. */
    var scoped: Palette? = null

    /** What drawing code paints with: the scoped palette inside one, else [current]. */
    val palette: Palette get() = scoped ?: current

    /**
     * Puts the preset [id] in force (an unknown id gives the default preset). A non-null [accent]
     * replaces the preset's accent; [highContrast] pulls the secondary inks halfway to the main
     * ink so quiet text reads more strongly.
     */
    fun apply(id: String, accent: Color?, highContrast: Boolean) {
        var p = Palette.presets.firstOrNull { it.id == id } ?: Palette.presets[0]
        if (accent != null) p = p.copy(accent = accent)
        if (highContrast) p = p.copy(muted = lerp(p.muted, p.ink, 0.5f), faint = lerp(p.faint, p.ink, 0.5f))
        current = p
    }
}

/** The figure the backdrop's lines draw. */
enum class RingKind {
    /** Concentric rings receding to a point, like looking down a tunnel. */
    TUNNEL,
}

/** The page backdrop: its [mode] ("none", "still" or "animated") and the figure its lines draw. */
object Backdrop {
    var mode: String by mutableStateOf("none")
    var kind: RingKind by mutableStateOf(RingKind.TUNNEL)
}

private var animatorScale by mutableStateOf(1f)
private var reduced by mutableStateOf(false)

/** Records the system's animator-duration scale (Settings.Global.ANIMATOR_DURATION_SCALE). */
fun setAndroidAnimatorScale(scale: Float) { animatorScale = scale }

/** The system asks for no motion when animations are switched off (a scale of 0). */
fun systemReducedMotion(): Boolean = animatorScale == 0f

/** Turns reduced motion on or off for the app's own animations. */
fun setReducedMotion(on: Boolean) { reduced = on }

/** True while the app should keep still (moving backdrops stop, transitions snap). */
val reducedMotion: Boolean get() = reduced

/** Whether the app is on screen (between the activity's onStart and onStop). */
object AppVisibility {
    var visible: Boolean by mutableStateOf(false)
        @JvmName("markVisible") private set

    fun setVisible(v: Boolean) { visible = v }
}

private fun scheme(p: Palette): ColorScheme {
    val base = if (p.light) lightColorScheme() else darkColorScheme()
    val onAccent = if (p.light) Color.White else Color(0xFF04111F)
    return base.copy(
        primary = p.accent, onPrimary = onAccent, primaryContainer = p.accent.copy(alpha = 0.2f),
        onPrimaryContainer = p.ink, secondary = p.accent2, onSecondary = Color.White,
        background = p.bgTop, onBackground = p.ink, surface = p.surface, onSurface = p.ink,
        surfaceVariant = p.card1.copy(alpha = 1f), onSurfaceVariant = p.muted,
        surfaceContainer = p.surface, surfaceContainerHigh = p.surface, surfaceContainerHighest = p.surface,
        surfaceContainerLow = p.surface, outline = p.faint, outlineVariant = p.wash.copy(alpha = 0.15f),
        error = p.red, onError = Color.White,
    )
}

/** Material theme painted from the palette in force, with the main ink as content colour. */
@Composable
fun LibreAdminTheme(content: @Composable () -> Unit) {
    val p = Look.palette
    MaterialTheme(colorScheme = scheme(p)) {
        CompositionLocalProvider(LocalContentColor provides p.ink, LocalAccent provides p.accent, content = content)
    }
}

/** The accent a subtree's glyphs take; the palette accent unless a card provides its own. */
val LocalAccent = compositionLocalOf { Look.palette.accent }

/** What a card tells the things drawn on it: the opaque [fill] of its body. */
class CardScale(val fill: Color)

/** The card a subtree is drawn on; null on the page itself. */
val LocalCardScale = compositionLocalOf<CardScale?> { null }

/** The content-card shape. */
val CardShape: Shape = RoundedCornerShape(22.dp)

/** True when the build targets a desktop window; this is the Android build. */
const val targetDesktop: Boolean = false

/** The type scale. */
object TypeScale {
    val Xs: TextUnit = 11.sp
    val Sm: TextUnit = 12.sp
    val Base: TextUnit = 14.sp
    val Lg: TextUnit = 16.sp
    val Xl: TextUnit = 20.sp
}

/** A size [n] sp larger. */
operator fun TextUnit.plus(n: Int): TextUnit = (value + n).sp

/** A title's style: [size] at CSS-style [weight] (100..900) in the main ink. */
fun titleStyle(size: TextUnit, weight: Int): TextStyle =
    TextStyle(fontSize = size, fontWeight = FontWeight(weight), color = Look.palette.ink, lineHeight = size * 1.25f)

// Composes [content] under palette [p] and puts back the one before.
@Composable
private fun Scoped(p: Palette?, content: @Composable () -> Unit) {
    val previous = Look.scoped
    Look.scoped = p
    content()
    Look.scoped = previous
}

/** A dialog whose body keeps the caller's scoped palette (it composes apart from the caller). */
@Composable
fun LookDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    val scope = Look.scoped
    Dialog(onDismissRequest, properties) { Scoped(scope, content) }
}

/** BoxWithConstraints whose content (composed at measure time) keeps the caller's scoped palette. */
@Composable
fun LookBoxWithConstraints(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    val scope = Look.scoped
    BoxWithConstraints(modifier, contentAlignment) { Scoped(scope) { content() } }
}

/** A column that scrolls when its content is taller than its room, under the caller's palette. */
@Composable
fun LookColumn(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scope = Look.scoped
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement, horizontalAlignment) {
        Scoped(scope) { content() }
    }
}
