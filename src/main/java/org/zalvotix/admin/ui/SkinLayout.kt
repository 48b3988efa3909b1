/*
 * Describes the layout choices a skin may set for the admin screens, each with a default so that a
 * partial override leaves the other fields as they are. The companion holds the allowed values and
 * link targets that skin entries are checked against. VALUES lists the options for each layout
 * field. sectionOk decides whether a tab or menu id points at a known place: a built-in section,
 * an ext: module id, a settings: page, or a servers: sub-section taken from ServerSection.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ServerSection

/**
 * Per-screen layout preferences. A skin overrides any subset; every field has a default.
 */
data class SkinLayout(
    /** side = side navigation, top = all-top-bar, topTabsSideMenu = top tabs plus side menu. */
    val nav: String = "side",
    /** How servers + linked groups are rendered on the dashboard. */
    val dashboard: String = "list",      // "list" | "grid"
    /** Settings page header: plain title, or a hero block. */
    val pageHeader: String = "plain",    // "plain" | "hero"
    /** Per-server page: a section list, or a grid of section cards. */
    val serverPage: String = "list",     // "list" | "cards"
    /** Labelled tabs along the top. */
    val tabs: List<SkinTab> = emptyList(),
    /** Side-menu items per context, keyed "servers" / "settings". Order = display order. */
    val sideMenu: Map<String, List<SkinMenuItem>> = emptyMap(),
) {
    /**
     * SERVER_SECTIONS is a getter, so its list is rebuilt from ServerSection on every read,
     * including each sectionOk call for a servers: id. Enum names are lowercased, so those ids
     * must be written in lower case.
     */
    companion object {
        /** Ids a tab may link to. */
        val SECTIONS = listOf("servers", "notifications", "networks", "settings")
        /** Sections that may carry their own side-menu override. */
        val MENU_SECTIONS = listOf("servers", "settings")
        /** Settings-page link targets accepted in "settings:<page>". */
        val SETTINGS_PAGES = listOf(
            "providers","webaddresses", "unlinked", "checks", "foundation", "networks", "notifications", "updates",
            "dashboards", "applogins", "appearance", "permissions", "backup", "opens",
            "ssh", "about"
        )

        /** Server sub-section link targets, derived from ServerSection — OVERVIEW excluded. */
        val SERVER_SECTIONS: List<String>
            get() = ServerSection.values()
                .filter { it != ServerSection.OVERVIEW }
                .map { it.name.lowercase() }
        /** Icon names usable in skin menu items. */
        val ICONS = listOf("home","server","bell","shield","gear","key","lock","globe","cloud","drive","users",
            "user","list","grid","book","heart","activity","folder","mail","monitor","terminal",
            "wrench","sliders","link","star")

        /**
         * Needs at least one character after the ext: prefix, so "ext:" alone fails and "ext:mail"
         * passes. sectionOk also applies this after removing settings:, so "settings:ext:mail" is
         * accepted.
         */
        private fun ext(id: String) = id.startsWith("ext:") && id.length > 4

        /** Whether a section id is a known target (built-in, ext:<module>, a settings: or servers: sub-page). */
        fun sectionOk(s: String) =
            s in SECTIONS || ext(s) ||
            (s.startsWith("settings:") && (s.removePrefix("settings:") in SETTINGS_PAGES || ext(s.removePrefix("settings:")))) ||
            (s.startsWith("servers:") && s.removePrefix("servers:") in SERVER_SECTIONS)

        /** Allowed values per field. */
        val VALUES = linkedMapOf(
            "nav" to listOf("side", "top", "topTabsSideMenu"),
            "dashboard" to listOf("list", "grid"),
            "pageHeader" to listOf("plain", "hero"),
            "serverPage" to listOf("list", "cards")
        )
    }
}
