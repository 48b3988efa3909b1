/*
 * Exposes a Messenger-based bound service through which other apps add, update and remove their
 * tunnels, ask for status, and subscribe to status pushes. Each incoming message is identified by
 * its sending uid, passed to TunnelCore, and answered on its replyTo with a Bundle built by result
 * or statusOf. The caller's arg1 is echoed back as the request number. Status reads run on a
 * worker thread in engine and return to the main looper, where the handler and the engine
 * callbacks use subs and last. Subscribing starts a polling loop that calls push on a
 * screen-dependent interval and ends once no subscriber remains; push sends a subscriber a status
 * only when its signature differs from the last one sent to it.
 */
package org.zalvotix.vpn.core

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager

class TunnelService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still points at that service, so
         * pushAll reaches the live service or does nothing.
         */
        @Volatile private var instance: TunnelService? = null

        fun pushAll() { instance?.push() }
    }

    private fun core(): TunnelCore = TunnelRuntime.core(this)

    private val main = Handler(Looper.getMainLooper())
    /**
     * Subscriber Messenger mapped to the uid it subscribed with; push builds status per uid, not
     * per Messenger.
     */
    private val subs = HashMap<Messenger, Int>()
    /**
     * Last signature sent to each subscriber; removing an entry makes the next push send even an
     * unchanged status.
     */
    private val last = HashMap<Messenger, String>()

    /**
     * Every bound client's messages arrive here on the main looper; returning true marks each one
     * handled.
     */
    private val handler = Handler(Looper.getMainLooper()) { m ->
        handle(m)
        true
    }
    private val messenger = Messenger(handler)

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        stopScreenWatch()
        subs.clear()
        last.clear()
        // Identity check so an instance set by a later onCreate is not cleared by an older
        // service's teardown.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun handle(m: Message) {
        // sendingUid is the only caller identity used, and every core call is scoped to it; a
        // negative value means the platform could not attribute the message.
        val uid = m.sendingUid
        val replyTo = m.replyTo
        // arg1 is the caller's own request number, returned as arg1 of the reply so the caller can
        // match answers to requests.
        val req = m.arg1

        if (uid < 0) {
            reply(replyTo, req, TunnelWire.REPLY_RESULT, fail(TunnelError.NOT_ALLOWED, "The caller can't be told."))
            return
        }

        when (m.what) {
            TunnelWire.MSG_ADD, TunnelWire.MSG_UPDATE -> {
                val f = fieldsOf(m)
                if (f == null) {
                    reply(replyTo, req, TunnelWire.REPLY_RESULT, fail(TunnelError.BAD_REQUEST, "The request could not be read."))
                } else {
                    // Add and update share the same field parsing and reply shape; only the core
                    // call differs.
                    val r = if (m.what == TunnelWire.MSG_ADD) core().add(uid, f) else core().update(uid, f)
                    reply(replyTo, req, TunnelWire.REPLY_RESULT, result(r))
                }
            }
            TunnelWire.MSG_REMOVE -> {
                // A missing or unreadable id is passed on as null, and core().remove gets to
                // answer that case.
                val id = try { m.data?.getString(TunnelWire.K_ID) } catch (_: Exception) { null }
                reply(replyTo, req, TunnelWire.REPLY_RESULT, result(core().remove(uid, id)))
            }
            TunnelWire.MSG_STATUS -> {
                // The reply is sent later from engine's main-thread callback; a null from statusOf
                // becomes a NOT_ALLOWED result.
                engine { nets ->
                    val data = statusOf(uid, nets)
                    reply(replyTo, req, TunnelWire.REPLY_STATUS, data ?: fail(TunnelError.NOT_ALLOWED, "The caller can't be told."))
                }
            }
            TunnelWire.MSG_SUBSCRIBE -> {
                // Without a replyTo there is nowhere to push to, so the request is dropped with no
                // reply at all.
                replyTo ?: return
                if (!TunnelPolling.maySubscribe(core().mine(uid))) {
                    reply(replyTo, req, TunnelWire.REPLY_RESULT, fail(TunnelError.NOT_ALLOWED, "The caller can't be told."))
                    return
                }
                // Subscribing again with the same Messenger replaces its uid and clears its
                // signature, so the next push sends the full status.
                subs[replyTo] = uid
                last.remove(replyTo)
                // push delivers the first status right away; startPolling returns at once if a
                // loop is already running.
                push()
                startPolling()
            }
            TunnelWire.MSG_UNSUBSCRIBE -> {
                replyTo ?: return
                subs.remove(replyTo)
                last.remove(replyTo)
            }
            else -> Unit
        }
    }

    /**
     * Any exception while reading the Bundle makes the whole request unreadable, which the caller
     * sees as BAD_REQUEST; a merely absent key only leaves that field null.
     */
    private fun fieldsOf(m: Message): TunnelFields? {
        return try {
            val d = m.data ?: return null
            TunnelFields(
                id = d.readString(TunnelWire.K_ID),
                name = d.readString(TunnelWire.K_NAME),
                icon = d.readString(TunnelWire.K_ICON),
                address = d.readString(TunnelWire.K_ADDRESS),
                privateKey = d.readString(TunnelWire.K_PRIVATE_KEY),
                serverPublicKey = d.readString(TunnelWire.K_SERVER_KEY),
                presharedKey = d.readString(TunnelWire.K_PRESHARED),
                endpoint = d.readString(TunnelWire.K_ENDPOINT),
                allowedIps = d.getStringArrayList(TunnelWire.K_ALLOWED)?.toList(),
                keepalive = d.readInt(TunnelWire.K_KEEPALIVE),
                mtu = d.readInt(TunnelWire.K_MTU),
                dnsServer = d.readString(TunnelWire.K_DNS_SERVER),
                dnsDomains = d.getStringArrayList(TunnelWire.K_DNS_DOMAINS)?.toList(),
            )
        } catch (_: Exception) { null }
    }

    private fun Bundle.readString(key: String): String? = getString(key)

    /**
     * containsKey separates absent from zero, because getInt returns 0 for a missing key: no mtu
     * key reads as null, an explicit 0 reads as 0.
     */
    private fun Bundle.readInt(key: String): Int? =
        if (containsKey(key)) getInt(key) else null

    private fun fail(e: TunnelError, text: String): Bundle = result(TunnelReply.fail(e, text))

    /**
     * Every optional reply field is written only when non-null, so a missing key means no value
     * rather than an empty one.
     */
    private fun result(r: TunnelReply): Bundle {
        val b = Bundle()
        b.putBoolean(TunnelWire.R_OK, r.ok)
        r.state?.let { b.putString(TunnelWire.R_STATE, it) }
        r.id?.let { b.putString(TunnelWire.R_ID, it) }
        r.error?.let {
            b.putInt(TunnelWire.R_CODE, it.code)
            b.putString("errorName", it.name)
        }
        r.text?.let { b.putString(TunnelWire.R_ERROR, it) }
        r.field?.let { b.putString(TunnelWire.R_FIELD, it) }

        // Only an ok reply in state "pending" carries an approval PendingIntent; request code
        // token.hashCode() keeps intents for different tokens apart, FLAG_UPDATE_CURRENT refreshes
        // the token extra, and FLAG_IMMUTABLE stops the receiving app from changing it.
        r.token?.let { token ->
            if (r.ok && r.state == "pending") {
                val pi = PendingIntent.getActivity(
                    this,
                    token.hashCode(),
                    Intent(this, TunnelApproveActivity::class.java).putExtra(TunnelWire.X_TOKEN, token),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                b.putParcelable(TunnelWire.R_APPROVAL, pi)
            }
        }
        return b
    }

    /**
     * The reply carries what plus req as arg1; a send that throws drops that Messenger from subs
     * and last, so later pushes skip it.
     */
    private fun reply(to: Messenger?, req: Int, what: Int, data: Bundle?) {
        to ?: return
        try {
            val m = Message.obtain(null, what, req, 0)
            m.data = data
            to.send(m)
        } catch (_: Exception) {
            subs.remove(to)
            last.remove(to)
        }
    }

    /** Read the engine off the main thread, then hand the result back.
     *  A failed read is treated as no nets rather than a crash. */
    private fun engine(then: (Map<String, NetStat>) -> Unit) {
        // One new thread per call; the callback runs on the main looper even when the engine read
        // failed.
        Thread({
            val nets = runCatching { TunnelRuntime.env(this).status()?.nets }
                .getOrNull()?.associateBy { it.id } ?: emptyMap()
            main.post { then(nets) }
        }, "lp-tunnel-status").start()
    }

    private fun statusOf(uid: Int, nets: Map<String, NetStat>): Bundle? {
        // Null when core().mine gives nothing for this uid; callers turn that into NOT_ALLOWED or
        // skip the subscriber.
        val mine = core().mine(uid) ?: return null
        val allowed = TunnelRuntime.env(this).vpnAllowed()
        // Whole seconds, the unit TunnelStatus.of compares the handshake time against.
        val now = System.currentTimeMillis() / 1000

        val b = Bundle()
        b.putBoolean(TunnelWire.S_VPN_ALLOWED, allowed)
        b.putInt("version", TunnelWire.VERSION)
        b.putParcelableArrayList(
            TunnelWire.S_TUNNELS,
            ArrayList(mine.map { t -> one(t, TunnelStatus.of(t, nets[t.netId], now, allowed)) }),
        )
        return b
    }

    private fun one(t: ExternalTunnel, s: TunnelStatus): Bundle {
        val b = Bundle()
        b.putString(TunnelWire.K_ID, t.id)
        b.putString(TunnelWire.K_NAME, t.name)
        b.putString(TunnelWire.S_STATE, s.state)
        b.putLong(TunnelWire.S_HANDSHAKE, s.lastHandshake)
        b.putLong(TunnelWire.S_RX, s.rx)
        b.putLong(TunnelWire.S_TX, s.tx)
        s.error?.let { b.putString(TunnelWire.S_ERROR, it) }
        b.putString(TunnelWire.S_ADDRESS, t.address)
        b.putStringArrayList(TunnelWire.S_ALLOWED, ArrayList(t.allowedIps))
        return b
    }

    /** Only push what changed. Traffic counters are left out, or every frame
     *  would look new even when nothing did. */
    private fun signature(b: Bundle): String =
        (b.getParcelableArrayList<Bundle>(TunnelWire.S_TUNNELS) ?: ArrayList()).joinToString("|") {
            listOf(
                it.getString(TunnelWire.K_ID), it.getString(TunnelWire.S_STATE),
                it.getLong(TunnelWire.S_HANDSHAKE), it.getString(TunnelWire.S_ERROR),
                it.getString(TunnelWire.S_ADDRESS),
            ).joinToString(",")
        } + "|" + b.getBoolean(TunnelWire.S_VPN_ALLOWED)

    fun push() {
        // With no subscribers no engine thread is started.
        if (subs.isEmpty()) return
        engine { nets ->
            val cache = HashMap<Int, Bundle?>()
            // Iterates a copy because reply can remove entries from subs when a send fails.
            for ((to, uid) in subs.entries.toList()) {
                val b = cache.getOrPut(uid) { statusOf(uid, nets) } ?: continue
                val sig = signature(b)
                // Unchanged since the last send to this Messenger, so nothing goes out.
                if (last[to] == sig) continue
                last[to] = sig
                reply(to, 0, TunnelWire.REPLY_STATUS, b)
            }
        }
    }

    // ===== screen-aware polling (only while something is subscribed) =====
    private var screenOn: BroadcastReceiver? = null
    private var tick: Runnable? = null
    /**
     * Keeps several subscribes from stacking more than one polling loop.
     */
    private var polling = false

    /**
     * Treated as interactive when the PowerManager can't be obtained.
     */
    private fun interactive(): Boolean =
        (getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive ?: true

    private fun startPolling() {
        if (polling) return
        polling = true

        // Each run reposts itself with an interval read afresh from interactive(), so a screen
        // change takes effect on the next round; once subs is empty the loop ends, clears polling
        // so a later subscribe restarts it, and unregisters the screen receiver.
        fun loop() {
            tick = Runnable {
                if (subs.isEmpty()) { polling = false; stopScreenWatch(); return@Runnable }
                push()
                main.postDelayed(tick!!, TunnelPolling.intervalMs(interactive()))
            }
            main.postDelayed(tick!!, TunnelPolling.intervalMs(interactive()))
        }
        loop()

        screenOn = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, i: Intent) {
                // Waking may change the interval: push now, then restart the clock
                tick?.let { main.removeCallbacks(it); main.post(it) }
            }
        }
        // If registration throws, polling still runs; only the immediate push on screen wake is
        // lost.
        try { registerReceiver(screenOn, IntentFilter(Intent.ACTION_SCREEN_ON)) }
        catch (_: Exception) { screenOn = null }
    }

    /**
     * Called both when the loop ends and from onDestroy, so it also runs when nothing is
     * registered; unregister errors are ignored.
     */
    private fun stopScreenWatch() {
        screenOn?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
        }
        screenOn = null
    }
}
