/*
 * Renders the body of the theme card. It seeds a remembered selection from the saved "theme"
 * preference and shows the matching preset name as the title. It then lays out one chip per
 * palette preset. Tapping a chip updates the selection, applies the palette through Look.apply,
 * and writes the preset id back to that same preference.
 */
package org.zalvotix.vpn

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ChoiceChip
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.Palette
import org.zalvotix.admin.ui.VSpace

/**
 * The body for the "Theme" choice card: a row of palette chips.
 * One tap applies the palette and saves it.
 */
internal class ThemeChoicesContent(private val ctx: Context) {

    @Composable
    fun ColumnScope.Content() {
        // The preference is read only once, when the state is first remembered. A missing key or a
        // failed read (null through getOrNull) falls back to "night-glass". Later preference
        // changes are not picked up while this state lives.
        val sel = remember {
            mutableStateOf(
                runCatching { ctx.getSharedPreferences("lv", Context.MODE_PRIVATE)
                    .getString("theme", null) }.getOrNull() ?: "night-glass",
            )
        }
        // The subtitle is the name of the preset whose id equals the selection. If no preset
        // matches, "Ocean" is shown.
        CardTitle(
            LpIcons.appearance,
            "Theme",
            Palette.presets.firstOrNull { it.id == sel.value }?.name ?: "Ocean",
        )
        VSpace(12)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (p in Palette.presets) {
                ChoiceChip(
                    p.name, LpIcons.appearance, sel.value == p.id,
                    onClick = {
                        sel.value = p.id
                        Look.apply(p.id, null, false)
                        runCatching {
                            // The save runs after the palette is applied, and runCatching swallows
                            // any exception here. So if the save fails, the palette still changes
                            // on screen.
                            ctx.getSharedPreferences("lv", Context.MODE_PRIVATE)
                                .edit().putString("theme", p.id).apply()
                        }
                    },
                )
            }
        }
    }
}
