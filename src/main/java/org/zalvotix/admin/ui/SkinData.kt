/*
 * Holds the resolved content of one looks file as an immutable data class, where a null or default
 * value means the file left that setting alone. isEmpty relies on data-class equality against a
 * fresh default instance, so any field that differs from its default makes the looks non-empty,
 * even backdropMotion set to false. The images getter collects names from every SkinArt field,
 * including the art inside barTrack and barFill, and skips nulls. It then adds the welcome hero,
 * icon images, layout tab and side-menu pictures, the backdrop, and the top-tab lamp images. fonts
 * does the same for font files. Neither list removes duplicates, and both are rebuilt on every
 * read.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/**
 * One looks file's resolved content.
 * A null value means the looks file didn't set it.
 */
data class SkinData(
    val container: SkinArt? = null,
    val containerBody: Color? = null,
    val containerBlur: Float = 0f,
    val row: SkinArt? = null,
    val rowHover: SkinArt? = null,
    val rowWarn: SkinArt? = null,
    val rowError: SkinArt? = null,
    val chip: SkinArt? = null,
    val chipHover: SkinArt? = null,
    val backdrop: String? = null, // image name
    val backdropDim: Float = 0f,
    val buttonPrimary: SkinArt? = null,
    val buttonSecondary: SkinArt? = null,
    val tab: SkinArt? = null,
    val tabSelected: SkinArt? = null,
    val topTab: SkinArt? = null,
    val topTabSelected: SkinArt? = null,
    val header: SkinArt? = null,
    val fontBody: SkinFont? = null,
    val fontTitle: SkinFont? = null,
    val titleAccent: List<Color> = emptyList(),
    val rowSelected: SkinArt? = null,
    val backdropMotion: Boolean = true,
    /** Where the tabs and side menu sit and their looks. */
    val layout: SkinLayout = SkinLayout(),
    val backdropGrade: List<Color> = emptyList(),
    val backdropBloom: Color? = null,
    val backdropVignette: SkinVignette? = null,
    val cardHead: SkinArt? = null,
    val cardHeadLine: Color? = null,
    val pageHeader: SkinArt? = null,
    val icons: Map<String, SkinIcon> = emptyMap(),
    val iconsTint: Boolean = true,
    val iconButton: SkinArt? = null,
    val iconButtonHover: SkinArt? = null,
    val iconButtonPressed: SkinArt? = null,
    val topBarButton: SkinArt? = null,
    val topBarButtonHover: SkinArt? = null,
    val topBarButtonPressed: SkinArt? = null,
    val chipGood: SkinArt? = null,
    val chipWarn: SkinArt? = null,
    val chipBad: SkinArt? = null,
    val buttonGood: SkinArt? = null,
    val buttonWarn: SkinArt? = null,
    val buttonDanger: SkinArt? = null,
    val tile: SkinArt? = null,
    val tileHover: SkinArt? = null,
    val tilePrimary: SkinArt? = null,
    val picker: SkinArt? = null,
    val welcomeHero: String? = null, // image name
    val pill: SkinArt? = null,
    val pillHover: SkinArt? = null,
    val statusPanelGood: SkinArt? = null,
    val statusPanelWarn: SkinArt? = null,
    val statusPanelBad: SkinArt? = null,
    val iconDisc: SkinArt? = null,
    val barTrack: SkinFill? = null,
    val barFill: SkinFill? = null,
    val chipAdd: SkinArt? = null,
) {
    /** True when every value is still its default. */
    val isEmpty get() = this == SkinData()

    /** Every image name these looks use. */
    val images: List<String>
        get() = listOfNotNull(container, row, rowHover, rowWarn, rowError, chip, chipHover,
            buttonPrimary, buttonSecondary, tab, tabSelected, topTab, topTabSelected, header,
            rowSelected, cardHead, pageHeader, iconButton, iconButtonHover, iconButtonPressed,
            topBarButton, topBarButtonHover,
            topBarButtonPressed, chipGood, chipWarn, chipBad, buttonGood, buttonWarn, buttonDanger,
            tile, tileHover, tilePrimary, picker, pill, pillHover,
            statusPanelGood, statusPanelWarn, statusPanelBad, iconDisc, barTrack?.art, barFill?.art,
            chipAdd,
        ).map { it.image }
            .plus(listOfNotNull(welcomeHero))
            .plus(icons.values.map { it.image })
            .plus(layout.tabs.mapNotNull { it.picture?.image })
            .plus(layout.sideMenu.values.flatten().mapNotNull { it.picture?.image })
            .plus(listOfNotNull(backdrop))
            .plus(listOfNotNull(topTab, topTabSelected).flatMap { listOfNotNull(it.lampOff, it.lampOn) })

    /** Every font file name these looks use. */
    val fonts: List<String>
        get() = listOfNotNull(fontBody, fontTitle).flatMap {
            // Each font that is set, body first and then title, contributes its regular, semibold
            // and bold file names in that order, with nulls skipped. For example, a body font with
            // regular and bold plus a title font with only semibold yields three names, the two
            // body names first. A file shared by both fonts is listed twice.
            listOfNotNull(it.regular, it.semibold, it.bold)
        }

}
