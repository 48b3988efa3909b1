/*
 * The app's own icon set. Each glyph is a Material icon copied under the set's own name, so
 * ImageVector.name equals its key in byName: that is how Icon (SkinIcons.kt) tells a set icon
 * from any other vector and swaps in a skin's uploaded art for it.
 */
package org.zalvotix.admin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.automirrored.rounded.ShowChart
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Update
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The object is built on first use of any member, byName included. So by the time byName is read,
 * every icon() call below has run and the map holds all of them.
 */
object LpIcons {
    /** Every icon of the set by its name (the names a skin's "icons" map may use). */
    val byName: Map<String, ImageVector>
        get() = all

    /**
     * This must stay declared above the icon vals. Properties initialise top to bottom, so an
     * icon() call running before this line would find the map still null and throw. LinkedHashMap
     * keeps registration order, so byName lists icons as declared here. byName hands out this same
     * map, typed read-only, not a copy.
     */
    private val all = LinkedHashMap<String, ImageVector>()

    // Copies [v] under [name] and registers it.
    private fun icon(name: String, v: ImageVector): ImageVector = copyVector(v, name).also { all[name] = it }

    /**
     * Each line both creates the val and registers it. copyVector rebuilds the Material glyph
     * under the given name, so this vector is named "shield" rather than after
     * Icons.Rounded.Shield. That copy, not the Material original, is the one stored in the map.
     */
    val shield = icon("shield", Icons.Rounded.Shield)
    val globe = icon("globe", Icons.Rounded.Public)
    val x = icon("x", Icons.Rounded.Close)
    val plus = icon("plus", Icons.Rounded.Add)
    val phone = icon("phone", Icons.Rounded.PhoneAndroid)
    /**
     * A key need not match its Material source: warn comes from Warning and alert from
     * ErrorOutline. Lookups are exact string matches, so "Warn" or "warning" finds nothing.
     */
    val warn = icon("warn", Icons.Rounded.Warning)
    val alert = icon("alert", Icons.Rounded.ErrorOutline)
    val server = icon("server", Icons.Rounded.Dns)
    val clock = icon("clock", Icons.Rounded.Schedule)
    /**
     * AutoMirrored sources keep their mirroring because copyVector passes autoMirror to the new
     * builder. So activity, arrowRight, arrowLeft and notes still flip in right-to-left layouts.
     */
    val activity = icon("activity", Icons.AutoMirrored.Rounded.ShowChart)
    val users = icon("users", Icons.Rounded.Group)
    val link = icon("link", Icons.Rounded.Link)
    val gear = icon("gear", Icons.Rounded.Settings)
    val file = icon("file", Icons.Rounded.Description)
    val check = icon("check", Icons.Rounded.Check)
    /**
     * Keys of more than one word are camelCase and match their val, as with checkCircle,
     * chevronDown and bellOff.
     */
    val checkCircle = icon("checkCircle", Icons.Rounded.CheckCircle)
    val appearance = icon("appearance", Icons.Rounded.Palette)
    val wifi = icon("wifi", Icons.Rounded.Wifi)
    val update = icon("update", Icons.Rounded.Update)
    val trash = icon("trash", Icons.Rounded.Delete)
    val sliders = icon("sliders", Icons.Rounded.Tune)
    val lock = icon("lock", Icons.Rounded.Lock)
    val unlock = icon("unlock", Icons.Rounded.LockOpen)
    val key = icon("key", Icons.Rounded.Key)
    val home = icon("home", Icons.Rounded.Home)
    val drive = icon("drive", Icons.Rounded.Storage)
    val chevronDown = icon("chevronDown", Icons.Rounded.KeyboardArrowDown)
    val chevronUp = icon("chevronUp", Icons.Rounded.KeyboardArrowUp)
    val arrowRight = icon("arrowRight", Icons.AutoMirrored.Rounded.ArrowForward)
    val arrowLeft = icon("arrowLeft", Icons.AutoMirrored.Rounded.ArrowBack)
    val search = icon("search", Icons.Rounded.Search)
    val refresh = icon("refresh", Icons.Rounded.Refresh)
    val qr = icon("qr", Icons.Rounded.QrCode2)
    val power = icon("power", Icons.Rounded.PowerSettingsNew)
    val pin = icon("pin", Icons.Rounded.Place)
    val pause = icon("pause", Icons.Rounded.Pause)
    val notes = icon("notes", Icons.AutoMirrored.Rounded.Notes)
    val hash = icon("hash", Icons.Rounded.Tag)
    /**
     * A key used twice would replace the earlier vector in the map, keeping the first one's
     * position, while both vals kept their own copies. Every key here is distinct.
     */
    val eye = icon("eye", Icons.Rounded.Visibility)
    val dice = icon("dice", Icons.Rounded.Casino)
    val cloud = icon("cloud", Icons.Rounded.Cloud)
    val bolt = icon("bolt", Icons.Rounded.Bolt)
    /**
     * A new icon needs only one more line of this form: it becomes a val for code and, under its
     * key, an entry of byName.
     */
    val bellOff = icon("bellOff", Icons.Rounded.NotificationsOff)
}
