/*
 * Packs the trailing title-row choice into a composable function object, picking between caller
 * content and an InfoButton.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

/** Trailing part of a card's title row: custom info content, or an info button explaining the card. */
internal class CardTitleSlot(
	private val info: (@Composable () -> Unit)?,
	private val explaining: Boolean,
	private val title: String,
	private val sub: String?,
) : @Composable () -> Unit {
	/**
	 * info wins when set; otherwise the button shows only while explaining, and sub must then be
	 * non-null or this throws.
	 */
	@Composable override fun invoke() {
		if (info != null) info()
		else if (explaining) InfoButton(title, sub!!)
	}
}
