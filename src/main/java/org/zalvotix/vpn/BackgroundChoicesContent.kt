/*
 * Renders the body of the background card, which offers three chips whose selection is seeded from
 * Backdrop.mode. Every chip goes through the local setBg helper. That helper keeps the remembered
 * selection, the shared Backdrop.mode and the saved "background" preference in step. As a result,
 * the highlighted chip and the title follow a tap at once.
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
import org.zalvotix.admin.ui.Backdrop
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ChoiceChip
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.VSpace

/** The body for the "Background" choice card: None / Still / Animated. */
internal class BackgroundChoicesContent(private val ctx: Context) {

    @Composable
    fun ColumnScope.Content() {
        // The state is seeded only once from Backdrop.mode. Later changes made to Backdrop.mode
        // elsewhere do not update it after it is remembered.
        val sel = remember { mutableStateOf(Backdrop.mode) }

        // Applies the backdrop mode and saves it.
        fun setBg(mode: String) {
            sel.value = mode
            Backdrop.mode = mode
            // Saving is best effort: runCatching catches any exception, and by then the in-memory
            // mode has already changed.
            runCatching {
                ctx.getSharedPreferences("lv", Context.MODE_PRIVATE)
                    .edit().putString("background", mode).apply()
            }
        }

        // Any value other than "still" or "animated", including "none", gives the "Calm" subtitle.
        CardTitle(
            LpIcons.appearance,
            "Background",
            when (sel.value) {
                "still" -> "Lines, still"
                "animated" -> "Lines, moving"
                else -> "Calm"
            },
        )
        VSpace(12)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // None is highlighted by exclusion, so it stays in agreement with the Calm subtitle
            // for any unrecognised mode value.
            ChoiceChip(
                "None", LpIcons.x, sel.value != "still" && sel.value != "animated",
                onClick = { setBg("none") },
            )
            ChoiceChip(
                "Still", LpIcons.clock, sel.value == "still",
                onClick = { setBg("still") },
            )
            ChoiceChip(
                "Animated", LpIcons.update, sel.value == "animated",
                onClick = { setBg("animated") },
            )
        }
    }
}
