/*
 * The sheet and dialog button: a label (and optional glyph) on the fill its variant names,
 * at one of two sizes. The fills are the skin-aware ones of Skin.kt.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** What a button does, and so how it is filled. */
enum class BtnVariant { Primary, Secondary, Ghost, Danger }

/** Button heights: [Sm] for headers and rows, [Md] for forms. */
enum class ButtonSize(val height: Dp, val padX: Dp, val text: TextUnit, val glyph: Dp) {
    /**
     * Sm is 32dp tall with 12dp side padding, 13sp text and a 14dp glyph; Md steps these up to
     * 40dp, 16dp, 14sp and 16dp.
     */
    Sm(32.dp, 12.dp, 13.sp, 14.dp),
    Md(40.dp, 16.dp, 14.sp, 16.dp),
}

/**
 * The variant picks a background and a matching ink in two separate exhaustive whens, so a new
 * BtnVariant needs a branch in both before this compiles.
 */
@Composable
fun LpButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: BtnVariant = BtnVariant.Primary,
    size: ButtonSize = ButtonSize.Md,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // Here 50 is a percentage, so each end is a half circle at either height, which makes the
    // button a pill.
    val shape = RoundedCornerShape(50)
    val fill = when (variant) {
        BtnVariant.Primary -> Modifier.buttonFill(shape, true)
        // Secondary draws the skin's button art when skinButton(false) returns some, and
        // secondaryFill otherwise. Ghost only clips and has no fill of its own.
        BtnVariant.Secondary -> skinButton(false)?.let { Modifier.skinArt(it) } ?: Modifier.secondaryFill(shape, enabled)
        BtnVariant.Ghost -> Modifier.clip(shape)
        BtnVariant.Danger -> Modifier.dangerFill(shape)
    }
    val ink = when (variant) {
        BtnVariant.Primary -> buttonInk(true)
        // The ink makes the same test as the fill, so skin art without a text colour is still
        // labelled in Lp.strong.
        BtnVariant.Secondary -> skinButton(false)?.text ?: Lp.strong
        BtnVariant.Ghost -> Lp.cyan
        BtnVariant.Danger -> roleInk(PillStyle.DANGER)
    }
    // Padding comes after clickable and the fill, so the whole pill, side padding included, takes
    // taps. A disabled button is drawn at half alpha and ignores taps.
    Row(
        modifier
            .height(size.height)
            .then(fill)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = size.padX),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(size.glyph), ink)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = ink, fontSize = size.text, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
