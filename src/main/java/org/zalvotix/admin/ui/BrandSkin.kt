/*
 * Turns a brand's skin.json text into a SkinData for drawing, and separately lists every problem
 * in such a file as readable lines for the brand author. parse reads each known key on its own and
 * leaves anything missing or malformed at its default, so a partly broken file still skins what it
 * can. check goes over the same keys and also loads each referenced file through a caller-supplied
 * reader, to confirm that PNG, JPEG and font files really hold those formats. parse and check
 * share the same small readers (str, colour, edgesOf, safePath, isPicture, menuItem), so the two
 * agree on what a value means. Setting current clears the decoded pictures in SkinAssets and bumps
 * rev, and the key sets are getters rebuilt on every read.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Reads a brand's skin.json into [SkinData], and checks one for mistakes.
 *  Every key is optional: anything missing or malformed keeps the default look.
 */
object BrandSkin {
    /** Every key skin.json may hold. */
    val KEYS: List<String>
        get() = listOf(
            "container", "containerBody", "containerBlur", "row", "rowHover", "rowWarn", "rowError",
            "chip", "chipHover", "backdrop", "backdropDim", "buttonPrimary", "buttonSecondary",
            "tab", "tabSelected", "header", "fontBody", "fontTitle", "titleAccent", "rowSelected",
            "backdropMotion", "layout", "topTab", "topTabSelected", "backdropGrade", "backdropBloom",
            "backdropVignette", "cardHead", "cardHeadLine", "pageHeader", "icons", "iconsTint",
            "iconButton", "iconButtonHover", "iconButtonPressed",
            "topBarButton", "topBarButtonHover", "topBarButtonPressed",
            "chipGood", "chipWarn", "chipBad",
            "buttonGood", "buttonWarn", "buttonDanger",
            "tile", "tileHover", "tilePrimary", "picker", "welcomeHero", "pill", "pillHover",
            "statusPanelGood", "statusPanelWarn", "statusPanelBad", "iconDisc",
            "barTrack", "barFill", "chipAdd",
        )

    // The keys whose value is nine-slice art.
    private val ART_KEYS: Set<String>
        get() = setOf(
            "container", "row", "rowHover", "rowWarn", "rowError",
            "chip", "chipHover",
            "buttonPrimary", "buttonSecondary",
            "tab", "tabSelected",
            "topTab", "topTabSelected",
            "header", "rowSelected", "cardHead", "pageHeader",
        ) + PLATE_KEYS + MORE_PLATE_KEYS

    // The button plates: each plate's resting / hover / pressed pictures.
    private val PLATE_KEYS: Set<String>
        get() = setOf(
            "iconButton", "iconButtonHover", "iconButtonPressed",
            "topBarButton", "topBarButtonHover", "topBarButtonPressed",
            "chipGood", "chipWarn", "chipBad",
            "buttonGood", "buttonWarn", "buttonDanger",
        )

    /**
     * The second group of plates. Like PLATE_KEYS, these count as nine-slice art keys and as
     * texted keys, so each may carry a "text" colour.
     */
    private val MORE_PLATE_KEYS: Set<String>
        get() = setOf(
            "tile", "tileHover", "tilePrimary", "picker", "pill", "pillHover",
            "statusPanelGood", "statusPanelWarn", "statusPanelBad", "iconDisc", "chipAdd",
        )

    // The keys that take either a colour or nine-slice art:
    private val FILL_KEYS: Set<String>
        get() = setOf("barTrack", "barFill")

    // The texted keys: "text" tints the label they carry:
    private val TEXT_KEYS: Set<String>
        get() = setOf(
            "buttonPrimary", "buttonSecondary", "tab", "tabSelected", "topTab",
            "topTabSelected", "cardHead",
        ) + PLATE_KEYS + MORE_PLATE_KEYS

    // The keys that may carry lamp pictures:
    private val LAMP_KEYS: Set<String>
        get() = setOf("topTab", "topTabSelected")

    /** Bumped every time [current] is set. */
    var rev: Int = 0
        /**
         * Only the current setter changes rev, so a reader that remembers the last rev it saw can
         * tell when the skin has been replaced.
         */
        private set

    /**
     * A Kotlin property initializer writes the backing field directly and does not run the setter,
     * so at start-up rev stays 0 and SkinAssets is not cleared. parse("") returns null here
     * because the text is blank.
     */
    var current: SkinData? = parse("")
        set(v) {
            // A SkinData whose isEmpty is true is stored as null, so readers only ever need one
            // test for "no skin".
            field = v?.takeIf { !it.isEmpty }
            // Pictures decoded for the previous skin are dropped.
            SkinAssets.clear()
            // rev goes up on every assignment, including setting null or the same skin again.
            rev++
        }

