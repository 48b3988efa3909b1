/*
 * The marks and whole-screen pieces: app, provider and server marks, country flags (drawn from
 * the flag letters, no pictures fetched), the page backdrop, the notice snackbar, the allow-app
 * consent sheet and the update banner. App and provider pictures come from the brand's files
 * (art/apps/<id>.png); without one a mark falls back to a letter tile.
 */
package org.zalvotix.admin.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.update.UpdateWatcher
import org.zalvotix.admin.vpn.Candidate

// ─── app, provider and server marks ──────────────────────────────────

/** The app pictures the brand ships, by app id. */
object AppIcons {
    /** The picture for app [id] (art/apps/<id>.png of the brand), or null when there is none. */
    fun of(id: String): ImageBitmap? = SkinAssets.image("art/apps/${id.lowercase()}.png")
}

/** App [id]'s picture at [size]; nothing when the brand has none (check [AppIcons.of] first). */
@Composable
fun AppIconImage(id: String, size: Dp) {
    val img = AppIcons.of(id) ?: return
    Image(img, null, Modifier.size(size).clip(RoundedCornerShape(size / 5)))
}

/** The colour a letter tile takes for [key]: one of a few palette-neutral hues, the same every time. */
private fun tileColour(key: String): Color {
    val hues = listOf(0xFF3B82F6, 0xFF10B981, 0xFFF59E0B, 0xFFEF4444, 0xFF8B5CF6, 0xFF14B8A6, 0xFFEC4899)
    return Color(hues[Math.floorMod(key.hashCode(), hues.size)])
}

/** A rounded tile of [size] in [bg] with [letter] on it. */
@Composable
private fun LetterTile(letter: String, bg: Color, ink: Color, size: Dp?, modifier: Modifier = Modifier) {
    val m = if (size != null) modifier.size(size) else modifier.fillMaxSize()
    Box(m.clip(RoundedCornerShape(22)).background(bg), contentAlignment = Alignment.Center) {
        Text(letter, color = ink, fontWeight = FontWeight.Black, fontSize = ((size ?: 24.dp).value * 0.45f).sp, maxLines = 1)
    }
}

/** The stand-in logo of app [appId] on server [serverId]: its initial on a tile; fills its box. */
@Composable
fun AppLetterTile(serverId: String, appId: String) {
    // The tile is the app's, so the same app looks the same on every server.
    LetterTile(appId.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?", tileColour(appId), Color.White, null)
}

/** App [appId]'s logo at [size] as it runs on server [serverId]; [fallback] when there is no picture. */
@Composable
fun ServerAppIcon(serverId: String, appId: String, size: Dp, fallback: @Composable () -> Unit) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        val img = AppIcons.of(appId)
        if (img != null) Image(img, "$appId on $serverId", Modifier.fillMaxSize().clip(RoundedCornerShape(size / 5)))
        else fallback()
    }
}

/** A VPN company's logo: its picture when the brand has one, else its [name]'s initial on its colour. */
@Composable
fun ProviderLogo(id: String, size: Dp, name: String) {
    val img = AppIcons.of(id)
    if (img != null) {
        Image(img, name, Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)))
        return
    }
    // Mullvad's own yellow with its dark ink; any other company a steady hue of its own.
    val (bg, ink) = if (id == "mullvad") Color(0xFFFFD100) to Color(0xFF192E45) else tileColour(id) to Color.White
    LetterTile(name.firstOrNull()?.uppercase() ?: "?", bg, ink, size)
}

/** Stamp glyph for a product on a server mark. */
private fun productGlyph(p: Product) = when (p) {
    Product.ZALVOTIX -> LpIcons.shield
    Product.BACKUP -> LpIcons.drive
}

