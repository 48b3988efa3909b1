/*
 * The app's named colours. Each one reads the palette in effect (Look.palette), so a theme change
 * or a scoped palette recolours every caller; the same colours compare equal to the palette's own
 * members, which the skin helpers (Skin.kt) rely on to sort a tint into grey, neutral or state.
 * cyan is the palette accent and strong its main ink. Orange is fixed: it is the "finish" tone
 * and no palette varies it.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

object Lp {
    val cyan: Color get() = Look.palette.accent
    val green: Color get() = Look.palette.green
    val amber: Color get() = Look.palette.amber
    val red: Color get() = Look.palette.red
    val orange: Color = Color(0xFFF2853A)
    val strong: Color get() = Look.palette.ink
    val muted: Color get() = Look.palette.muted
    val faint: Color get() = Look.palette.faint
    /** The opaque body of a sheet or card. */
    val surface: Color get() = Look.palette.surface
}
