/*
 * Asks the ZalvoTix app for its servers, or to add one, through its content provider. Before
 * each call, available() finds the package that owns VpnLink.AUTHORITY and lets VpnLink decide
 * whether it counts as ZalvoTix. The call then sends the method and an optional JSON argument,
 * and reads the JSON reply from the "json" key. Any failure along the way comes back as a
 * LinkReply with ok false and a message.
 */
package org.zalvotix.vpn

import android.content.Context
import android.net.Uri
import org.zalvotix.vpn.core.AndroidFacts
import org.zalvotix.vpn.core.LinkReply
import org.zalvotix.vpn.core.LinkRequest
import org.zalvotix.vpn.core.LinkWire
import org.zalvotix.vpn.core.VpnLink

/**
 * LibreVPN's side of the link bridge: asks the ZalvoTix app, by content-provider call,
 * for its servers and to add one.
 *
 * The authority must resolve to a package that [VpnLink] accepts as ZalvoTix.
 */
class LinkClient(private val ctx: Context) {
    fun available(): Boolean {
        // A lookup error or an authority with no provider both give a null owner, and that null is
        // what VpnLink judges.
        val owner = try { ctx.packageManager.resolveContentProvider(VpnLink.AUTHORITY, 0)?.packageName } catch (_: Exception) { null }
        return VpnLink.isZalvoTix(owner, AndroidFacts(ctx))
    }

    fun servers(): LinkReply = call("servers", null)

    fun add(serverId: String): LinkReply = call("add", LinkWire.request(LinkRequest(serverId)))

    private fun call(method: String, arg: String?): LinkReply {
        // The check runs on every call, so the result follows whatever is installed at that
        // moment.
        if (!available()) return LinkReply(false, "The ZalvoTix app isn't installed.")
        return try {
            val out = ctx.contentResolver.call(Uri.parse("content://${VpnLink.AUTHORITY}"), method, arg, null)
            // A null bundle, a missing "json" key or an unparsable reply all give the same "didn't
            // answer" reply.
            LinkWire.parseReply(out?.getString("json"))
                ?: LinkReply(false, "The ZalvoTix app didn't answer.")
            // A failed call comes back as a message, never a crash.
        } catch (_: Exception) {
            LinkReply(false, "The ZalvoTix app didn't answer.")
        }
    }
}
