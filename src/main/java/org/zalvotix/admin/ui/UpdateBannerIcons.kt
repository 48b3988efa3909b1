/*
 * Keeps one composable lambda in a shared object so each caller reuses the same instance, drawing
 * an 18 dp muted x glyph.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object UpdateBannerIcons {

	/** The banner's dismiss icon. */
	val hide: @Composable () -> Unit = {
		Icon(
			LpIcons.x,
			"Hide this version",
			Modifier.size(18.dp),
			Lp.muted,
		)
	}
}
