/*
 * Picks a row icon by priority inside a composable function object: the server's icon first, then
 * an app logo, then the tinted fallback glyph.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Icon of a list row: the server's own icon, an app logo, or a plain tinted glyph. */
internal class ListRowIcon(
	private val server: ServerRef?,
	private val hasLogo: Boolean,
	private val serverId: String,
	private val appId: String?,
	private val icon: ImageVector,
	private val tint: Color,
) : @Composable () -> Unit {
	/**
	 * A server draws at 32 dp through its parts; a logo needs a non-null appId and hands
	 * ServerAppIcon a letter tile; the glyph is 18 dp.
	 */
	@Composable override fun invoke() {
		if (server != null) server.parts.Icon(server, 32.dp, false)
		else if (hasLogo) ServerAppIcon(serverId, appId!!, 24.dp) { AppLetterTile(serverId, appId) }
		else Icon(icon, null, Modifier.size(18.dp), tint)
	}
}
