/*
 * Answers content-provider calls from other apps. Each call first picks a door: open when
 * ControlCaller allows the caller, open for "where" when its wider gate allows, and otherwise
 * whatever the consent gate decides for this caller and argument. A closed door's own reply is
 * returned; an open one runs handle, which maps the method name to a VpnCore action. Every reply,
 * success or failure, goes back as a Bundle holding the JSON under "json" and the integer 1 under
 * "v". The row-based provider operations do nothing.
 */
package org.zalvotix.vpn

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import org.zalvotix.vpn.core.AndroidFacts
import org.zalvotix.vpn.core.ControlCaller
import org.zalvotix.vpn.core.ControlReply
import org.zalvotix.vpn.core.ControlWire
import org.zalvotix.vpn.core.LinkWire
import org.zalvotix.vpn.core.VpnDoor
import org.zalvotix.vpn.core.VpnWhere

/**
 * The control face of LibreVPN: a content-provider republish of [VpnCore].
 *
 * Gated by [ControlCaller] or by the consent fallback in [VpnAllowGate].
 */
class ControlProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // With no context there is nothing to answer with, so the caller gets a null bundle rather
        // than a reply.
        val ctx = context ?: return null
        val f = AndroidFacts(ctx)
        // The checks run in order, so the consent gate is reached only when both caller checks
        // fail. It gets the raw argument and a lambda that looks up an app label by package.
        val door = when {
            ControlCaller.allow(callingPackage, Binder.getCallingUid(), f) -> VpnDoor.Open
            // "where" alone has its own, wider gate: [ControlCaller.allowWhere].
            method == "where" &&
                ControlCaller.allowWhere(callingPackage, Binder.getCallingUid(), f) -> VpnDoor.Open
            else -> VpnAllowGate.door(ctx).check(callingPackage, Binder.getCallingUid(), f, arg) { pkg ->
                VpnAllowGate.labelOf(ctx, pkg)
            }
        }
        // Any exception from handle becomes a failure reply naming only the exception class, e.g.
        // "LibreVPN couldn't do that (IllegalStateException)."
        val reply = when (door) {
            is VpnDoor.Closed -> door.reply
            else -> try { handle(ctx, method, arg) } catch (e: Exception) {
                ControlReply(false, "LibreVPN couldn't do that (${e.javaClass.simpleName}).")
            }
        }
        return Bundle().apply {
            putString("json", ControlWire.reply(reply))
            putInt("v", 1)
        }
    }

    private fun handle(ctx: Context, method: String, arg: String?): ControlReply {
        // Goes through the application's lazily built core, so the first call may create it.
        val core = ctx.vpnCore
        return when (method) {
            "status" -> ControlWire.of(core.status())
            "prepare" -> ControlReply(
                ok = true,
                permission = core.needsPermission(),
                version = VPN_VERSION,
            )
            "apply" -> {
                // A null or unparsable argument fails here, before any permission check, and
                // nothing is kept.
                val req = ControlWire.parseRequest(arg) ?: return ControlReply(false, "The request wasn't understood.")
                // Without the VPN permission, keep the request and report that permission is needed.
                if (core.needsPermission()) {
                    core.keepOnly(req)
                    return ControlReply(ok = false, permission = true)
                }
                // With permission in place, the request is applied and the resulting status is
                // turned into a reply.
                ControlWire.of(core.applyFromApp(req))
            }
            "where" -> {
                // Answer for the named server (if any) against the current networks.
                val req = LinkWire.parseRequest(arg)
                // A missing or unparsable argument leaves the server id null, and that null is
                // passed to VpnWhere.answer.
                ControlReply(true, where = VpnWhere.answer(req?.serverId, core.whereNets()))
            }
            // Identity: reports the agent version.
            "hello" -> ControlReply(true, version = VPN_VERSION)
            else -> ControlReply(false, "unknown")
        }
    }

    /**
     * Query returns no cursor, insert no uri, update and delete report zero rows, and getType
     * returns no type.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): String? = null
}