    /**
     * Returns null for blank text, for text that is not a single JSON object, or when no key gave
     * anything usable. Otherwise it returns one SkinData where each field was read independently
     * of the others.
     */
    fun parse(json: String): SkinData? {
        // Checked before the JSON parser runs, so empty or whitespace-only text goes straight to
        // the default look.
        if (json.isBlank()) return null
        // A skin.json that is not one JSON object keeps the default look.
        val root = runCatching { Json.parseToJsonElement(json) as JsonObject }
            .getOrNull() ?: return null

        // A vignette needs a colour and an edge from 0.01 to 0.5:
        fun vignetteOf(o: JsonObject): SkinVignette? {
            // The colour must be a JSON string in colour() form. Without it the whole vignette is
            // dropped, not just the colour.
            val color = colour(str(o["color"])) ?: return null
            // doubleOrNull reads the primitive's text, so a quoted number such as "0.2" is read
            // here as well.
            val edge = (o["edge"] as? JsonPrimitive)?.doubleOrNull?.toFloat() ?: return null
            // Out of range means no vignette at all. For example, an edge of 0.005 or 0.6 gives
            // null rather than being clamped to the nearest limit.
            if (edge !in 0.01f..0.5f) return null
            return SkinVignette(color, edge)
        }

        // The title's sweep: 2 or 3 colours, else none:
        fun accentOf(a: JsonElement?): List<Color> {
            // Unreadable entries are dropped before the count is taken. ["#ffb347", "oops",
            // "#ff5e62"] leaves two colours and is kept, while ["#ffb347", "oops"] leaves one and
            // gives no sweep.
            val colors = (a as? JsonArray)?.mapNotNull { colour(str(it)) } ?: return emptyList()
            return if (colors.size in 2..3) colors else emptyList()
        }

        // Builds a map from icon name to picture. Names that are not keys of LpIcons.byName are
        // skipped, and so are values that iconPicture rejects, so one bad entry never removes the
        // others.
        val icons = (root["icons"] as? JsonObject)?.let { e ->
            e.entries.mapNotNull { (name, v) ->
                if (name !in LpIcons.byName) {
                    null
                } else {
                    iconPicture(v)?.let { name to it }
                }
            }.toMap()
        } ?: emptyMap()

        // Art keys go through parseArt, fonts through parseFont and plain colours through
        // colour(str(...)). containerBlur is bounded to 0..8 and backdropDim to 0..1. The two
        // flags default to true when they are absent or are not real JSON booleans.
        val data = SkinData(
            container = parseArt(root, "container"),
            containerBody = colour(str(root["containerBody"])),
            containerBlur = parseNum(root, "containerBlur", 8f),
            row = parseArt(root, "row"),
            rowHover = parseArt(root, "rowHover"),
            rowWarn = parseArt(root, "rowWarn"),
            rowError = parseArt(root, "rowError"),
            chip = parseArt(root, "chip"),
            chipHover = parseArt(root, "chipHover"),
            backdrop = str(root["backdrop"])?.takeIf { safePath(it, "art/") },
            backdropDim = parseNum(root, "backdropDim", 1f),
            buttonPrimary = parseArt(root, "buttonPrimary"),
            buttonSecondary = parseArt(root, "buttonSecondary"),
            tab = parseArt(root, "tab"),
            tabSelected = parseArt(root, "tabSelected"),
            topTab = parseArt(root, "topTab"),
            topTabSelected = parseArt(root, "topTabSelected"),
            header = parseArt(root, "header"),
            fontBody = parseFont(root, "fontBody"),
            fontTitle = parseFont(root, "fontTitle"),
            titleAccent = accentOf(root["titleAccent"]),
            rowSelected = parseArt(root, "rowSelected"),
            backdropMotion = flag(root["backdropMotion"]) ?: true,
            layout = layoutOf(root["layout"] as? JsonObject),
            // Exactly two colours, or no grade at all:
            backdropGrade = (root["backdropGrade"] as? JsonArray)?.takeIf { it.size == 2 }
                ?.mapNotNull { colour(str(it)) }?.takeIf { it.size == 2 } ?: emptyList(),
            backdropBloom = colour(str(root["backdropBloom"])),
            backdropVignette = (root["backdropVignette"] as? JsonObject)?.let(::vignetteOf),
            cardHead = parseArt(root, "cardHead"),
            cardHeadLine = colour(str(root["cardHeadLine"])),
            pageHeader = parseArt(root, "pageHeader"),
            icons = icons,
            iconsTint = flag(root["iconsTint"]) ?: true,
            iconButton = parseArt(root, "iconButton"),
            iconButtonHover = parseArt(root, "iconButtonHover"),
            iconButtonPressed = parseArt(root, "iconButtonPressed"),
            topBarButton = parseArt(root, "topBarButton"),
            topBarButtonHover = parseArt(root, "topBarButtonHover"),
            topBarButtonPressed = parseArt(root, "topBarButtonPressed"),
            chipGood = parseArt(root, "chipGood"),
            chipWarn = parseArt(root, "chipWarn"),
            chipBad = parseArt(root, "chipBad"),
            buttonGood = parseArt(root, "buttonGood"),
            buttonWarn = parseArt(root, "buttonWarn"),
            buttonDanger = parseArt(root, "buttonDanger"),
            tile = parseArt(root, "tile"),
            tileHover = parseArt(root, "tileHover"),
            tilePrimary = parseArt(root, "tilePrimary"),
            picker = parseArt(root, "picker"),
            welcomeHero = str(root["welcomeHero"])?.takeIf { safePath(it, "art/") },
            pill = parseArt(root, "pill"),
            pillHover = parseArt(root, "pillHover"),
            statusPanelGood = parseArt(root, "statusPanelGood"),
            statusPanelWarn = parseArt(root, "statusPanelWarn"),
            statusPanelBad = parseArt(root, "statusPanelBad"),
            iconDisc = parseArt(root, "iconDisc"),
            barTrack = parseFill(root, "barTrack"),
            barFill = parseFill(root, "barFill"),
            chipAdd = parseArt(root, "chipAdd"),
        )
        // Second emptiness gate: a JSON object whose keys were all unknown or all invalid still
        // comes out as null, the same as blank text.
        return if (data.isEmpty) null else data
    }

    /** The nine-slice art under [key], or null. */
    private fun parseArt(root: JsonObject, key: String): SkinArt? {
        // A value of any other type, such as a bare string or an array, is treated the same as an
        // absent key.
        val obj = root[key] as? JsonObject ?: return null
        // Membership in the key sets decides what is read: a "text" colour only for texted keys,
        // and lamp pictures only for the two top-tab keys. Other keys get null for both.
        return artOf(obj, key in TEXT_KEYS, key in LAMP_KEYS)
    }

    // One font slot: at least a regular file:
    private fun parseFont(root: JsonObject, key: String): SkinFont? {
        // The slot exists only if "regular" is a string. semibold and bold are optional, and each
        // is null when it is not a string.
        val o = root[key] as? JsonObject ?: return null
        val regular = str(o["regular"]) ?: return null
        return SkinFont(regular, str(o["semibold"]), str(o["bold"]))
    }

    /** A fill given as a colour, or as nine-slice art in an object; or null. */
    private fun parseFill(root: JsonObject, key: String): SkinFill? {
        // A JSON null is not a JsonObject and str() gives null for it, so it falls through to the
        // colour branch and ends as null.
        val a = root[key] ?: return null
        if (a is JsonObject) {
            // Art inside a fill never takes a text colour or lamp pictures, because both flags are
            // false.
            return artOf(a, false)?.let { SkinFill(art = it) }
        }
        // Any string that colour() accepts works here, with six or eight hex digits.
        val color = colour(str(a)) ?: return null
        return SkinFill(color = color)
    }

