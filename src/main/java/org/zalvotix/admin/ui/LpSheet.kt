/*
 * Opens a dialog that spans the whole window and lays a sheet column over a backdrop that calls
 * onClose on any tap. On desktop targets the column is centred and uses CardShape; otherwise it
 * sits at the bottom with only its top corners rounded. Inside, the column stacks a header row,
 * the optional lead block, a box that takes all remaining height for content, and the optional
 * footer.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Full-screen modal sheet shown in a dialog; tapping the backdrop closes it.
 *
 * @param icon Accent glyph on the title row.
 * @param sub  Sub line under the title.
 * @param lead Optional block shown below the header.
 * @param footer Optional bar pinned below the content column.
 * @param onBack Non-null shows a back button before the title that calls it.
 * @param actions Header actions shown before the close button.
 */
@Composable fun LpSheet(
	title: String,
	sub: String?,
	onClose: () -> Unit,
	onBack: (() -> Unit)? = null,
	actions: @Composable RowScope.() -> Unit = { LpButton(" ", {}, variant = BtnVariant.Ghost, size = ButtonSize.Sm, modifier = Modifier.width(0.dp).graphicsLayer(alpha = 0f)) },
	icon: ImageVector? = null,
	lead: (@Composable () -> Unit)? = null,
	footer: (@Composable () -> Unit)? = null,
	content: @Composable ColumnScope.() -> Unit,
) {
	// usePlatformDefaultWidth = false lets the dialog span the window instead of keeping the
	// platform's narrower default width.
	LookDialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
		// This box supplies maxHeight, which sizes the sheet below; with maxHeight 800 dp the
		// sheet is at most 736 dp tall on desktop and exactly 736 dp on phones.
		LookBoxWithConstraints(
			// Tap anywhere outside the sheet column closes it.
			modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onClose() } },
		) {
			// true picks the centred layout with a fixed 680 dp width; false picks the
			// bottom-anchored layout, at most 680 dp wide.
			val wide = targetDesktop
			// On phones only the top corners are rounded, because the column is anchored to the
			// window's bottom edge.
			val shape = if (wide) CardShape else RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
			// Sheet column caps at 680×92%; stretched to the window on phones.
			Column(
				modifier = Modifier
					.align(if (wide) Alignment.Center else Alignment.BottomCenter)
					.then(if (wide) Modifier.width(680.dp).heightIn(max = maxHeight * 0.92f) else Modifier.widthIn(max = 680.dp).height(maxHeight * 0.92f))
					.clip(shape)
					.background(LocalCardScale.current?.fill ?: Lp.surface)
					// Swallow taps on the sheet surface itself so they don't reach the backdrop's
					// close-on-tap modifier above and dismiss the sheet accidentally.
					.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { }),
			) {
				// Header above the content column.
				Row(
					modifier = Modifier.fillMaxWidth().padding(20.dp, 12.dp, 20.dp, 8.dp),
					verticalAlignment = Alignment.CenterVertically,
				) {
					// The back button appears only when onBack is given, and always sits first in
					// the row.
					if (onBack != null) {
						IconButton(onBack) { Icon(LpIcons.arrowLeft, "Back", modifier = Modifier.size(16.dp)) }
					}
					// The 6 dp end padding sits inside the 15 dp size, so the glyph draws in a 9
					// by 15 dp area, tinted with LocalAccent.
					if (icon != null) Icon(icon, null, Modifier.size(15.dp).padding(end = 6.dp), tint = LocalAccent.current)
					// Weight 1 gives the title column all the width left over by the back, icon,
					// actions and close controls.
					Column(Modifier.weight(1f)) {
						// Title size is TypeScale.Lg plus one, at weight 700.
						Text(title, style = titleStyle(TypeScale.Lg + 1, 700))
						// Rendered even when empty — keeps the header height fixed.
						Text(sub ?: "", fontSize = TypeScale.Base, color = Lp.muted)
					}
					// Caller actions are drawn before the close button, so close always stays last
					// in the row.
					actions()
					IconButton(onClose) { Icon(LpIcons.x, "Close", modifier = Modifier.size(16.dp)) }
				}
				// lead gets 16 dp side padding, narrower than the 20 dp used by the header and
				// content.
				if (lead != null) Box(Modifier.padding(horizontal = 16.dp)) { lead() }
				// Weight 1 gives this box the column's height left after header, lead and footer,
				// which keeps the footer at the bottom.
				LookBoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
					// content runs in this column's scope, with 12 dp gaps between children and 20
					// dp padding on every side.
					LookColumn(
						Modifier.fillMaxSize().padding(20.dp),
						verticalArrangement = Arrangement.spacedBy(12.dp),
						content = content,
					)
				}
				// Footer pinned below the content.
				if (footer != null) Box(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) { footer() }
			}
		}
	}
}