/** A server's mark at [size]: the server glyph with one small stamp per product it runs. */
@Composable
fun ServerMark(products: List<Product>, size: Dp) {
    Box(Modifier.size(size)) {
        IconBadge(LpIcons.server, Lp.cyan, size)
        // Stamps sit along the bottom edge from the end, each a third of the mark.
        Row(Modifier.align(Alignment.BottomEnd), horizontalArrangement = Arrangement.spacedBy((-2).dp)) {
            products.distinct().forEach { p ->
                val s = size / 3
                Box(Modifier.size(s).clip(CircleShape).background(Lp.surface).padding(1.dp).clip(CircleShape)
                    .background(Lp.cyan), contentAlignment = Alignment.Center) {
                    Icon(productGlyph(p), p.title, Modifier.size(s * 0.65f), Color.White)
                }
            }
        }
    }
}

/** A server a list row stands for; [parts] draws its pieces. */
class ServerRef(val products: List<Product>, val parts: ServerParts = ServerParts.Stock)

/** How a kind of server draws its pieces on a list. */
interface ServerParts {
    /** The server's icon at [size]; [dim] for a server that is not reachable. */
    @Composable fun Icon(server: ServerRef, size: Dp, dim: Boolean)

    /** The plain look: the [ServerMark] of its products. */
    object Stock : ServerParts {
        @Composable override fun Icon(server: ServerRef, size: Dp, dim: Boolean) {
            Box(Modifier.alpha(if (dim) 0.45f else 1f)) { ServerMark(server.products, size) }
        }
    }
}

// ─── flags ───────────────────────────────────────────────────────────

/** Country flags by two-letter code or English country name, drawn as the flag's letters. */
object Flags {
    private val byName: Map<String, String> by lazy {
        Locale.getISOCountries().associateBy { Locale("", it).getDisplayCountry(Locale.ENGLISH).lowercase() }
    }

    /** The ISO code for [key] (a code like "se" or a name like "Sweden"), or null. */
    fun code(key: String): String? {
        val k = key.trim()
        if (k.length == 2 && k.uppercase() in Locale.getISOCountries()) return k.uppercase()
        return byName[k.lowercase()]
    }

    fun has(key: String): Boolean = code(key) != null

    /** The flag as its two regional-indicator letters, which fonts draw as the flag; null when unknown. */
    fun emoji(key: String): String? = code(key)?.let { c ->
        String(Character.toChars(0x1F1E6 + (c[0] - 'A'))) + String(Character.toChars(0x1F1E6 + (c[1] - 'A')))
    }
}

/** The flag of country [key] at [size]; its code in a box when no flag is known. */
@Composable
fun CountryFlag(key: String, size: Dp = 20.dp) {
    val flag = Flags.emoji(key)
    if (flag != null) Text(flag, fontSize = (size.value * 0.9f).sp, maxLines = 1)
    else Box(Modifier.size(size).chipFill(Lp.muted, RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
        Text(key.take(2).uppercase(), color = Lp.muted, fontSize = (size.value * 0.4f).sp, maxLines = 1)
    }
}

// ─── backdrop ────────────────────────────────────────────────────────

/**
 * The page backdrop under [content]: the palette's gradient and, unless [Backdrop.mode] is "none",
 * the [Backdrop.kind] figure in faint accent lines. "animated" moves them unless reduced motion is on.
 */
@Composable
fun NebulaBackground(content: @Composable BoxScope.() -> Unit) {
    val p = Look.palette
    val mode = Backdrop.mode
    val moving = mode == "animated" && !reducedMotion
    val phase: State<Float> = if (moving) {
        rememberInfiniteTransition(label = "backdrop").animateFloat(
            0f, 1f, infiniteRepeatable(tween(12000, easing = LinearEasing), RepeatMode.Restart), label = "rings",
        )
    } else remember { mutableFloatStateOf(0f) }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(p.bgTop, p.bgBottom)))) {
        if (mode == "still" || mode == "animated") {
            Canvas(Modifier.fillMaxSize()) {
                val centre = Offset(size.width / 2f, size.height * 0.35f)
                val far = maxOf(size.width, size.height)
                when (Backdrop.kind) {
                    // Rings crowd towards the centre, squared spacing reading as depth; each one
                    // fades as it nears the vanishing point.
                    RingKind.TUNNEL -> for (i in 0 until 10) {
                        val t = (i + phase.value) / 10f
                        drawCircle(p.accent.copy(alpha = 0.16f * t), radius = far * t * t, center = centre,
                            style = Stroke(width = 1.dp.toPx()))
                    }
                }
            }
        }
        content()
    }
}