    // A number from 0 to [max]; absent or out of range gives 0:
    private fun parseNum(root: JsonObject, key: String, max: Float): Float {
        // Absent, non-numeric and out-of-range values all give 0, not the default bound.
        val v = (root[key] as? JsonPrimitive)?.doubleOrNull?.toFloat() ?: return 0f
        // Out of range is not clamped. For example, backdropDim 1.5 gives 0, not 1.
        return if (v !in 0f..max) 0f else v
    }

    private fun layoutOf(o: JsonObject?): SkinLayout {
        // Without a layout object every field keeps its SkinLayout() default.
        if (o == null) return SkinLayout()
        return SkinLayout(
            layoutValue(o, "nav"),
            layoutValue(o, "dashboard"),
            layoutValue(o, "pageHeader"),
            layoutValue(o, "serverPage"),
            (o["tabs"] as? JsonArray)?.mapNotNull(::tabOf) ?: emptyList(),
            (o["sideMenu"] as? JsonObject)?.let(::sideMenuOf) ?: emptyMap(),
        )
    }

    // One layout value, or the key's first (default) value when missing or unknown:
    private fun layoutValue(o: JsonObject, key: String): String {
        // VALUES.getValue throws for a key that VALUES lacks, so every key passed in here must be
        // one of VALUES' keys.
        val v = str(o[key])?.takeIf { it in SkinLayout.VALUES.getValue(key) }
        // The fallback is the first listed value. For example, an unknown "nav" value gives the
        // first value VALUES lists under "nav".
        return v ?: SkinLayout.VALUES.getValue(key).first()
    }

    // One tab of the layout; a tab missing its id, label or section is dropped:
    private fun tabOf(e: JsonElement): SkinTab? {
        // Entries that are not objects are dropped through mapNotNull in layoutOf.
        val o = e as? JsonObject ?: return null
        val id = str(o["id"])?.takeIf { it.isNotBlank() } ?: return null
        // The label must have 1 to 32 characters. The same limit is repeated in check's tab
        // message.
        val label = str(o["label"])?.takeIf { it.isNotBlank() && it.length <= 32 } ?: return null
        // sectionOk alone decides the section. check uses the same call, so the two never disagree
        // on sections.
        val section = str(o["section"])?.takeIf { SkinLayout.sectionOk(it) } ?: return null
        // A name outside SkinLayout.ICONS becomes an empty string, not a failure, so the tab is
        // kept without a named icon.
        val iconName = str(o["icon"])?.takeIf { it in SkinLayout.ICONS } ?: ""
        // A picture in "icon" rides in the same field as a name; isPicture
        // decides, so the reader can never parse the two differently:
        return SkinTab(id, label, section, iconName, entryPicture(o["icon"]))
    }

    // The side menus: section -> items, order kept. Unknown sections
    // are dropped (only sections that have a menu carry one), items missing
    // a field die alone, an empty survivor list omits the section:
    private fun sideMenuOf(o: JsonObject): Map<String, List<SkinMenuItem>> {
        // A mutable map filled in the object's own key order, so the menus keep the order in which
        // the file lists them.
        val menus = mutableMapOf<String, List<SkinMenuItem>>()
        for ((section, list) in o) {
            // Only sections in MENU_SECTIONS are kept, so a menu under any other key is ignored by
            // parse. check reports it instead.
            if (section !in SkinLayout.MENU_SECTIONS) continue
            val items = (list as? JsonArray)?.mapNotNull(::menuItem) ?: emptyList()
            // A section left with no valid items is left out entirely, so a present section always
            // has at least one item.
            if (items.isNotEmpty()) menus[section] = items
        }
        return menus
    }

    /**
     * check calls this same function to validate each side-menu entry, so exactly the entries
     * reported there are the ones parse drops.
     */
    private fun menuItem(e: JsonElement): SkinMenuItem? {
        val i = e as? JsonObject ?: return null
        val id = str(i["id"])?.takeIf { it.isNotBlank() } ?: return null
        // The label must have 1 to 40 characters, which is a higher limit than the 32 used for tab
        // labels.
        val label = str(i["label"])?.takeIf { it.isNotBlank() && it.length <= 40 } ?: return null
        // A target must be present and non-blank, or the whole item is dropped.
        val target = str(i["target"])?.takeIf { it.isNotBlank() } ?: return null
        // A picture rides in the icon field, found exactly like a tab's:
        val picture = entryPicture(i["icon"])
        // A picture is never a name: icon stays empty beside it:
        val name = if (picture != null) "" else (str(i["icon"]) ?: "")
        // name and picture are never both set. A picture gives an empty name, and a plain name
        // gives a null picture.
        return SkinMenuItem(id, label, name, target, picture)
    }

