/*
 * Stand-in for the ZalvoTix companion app's link provider (authority org.zalvotix.app.vpnlink),
 * which is another program. The start command registers it under the companion's package name. It
 * answers "servers", "add", "where" and "remove" from its own list of servers; "add" hands out a
 * WireGuard network with a fresh key for the chosen server. It is not signed with the companion's
 * key, so LibreVPN's certificate pin refuses it.
 */
package org.zalvotix.stubs

import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import java.util.Base64
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.vpn.core.LinkReply
import org.zalvotix.vpn.core.LinkServer
import org.zalvotix.vpn.core.LinkWire
import org.zalvotix.vpn.core.NetPeerSpec
import org.zalvotix.vpn.core.NetSpec
import org.zalvotix.vpn.core.VpnHolding

class CompanionLinkProvider : ContentProvider() {
    private val crypto = JvmCrypto
    private val servers = listOf(LinkServer("home", "Home server", canAdd = true, serverId = "home"),
        LinkServer("office", "Office server", canAdd = true, serverId = "office"))
    private val added = mutableSetOf<String>()

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val req = LinkWire.parseRequest(arg)
        val server = servers.firstOrNull { it.serverId == req?.serverId }
        val reply = when (method) {
            "servers" -> LinkReply(true, servers = servers.map { it.copy(onVpn = it.id in added) })
            "add" -> if (server == null) LinkReply(false, "No such server.") else {
                added += server.id
                LinkReply(true, net = netFor(server), title = server.name)
            }
            "remove" -> LinkReply(server != null && added.remove(server.id))
            "where" -> LinkReply(true, servers = servers.filter { it.id in added })
            else -> LinkReply(false, "unknown")
        }
        return Bundle().apply { putString("json", LinkWire.reply(reply)) }
    }

    private fun netFor(s: LinkServer): NetSpec {
        val priv = crypto.randomBytes(32)
        val serverKey = crypto.x25519Public(crypto.randomBytes(32))
        val b64 = Base64.getEncoder()
        val host = 2 + servers.indexOf(s)
        return NetSpec(VpnHolding.linkedNetId(s.id), b64.encodeToString(priv), listOf("10.77.$host.2/32"),
            listOf(NetPeerSpec(b64.encodeToString(serverKey), endpoint = "127.0.0.1:51820", allowedIps = listOf("10.77.$host.0/24"))),
            serverId = s.serverId)
    }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /** Installs the provider under the companion's package name, without the companion's key. */
        fun install(ctx: Context) {
            val provider = shadowOf(ctx.packageManager)
                .addProviderIfNotPresent(ComponentName("org.zalvotix.app", CompanionLinkProvider::class.java.name))
            provider.authority = "org.zalvotix.app.vpnlink"
            Robolectric.buildContentProvider(CompanionLinkProvider::class.java).create(provider)
        }
    }
}