// ─── snackbar ────────────────────────────────────────────────────────

/** A short notice at the foot of the screen, red when [error]; a tap on it calls [onDismiss]. */
@Composable
fun AppSnackbar(text: String, error: Boolean, onDismiss: () -> Unit) {
    val tint = if (error) Lp.red else Lp.cyan
    Row(
        Modifier.navigationBarsPadding().padding(16.dp).widthIn(max = 560.dp)
            .glass(Skin.panel).clickable(role = Role.Button, onClickLabel = "Dismiss", onClick = onDismiss)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (error) LpIcons.alert else LpIcons.checkCircle, null, Modifier.size(18.dp), tint)
        Spacer(Modifier.width(10.dp))
        Text(text, Modifier.weight(1f, fill = false), color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(10.dp))
        Icon(LpIcons.x, "Dismiss", Modifier.size(16.dp), Lp.muted)
    }
}

// ─── allow an app ────────────────────────────────────────────────────

/** The words of the allow-app sheet for one thing an app may borrow; %s is the app's name. */
enum class AllowAppText(val title: String, val body: String, val allow: String) {
    VPN(
        "Let %s use LibreVPN?",
        "%s asks to run its private networks through LibreVPN. If you allow it, it can add, change " +
            "and remove its own networks here, and you can take that back in Settings. Allow only " +
            "apps you trust.",
        "Allow",
    ),
}

/**
 * Asks the owner whether [candidate] may use what [text] names: its icon, name, package and
 * certificate, then Allow or Not now. [emptyLabel] is the name shown when the app carries none.
 */
@Composable
fun AllowAppSheet(
    candidate: Candidate,
    emptyLabel: String,
    text: AllowAppText,
    icon: ImageBitmap?,
    onAllow: () -> Unit,
    onNotNow: () -> Unit,
) {
    val name = candidate.name.ifBlank { emptyLabel }
    NebulaBackground {
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().widthIn(max = 560.dp).navigationBarsPadding().padding(16.dp)) {
            LpCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (icon != null) Image(icon, null, Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)))
                    else LetterTile(name.firstOrNull()?.uppercase() ?: "?", tileColour(candidate.key), Color.White, 48.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        OneLine(text.title.format(name), MaterialTheme.typography.titleMedium)
                        OneLine(candidate.key, MaterialTheme.typography.bodySmall, Lp.faint)
                    }
                }
                Text(text.body.format(name), color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
                // The certificate lets the owner tell a look-alike from the real app.
                Fact("Signed by ${candidate.fingerprint.take(16).chunked(4).joinToString(" ")}…", LpIcons.key)
                ButtonRow(listOf(
                    Btn(text.allow, LpIcons.check, PillStyle.POSITIVE, onClick = onAllow),
                    Btn("Not now", LpIcons.x, PillStyle.OUTLINED, onClick = onNotNow),
                ))
            }
        }
    }
}

// ─── update banner ───────────────────────────────────────────────────

/** The newer version [w] has on offer, with Update and a cross that hides that version. */
@Composable
fun UpdateBanner(w: UpdateWatcher) {
    val offer = w.offer ?: return
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.update, Lp.green, 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                OneLine("Version ${offer.version} is ready", MaterialTheme.typography.bodyLarge)
                if (offer.size > 0) OneLine("%.1f MB".format(Locale.ROOT, offer.size / 1_000_000.0), MaterialTheme.typography.bodySmall, Lp.muted)
            }
            TouchIconButton({ w.leave() }, UpdateBannerIcons.hide)
        }
        w.failed?.let { NoteLine(it, Lp.red, LpIcons.alert) }
        PillButton(if (w.taking) "Downloading…" else "Update", LpIcons.update, { w.take() }, Modifier.fillMaxWidth(),
            PillStyle.POSITIVE, enabled = !w.taking)
    }
}