    // A boolean stored as a JSON *string* is not a boolean: strict typing:
    private fun flag(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    /**
     * Adds the art/ prefix when it is missing. For example, "icons/bell.png" becomes
     * "art/icons/bell.png", while "art/x.png" is left as it is.
     */
    private fun artPath(p: String): String = if (!p.startsWith("art/")) "art/$p" else p

    // A PNG under art/, given as a path or as {"image": ..., "tint": ...}:
    private fun iconPicture(e: JsonElement?): SkinIcon? {
        // Accepts either a bare path string or an object whose "image" holds the path.
        val o = e as? JsonObject
        val s = str(if (o != null) o["image"] else e)
            ?.takeIf { it.isNotEmpty() && !it.startsWith("/") } ?: return null
        // Rejecting a leading "/" before the prefix is added means an absolute path can never slip
        // under art/.
        val path = artPath(s)
        // The ".png" test ignores case, so "Bell.PNG" passes.
        if (!safePath(path, "art/") || !path.lowercase().endsWith(".png")) return null
        // tint can only come from the object form. A bare string always gives null tint, and so
        // does a tint that is not a real boolean.
        return SkinIcon(path, o?.let { flag(it["tint"]) })
    }

    /**
     * Pictures are told apart from icon names by isPicture first, the same test check uses, so
     * parse and check sort each icon value the same way.
     */
    private fun entryPicture(e: JsonElement?): SkinIcon? = if (isPicture(e)) iconPicture(e) else null

    // An object, or a string naming a .png, is a picture rather than an icon name:
    private fun isPicture(e: JsonElement?): Boolean =
        e is JsonObject || str(e)?.lowercase()?.endsWith(".png") == true

    /**
     * Only string primitives give text. Numbers, booleans and JSON null give null, which is why a
     * colour or path written as a number is ignored.
     */
    private fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content

    // "#rrggbb" or "#rrggbbaa", case-insensitive; compose wants 0xAARRGGBB.
    fun colour(s: String?): Color? {
        // The regex allows only a leading # followed by 6 or 8 hex digits. Anything else, such as
        // "#abc" or "fff000", gives null.
        if (s == null || !s.matches(Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))) return null
        // At most 8 hex digits reach toLong(16), so the value always fits in a Long.
        val n = s.substring(1).toLong(16)
        // With #rrggbb the alpha is set to FF, so "#f5f7fa" gives 0xFFF5F7FA. With #rrggbbaa the
        // last byte moves to the top: "#0b1220cc" gives 0xCC0B1220.
        val argb = if (s.length == 7) n or 0xFF000000 else (n ushr 8) or ((n and 0xFF) shl 24)
        return Color(argb)
    }

    // Under [under], with no parent steps or backslashes:
    private fun safePath(p: String, under: String) = p.startsWith(under) && ".." !in p && "\\" !in p && p.length > under.length

    /**
     * A single number applies to all four sides. A list must have 1, 2 or 4 entries, and [a, b]
     * fills the four positions as a, b, a, b.
     */
    private fun edgesOf(e: JsonElement?): Edges? = when (e) {
        is JsonPrimitive -> e.doubleOrNull?.let { Edges.all(it.toFloat()) }
        is JsonArray -> {
            val v = e.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.toFloat() }
            // If any entry is not a number, the sizes differ and the whole value is rejected
            // rather than shortened. So [20, "x"] gives null, not one edge.
            if (v.size != e.size) {
                null
            } else when (v.size) {
                1 -> Edges.all(v[0])
                2 -> Edges(v[0], v[1], v[0], v[1])
                4 -> Edges(v[0], v[1], v[2], v[3])
                else -> null
            }
        }

        else -> null
    }

    // A non-string number within [min, max], else [def]:
    private fun boundedNumber(e: JsonElement?, min: Float, max: Float, def: Float): Float {
        // Quoted numbers are refused here, unlike in parseNum.
        val v = (e as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.toFloat()
            ?: return def
        // Out of range gives the default. For example, lampSize 100 with bounds 1..64 gives 12.
        return v.takeIf { it in min..max } ?: def
    }

    /**
     * Needs an image path under art/ and a readable slice, or the whole art is null.
     */
    private fun artOf(o: JsonObject, text: Boolean, lamp: Boolean = false): SkinArt? {
        // Only the path form is tested here. Whether the file exists is checked only by check,
        // through its reader.
        val img = str(o["image"])?.takeIf { safePath(it, "art/") } ?: return null
        val slice = edgesOf(o["slice"]) ?: return null
        // width falls back to the slice. {"image": "art/f.png", "slice": 20} gets a width of 20 on
        // every side, but a width that is present and unreadable drops the art instead of falling
        // back.
        val width = edgesOf(o["width"] ?: o["slice"]) ?: return null
        // A negative value on any side in either slice or width rejects the whole art.
        if (listOf(
                slice.top, slice.right, slice.bottom, slice.left,
                width.top, width.right, width.bottom, width.left,
            ).any { it < 0f }
        ) return null
        // fill is true unless the file gives a readable false.
        val fill = (o["fill"] as? JsonPrimitive)?.booleanOrNull ?: true
        return SkinArt(
            img, slice, width, fill,
            if (text) colour(str(o["text"])) else null,
            // Lamp pictures ride only the nav strips that carry lamps:
            if (lamp) {
                // A lamp path must sit under art/ and end in .png (case ignored), or that lamp is
                // null while the rest of the art stays.
                str(o["lampOff"])?.takeIf { safePath(it, "art/") && it.lowercase().endsWith(".png") }
            } else {
                null
            },
            if (lamp) {
                str(o["lampOn"])?.takeIf { safePath(it, "art/") && it.lowercase().endsWith(".png") }
            } else {
                null
            },
            // Sizes in dp; out of range folds to the default:
            boundedNumber(o["lampSize"], 1f, 64f, 12f),
            boundedNumber(o["lampInset"], 0f, 64f, 0f),
        )
    }

    /** Checks a skin.json and returns one line per problem. [read] returns a
     *  brand file's bytes by its path, or null when there is no such file. */
    fun check(json: String, read: (String) -> ByteArray?): List<String> {
        // Problems are collected in the order they are found. An empty list means the file passed
        // every check.
        val out = mutableListOf<String>()
        // Every line starts with "skin.json: " so the caller can show the lines as they are.
        fun bad(msg: String) { out += "skin.json: $msg" }

        // Anything other than one JSON object stops here with a single line, since no key can be
        // read.
        val root = runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject
            ?: return listOf(
                "skin.json: it must be one object like " +
                    "{\"container\": {\"image\": \"art/frame.png\", \"slice\": 20, \"width\": 20}}",
            )

        // Keys the app does not know are reported with the full list:
        root.keys.forEach { k ->
            if (k !in KEYS) bad("'$k' is not something this app knows. Known: ${KEYS.joinToString(", ")}.")
        }

        // Each key goes to the first matching branch. Keys not in KEYS fall to the empty else, so
        // each gets only the one line from the loop above.
        root.forEach { (key, value) ->
            when {
                // Tested first, so a null art or colour value is reported once and not again as a
                // wrong type.
                value is JsonNull -> bad("$key is null. Leave it out instead.")

                // checkArt reads the value from root by key itself, so it is passed the key, not
                // the value.
                key in ART_KEYS -> checkArt(root, out, read, key)

                key == "iconsTint" -> {
                    // Uses the same strict flag() as parse, so a string "false" is reported here
                    // and also ignored by parse.
                    if (flag(value) == null) {
                        bad("iconsTint must be true or false (false: your pictures keep their own colours).")
                    }
                }

                // Icon names are the closed set: a typo hides an icon silently:
                key == "icons" -> when (value) {
                    is JsonObject -> value.forEach { (name, pic) ->
                        if (name !in LpIcons.byName) {
                            // The full list of known names is part of the message, because parse
                            // skips an unknown name without any sign.
                            bad("icons: '$name' is not one of the app's icons. Known: ${LpIcons.byName.keys.joinToString(", ")}.")
                        } else {
                            // The field label "icons.<name>" is used as the prefix of any picture
                            // problem found.
                            checkPicture(out, read, "icons.$name", pic)
                        }
                    }
                    else -> bad(
                        "icons must be an object like {\"bell\": \"icons/bell.png\", " +
                            "\"home\": {\"image\": \"icons/home.png\", \"tint\": false}}.",
                    )
                }

                // Alpha is allowed, so both #rrggbb and #rrggbbaa pass.
                key == "containerBody" ->
                    checkColour(out, key, value, true)

                // Upper bound 8 matches parseNum's bound for containerBlur.
                key == "containerBlur" ->
                    checkNumber(root, out, key, 8f, " (dp)")

                // Upper bound 1 matches parseNum's bound for backdropDim.
                key == "backdropDim" ->
                    checkNumber(root, out, key, 1f, "")

                // The extension is checked first, then the bytes. Either magic is accepted
                // whatever the extension says, so a .png file that holds JPEG bytes passes.
                key == "backdrop" || key == "welcomeHero" ->
                    checkFile(read, out, key, str(value), "art/", listOf("png", "jpg", "jpeg"))?.let {
                        // A file only reaches this test when checkFile found it and returned its
                        // bytes.
                        if (pngSize(it) == null && !isJpeg(it)) {
                            bad("$key: ${str(value)} is not a PNG or JPEG picture.")
                        }
                    }

                // The object form is checked as nine-slice art. For a string, alpha is allowed
                // only when it is 9 characters long, so both "#rrggbb" and "#rrggbbaa" pass, and
                // any other string is reported with the #rrggbb hint.
                key in FILL_KEYS -> when (value) {
                    is JsonObject -> checkArt(root, out, read, key)
                    else -> checkColour(out, key, value, str(value)?.length == 9)
                }

                // Both font slots share one checker.
                key == "fontBody" || key == "fontTitle" -> checkFont(root, out, read, key)

                key == "backdropMotion" -> {
                    // The same rule as flag(): only a real JSON boolean passes.
                    if ((value as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == null) {
                        bad("backdropMotion must be true or false (false: no moving pattern over the backdrop).")
                    }
                }

                // Each key inside layout is checked on its own. tabs and sideMenu have their own
                // rules, and every other key must be in SkinLayout.VALUES.
                key == "layout" -> {
                    val o = value as? JsonObject
                    if (o == null) {
                        bad("layout must be an object like {\"nav\": \"top\", \"dashboard\": \"grid\"}.")
                    } else o.forEach { (k, v) ->
                        when {
                            // An entry that is not an object gives null for t, so it fails the
                            // id/label test below.
                            k == "tabs" -> {
                                val list = v as? JsonArray
                                if (list == null) {
                                    bad("layout.tabs must be a list like [{\"id\": \"servers\", \"label\": \"Servers\", \"section\": \"servers\"}].")
                                } else list.forEachIndexed { i, e ->
                                    val t = e as? JsonObject
                                    // An icon is a name or a picture:
                                    t?.get("icon")?.let { icon ->
                                        if (isPicture(icon)) {
                                            // Picture icons are checked as files, with the tab's
                                            // index in the field label.
                                            checkPicture(out, read, "layout.tabs[$i].icon", icon)
                                        } else if (str(icon) !in SkinLayout.ICONS) {
                                            // A non-string icon makes str() give null, which is
                                            // not in ICONS, so it is reported with the raw JSON
                                            // value shown.
                                            bad(
                                                "layout.tabs[$i].icon: '${str(icon) ?: icon}' is not an icon. " +
                                                    "Known: ${SkinLayout.ICONS.joinToString(", ")}, " +
                                                    "or a PNG in art/.",
                                            )
                                        }
                                    }
                                    // The same id and label rules as tabOf: non-blank, and a label
                                    // of at most 32 characters.
                                    val id = str(t?.get("id"))
                                    val label = str(t?.get("label"))
                                    if (id.isNullOrBlank() || label.isNullOrBlank() || label.length > 32) {
                                        // A tab that fails here gets this one line, and its
                                        // section is not checked.
                                        bad("layout.tabs[$i] needs an \"id\" and a \"label\" (up to 32 characters).")
                                    } else {
                                        // The section is checked only after id and label pass, so
                                        // one tab reports at most one of the two problems.
                                        val section = str(t?.get("section"))
                                        if (section == null || !SkinLayout.sectionOk(section)) {
                                            // A missing section is treated as an empty string, so
                                            // it falls to the general message below.
                                            val sec = section ?: ""
                                            when {
                                                // The prefix is stripped from the message, so
                                                // "settings:foo" is reported as 'foo'.
                                                sec.startsWith("settings:") ->
                                                    bad(
                                                        "layout.tabs[$i].section: '${sec.removePrefix("settings:")}' " +
                                                            "is not a Settings page. " +
                                                            "Known: ${SkinLayout.SETTINGS_PAGES.joinToString(", ")}, " +
                                                            "or ext:<id> for your own.",
                                                    )
                                                // Same as the settings case, but listing
                                                // SERVER_SECTIONS.
                                                sec.startsWith("servers:") ->
                                                    bad(
                                                        "layout.tabs[$i].section: '${sec.removePrefix("servers:")}' " +
                                                            "is not a server section. " +
                                                            "Known: ${SkinLayout.SERVER_SECTIONS.joinToString(", ")}.",
                                                    )
                                                else ->
                                                    bad(
                                                        "layout.tabs[$i].section must be one of " +
                                                            "${SkinLayout.SECTIONS.joinToString(", ") { "\"$it\"" }}, " +
                                                            "\"ext:<page id>\", \"settings:<page id>\" " +
                                                            "or \"servers:<section>\".",
                                                    )
                                            }
                                        }
                                    }
                                }
                            }
                            // Sections outside MENU_SECTIONS are reported, and each list entry is
                            // checked with the same menuItem used by parse.
                            k == "sideMenu" -> {
                                val menus = v as? JsonObject
                                if (menus == null) {
                                    // The section values are not read at all when sideMenu is not
                                    // an object.
                                    bad("layout.sideMenu must be an object like {\"servers\": [...], \"settings\": [...]}.")
                                } else menus.forEach { (sec, items) ->
                                    if (sec !in SkinLayout.MENU_SECTIONS) {
                                        // parse drops these sections without a sign, so naming the
                                        // known ones is the only clue the author gets.
                                        bad(
                                            "layout.sideMenu: '$sec' is not a section with a menu. " +
                                                "Known: ${SkinLayout.MENU_SECTIONS.joinToString(", ")}.",
                                        )
                                    } else {
                                        val list = items as? JsonArray
                                        if (list == null) {
                                            // A list is expected. Any other value for a known
                                            // section is reported once, not per entry.
                                            bad("layout.sideMenu.$sec must be a list of {\"id\", \"label\", \"icon\", \"target\"}.")
                                        } else list.forEachIndexed { i, e ->
                                            if (menuItem(e) == null) {
                                                bad(
                                                    "layout.sideMenu.$sec[$i] needs an \"id\", a " +
                                                        "\"label\" (up to 40 characters) and a \"target\".",
                                                )
                                            }
                                            (e as? JsonObject)?.get("icon")?.let { icon ->
                                                if (isPicture(icon)) {
                                                    // Only picture icons are checked as files here. A
                                                    // plain icon name is not checked against a list.
                                                    checkPicture(out, read, "layout.sideMenu.$sec[$i].icon", icon)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else -> {
                                // VALUES lists the known plain keys, each with its allowed values.
                                val allowed = SkinLayout.VALUES[k]
                                if (allowed == null) {
                                    // The known list adds tabs and sideMenu to the VALUES keys,
                                    // since those two are handled above.
                                    bad(
                                        "layout: '$k' is not known. Known: " +
                                            "${(SkinLayout.VALUES.keys + listOf("tabs", "sideMenu")).joinToString(", ")}.",
                                    )
                                } else if (str(v)?.let { it in allowed } != true) {
                                    // $v prints the JSON form, so a string appears with its
                                    // quotes.
                                    bad(
                                        "layout.$k is $v, which is not one of " +
                                            "${allowed.joinToString(", ") { "\"$it\"" }}.",
                                    )
                                }
                            }
                        }
                    }
                }

                // Exactly two entries, the same count parse requires.
                key == "backdropGrade" -> {
                    val list = value as? JsonArray
                    if (list == null || list.size != 2) {
                        // A missing list and a wrong-length list share one message.
                        bad("backdropGrade must be a list of 2 colours (top, bottom), like [\"#1f8f9c26\", \"#0b5a6c33\"].")
                    } else list.forEachIndexed { i, v -> checkColour(out, "backdropGrade[$i]", v, true) }
                }

                // Both allow alpha.
                key == "backdropBloom" || key == "cardHeadLine" ->
                    checkColour(out, key, value, true)

                // Colour and edge are checked separately, so both can be reported.
                key == "backdropVignette" -> {
                    val o = value as? JsonObject
                    if (o == null) {
                        bad("backdropVignette must be an object like {\"color\": \"#02070bb0\", \"edge\": 0.22}.")
                    } else {
                        // o["color"] is null when the key is absent, which checkColour reports as
                        // "missing".
                        checkColour(out, "backdropVignette.color", o["color"], true)
                        // Quoted numbers are refused here, unlike the doubleOrNull read in parse's
                        // vignetteOf.
                        val e = (o["edge"] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
                        // The same 0.01 to 0.5 range as vignetteOf.
                        if (e == null || e < 0.01 || e > 0.5) {
                            bad(
                                "backdropVignette.edge must be a number from 0.01 to 0.5 " +
                                    "(how far in from the window's edge it reaches).",
                            )
                        }
                    }
                }

                // Entry count must be 2 or 3. Entries are checked with alpha false, so an 8-digit
                // colour is reported here.
                key == "titleAccent" -> {
                    val list = value as? JsonArray
                    if (list == null || list.size !in 2..3) {
                        bad("titleAccent must be a list of 2 or 3 colours, like [\"#ffb347\", \"#ff5e62\"].")
                    } else list.forEachIndexed { i, v -> checkColour(out, "titleAccent[$i]", v, false) }
                }

                else -> {
                }
            }
        }

        // A hover or pressed plate needs the plate at rest:
        for (base in listOf("iconButton", "topBarButton")) {
            // Runs after the per-key loop, so these lines come after all per-key problems.
            for (state in listOf("Hover", "Pressed")) {
                // Only the presence of the keys is tested. A rest plate that is present but broken
                // still satisfies this.
                if (root[base + state] != null && root[base] == null) {
                    bad("$base$state needs $base, the plate at rest.")
                }
            }
        }
        // The same rule for the two plates in the second group.
        for ((hover, base) in listOf("tileHover" to "tile", "pillHover" to "pill")) {
            if (root[hover] != null && root[base] == null) {
                bad("$hover needs $base, the plate at rest.")
            }
        }
        // Checks presence only, matching the message that a blur needs a backdrop.
        if (root["containerBlur"] != null && root["backdrop"] == null) {
            bad("containerBlur blurs the backdrop picture behind a container: it needs a backdrop.")
        }
        // The list is returned even when empty.
        return out
    }

    /**
     * Reports when the value is not a string, when colour() rejects it, or when alpha is not
     * allowed and the length is not 7.
     */
    private fun checkColour(out: MutableList<String>, key: String, value: JsonElement?, alpha: Boolean) {
        val s = str(value)
        // With alpha false, "#0b1220cc" passes colour() but fails the length test.
        if (s == null || colour(s) == null || (!alpha && s.length != 7)) {
            val want = if (alpha) {
                "#rrggbbaa (the last two are how see-through: 00 clear, ff solid), for example #0b1220cc"
            } else {
                "#rrggbb, for example #f5f7fa"
            }
            // A null value prints as "missing". Otherwise the JSON form is shown, so a string
            // appears in quotes.
            out += "skin.json: $key is ${value ?: "missing"}, which is not a colour." +
                " Write it as $want."
        }
    }

    /**
     * Reads root[key] itself. Only real, unquoted numbers within 0 to max pass.
     */
    private fun checkNumber(root: JsonObject, out: MutableList<String>, key: String, max: Float, unit: String) {
        val v = (root[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
        if (v == null || v < 0 || v > max) {
            // A whole max prints without decimals, so 8f gives "from 0 to 8 (dp)" and 1f gives
            // "from 0 to 1".
            out += "skin.json: $key must be a number from 0 to ${if (max == max.toInt().toFloat()) max.toInt() else max}$unit."
        }
    }

    /** Shared file rule: present, under the folder, one of the extensions,
     *  and found by [read]. Returns the bytes, or null. */
    private fun checkFile(
        read: (String) -> ByteArray?,
        out: MutableList<String>,
        field: String,
        path: String?,
        prefix: String,
        extensions: List<String>,
    ): ByteArray? {
        // Steps run in order and stop at the first failure, so one field gives at most one line.
        if (path == null) {
            out += "skin.json: $field needs a file, like \"${prefix}name.${extensions.first()}\"."
            return null
        }
        // Uses the same safePath as parse: the path must be under the prefix, with no parent steps
        // or backslashes, and longer than the prefix.
        if (!safePath(path, prefix)) {
            out += "skin.json: $field: '$path' must be a file in the $prefix folder of the brand, like \"${prefix}name.${extensions.first()}\"."
            return null
        }
        // The extension test ignores case, so "Frame.PNG" passes for "png".
        if (extensions.none { path.lowercase().endsWith(".$it") }) {
            out += "skin.json: $field: '$path' must be a ${extensions.joinToString(" or ") { it.uppercase() }} file."
            return null
        }
        // The reader is only called for paths that passed the tests above.
        val bytes = read(path)
        // A missing file is reported and null is returned, so callers skip the content checks.
        if (bytes == null) out += "skin.json: $field: there is no file $path in the brand folder."
        return bytes
    }

    /**
     * Checks the allowed keys, then the image, slice, width, fill, text and lamp fields, and
     * reports each problem separately.
     */
    private fun checkArt(root: JsonObject, out: MutableList<String>, read: (String) -> ByteArray?, key: String) {
        val o = root[key] as? JsonObject
        if (o == null) {
            out += "skin.json: $key must be an object like {\"image\": \"art/$key.png\", \"slice\": 20, \"width\": 20}."
            return
        }
        // Lamp fields are allowed only on LAMP_KEYS.
        val extra = if (key in LAMP_KEYS) setOf("lampOff", "lampOn", "lampSize", "lampInset") else emptySet()
        // text is allowed only on texted keys. Lamp keys are in TEXT_KEYS, so both lists apply to
        // them.
        o.keys.filter {
            it !in setOf("image", "slice", "width", "fill") && !(it == "text" && key in TEXT_KEYS) && it !in extra
        }
            .forEach { out += "skin.json: $key: '$it' is not known. Use image, slice, width, fill${if (key in LAMP_KEYS) ", text, lampOff, lampOn, lampSize and lampInset" else if (key in TEXT_KEYS) " and text" else ""}." }
        // The image must be a .png under art/ that the reader can find.
        val png = checkFile(read, out, "$key.image", str(o["image"]), "art/", listOf("png"))
        // size is null both when the file is missing and when it is not a PNG.
        val size = png?.let { pngSize(it) }
        // A missing file was already reported by checkFile, so this fires only for a found file
        // that is not a PNG.
        if (png != null && size == null) out += "skin.json: $key: ${str(o["image"])} is not a PNG picture."
        // Uses the same edgesOf as parse, so check reports exactly the slices parse would drop.
        val slice = edgesOf(o["slice"])
        when {
            slice == null ->
                out += "skin.json: $key.slice must be a number of pixels, or a list of 2 or 4 ([top, right, bottom, left])."
            // Fractions are refused here. For example, a slice of 12.5 is reported even though
            // parse would accept it.
            listOf(slice.top, slice.right, slice.bottom, slice.left).any { it < 0 || it != it.toInt().toFloat() } ->
                out += "skin.json: $key.slice must be whole numbers of pixels, 0 or more."
            // Needs the picture's size. A 40x40 picture with slice 20 has 20+20 >= 40 on each
            // axis, which leaves no middle, so it is reported.
            size != null && (slice.left + slice.right >= size.first || slice.top + slice.bottom >= size.second) ->
                out += "skin.json: $key.slice cuts ${slice.left.toInt() + slice.right.toInt()} x ${slice.top.toInt() + slice.bottom.toInt()} " +
                    "pixels off a picture of ${size.first} x ${size.second}: nothing would be left for the middle."
        }
        // width is optional, since parse falls back to the slice.
        if (o["width"] != null) {
            val w = edgesOf(o["width"])
            // Accepted range here is 0 to 64 on every side.
            if (w == null || listOf(w.top, w.right, w.bottom, w.left).any { it < 0 || it > 64f }) {
                out += "skin.json: $key.width must be a size from 0 to 64 (dp), or a list of 2 or 4."
            }
        }
        // Only a real, unquoted boolean passes.
        o["fill"]?.let {
            val p = it as? JsonPrimitive
            if (p == null || p.booleanOrNull == null || p.isString) {
                out += "skin.json: $key.fill must be true or false."
            }
        }
        // text is only checked on texted keys, and only as #rrggbb. On other keys it was already
        // reported as unknown above.
        o["text"]?.takeIf { key in TEXT_KEYS }?.let { checkColour(out, "$key.text", it, false) }
        if (key in LAMP_KEYS) {
            // Each lamp picture present must be a .png under art/ and must really be a PNG.
            listOf("lampOff", "lampOn").forEach { f ->
                o[f]?.let { lamp ->
                    checkFile(read, out, "$key.$f", str(lamp), "art/", listOf("png"))?.let { lampBytes ->
                        if (pngSize(lampBytes) == null) out += "skin.json: $key.$f: ${str(lamp)} is not a PNG picture."
                    }
                }
            }
            // The same bounds as boundedNumber in artOf: lampSize 1 to 64, lampInset 0 to 64.
            listOf("lampSize" to 64.0, "lampInset" to 64.0).forEach { (f, max) ->
                o[f]?.let { n ->
                    val v = (n as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
                    // Out-of-range values fold to the default in parse, so they are reported here.
                    if (v == null || v < (if (f == "lampSize") 1.0 else 0.0) || v > max) {
                        out += "skin.json: $key.$f must be a size from ${if (f == "lampSize") 1 else 0} to 64 (dp)."
                    }
                }
            }
            // Either size without any lamp picture has nothing to act on.
            if ((o["lampSize"] != null && o["lampOff"] == null && o["lampOn"] == null) ||
                (o["lampInset"] != null && o["lampOff"] == null && o["lampOn"] == null)
            ) {
                out += "skin.json: $key: lampSize and lampInset need a lampOff or lampOn picture."
            }
        }
    }

    /** A picture: a PNG path under art/, or {"image": ..., "tint": ...}. */
    private fun checkPicture(out: MutableList<String>, read: (String) -> ByteArray?, field: String, value: JsonElement) {
        // The object form may hold only image and tint. A bare string is treated as the image
        // path.
        val o = value as? JsonObject
        if (o != null) {
            // Each unknown key is reported on its own line.
            o.keys.filter { it !in setOf("image", "tint") }
                .forEach { out += "skin.json: $field: '$it' is not known. Use image and tint." }
            // tint uses the same strict flag() as iconPicture.
            o["tint"]?.let {
                if (flag(it) == null) out += "skin.json: $field.tint must be true or false."
            }
        }
        // A non-string, or an object without a string image, gives null.
        val name = str(if (o != null) o["image"] else value)
        if (name == null) {
            out += "skin.json: $field needs a picture, like \"icons/bell.png\" or " +
                "{\"image\": \"icons/bell.png\", \"tint\": false}."
            return
        }
        // A leading "/" is kept as it is, so checkFile then reports it as outside art/, the same
        // case iconPicture rejects.
        val path = if (name.startsWith("/")) name else artPath(name)
        // The file must be a .png under art/, found by the reader.
        val png = checkFile(read, out, field, path, "art/", listOf("png")) ?: return
        // Catches a file with a .png extension whose bytes are not a PNG.
        if (pngSize(png) == null) out += "skin.json: $field: $name is not a PNG picture."
    }

    /**
     * Checks the object shape and its keys, then each present font file.
     */
    private fun checkFont(root: JsonObject, out: MutableList<String>, read: (String) -> ByteArray?, key: String) {
        val o = root[key] as? JsonObject
        if (o == null) {
            out += "skin.json: $key must be an object like " +
                "{\"regular\": \"fonts/Body-Regular.ttf\", \"semibold\": \"fonts/Body-SemiBold.ttf\", \"bold\": \"fonts/Body-Bold.ttf\"}."
            return
        }
        o.keys.filter { it !in setOf("regular", "semibold", "bold") }
            .forEach { out += "skin.json: $key: '$it' is not known. Use regular, semibold and bold." }
        // A missing regular is reported, but semibold and bold are still checked.
        if (o["regular"] == null) out += "skin.json: $key needs at least \"regular\"."
        for (f in listOf("regular", "semibold", "bold")) {
            // Absent slots are skipped. A present slot must be a real file in the fonts/ folder.
            val v = o[f] ?: continue
            // Extension and content are checked separately.
            val font = checkFile(read, out, "$key.$f", str(v), "fonts/", listOf("ttf", "otf", "woff2")) ?: continue
            // Any of the three kinds passes whatever the extension, so a .ttf file that holds
            // OpenType bytes is accepted.
            if (fontKind(font) == null) {
                out += "skin.json: $key.$f: ${str(v)} is not a TrueType, OpenType or WOFF2 font."
            }
        }
    }

    /** Width and height from a PNG's IHDR, or null: a file with the right
     *  extension and no picture in it is caught here. */
    fun pngSize(b: ByteArray): Pair<Int, Int>? {
        // The eight-byte signature that starts every PNG file.
        val magic = byteArrayOf(
            0x89.toByte(),
            0x50,
            0x4E,
            0x47,
            0x0D,
            0x0A,
            0x1A,
            0x0A,
        )
        // 24 bytes covers the 8-byte signature, the IHDR chunk's length and type, and its width
        // and height fields.
        if (b.size < 24 || !(0..7).all { b[it] == magic[it] }) return null
        // Reads a 32-bit big-endian number. Each byte is masked to 0..255 first, so signed bytes
        // do not spread into the higher bits.
        fun be(i: Int) = ((b[i].toInt() and 0xFF) shl 24) or ((b[i + 1].toInt() and 0xFF) shl 16) or
                ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
        // Width is at offset 16 and height at 20. Zero, or a value large enough to read as
        // negative, gives null.
        return Pair(be(16), be(20)).takeIf { it.first > 0 && it.second > 0 }
    }

    /** Content sniffing: is this a JPEG (FF D8 FF: SOI plus the next marker): */
    private fun isJpeg(b: ByteArray): Boolean =
        b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte()

    /** The font's kind from its first four bytes, or null for bytes that are not one. */
    fun fontKind(b: ByteArray): String? {
        // Fewer than four bytes cannot hold a tag.
        if (b.size < 4) return null
        // Only the first four bytes decide the kind.
        val magic = b.copyOfRange(0, 4)
        return when {
            // The binary TrueType version tag.
            magic.contentEquals(byteArrayOf(0, 1, 0, 0)) -> "ttf"
            // The older "true" tag is also treated as TrueType.
            magic.decodeToString() == "true" -> "ttf"
            // The "OTTO" tag is treated as OpenType.
            magic.decodeToString() == "OTTO" -> "otf"
            // The "wOF2" tag is treated as WOFF2.
            magic.decodeToString() == "wOF2" -> "woff2"
            else -> null
        }
    }
}
