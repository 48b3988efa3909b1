/*
 * Runs the Mullvad account steps on top of MullvadAccountApi, passing one MvOpened value through
 * them. open must succeed first: it cleans the number, gets a token and the relay list, and
 * bundles them. choose, add, devices and remove all take that bundle. forget works from a saved
 * MullvadLink instead and fetches its own token, so it needs no open session. Errors from the api
 * are passed through as the Mv.Err it returned.
 */
package org.zalvotix.vpn.core

import org.zalvotix.admin.platform.Crypto

/**
 * The steps for managing a Mullvad account: open it, choose a relay, and add,
 * list and remove devices. Failures come back as [Mv] errors, not exceptions.
 */
class MullvadFlow(
    private val api: MullvadAccountApi,
    private val crypto: Crypto,
    private val probe: MvProbe,
) {
    /** Verify an account number, then fetch the servers it may use. */
    fun open(typed: String): Mv<MvOpened> {
        val acct = MullvadAccountNumber.clean(typed)
            ?: return Mv.Err(MvFail.BAD_ACCOUNT, "A Mullvad account number is 16 digits.")
        // The relay list is fetched only after the account opens, and the first Err from either
        // call is returned unchanged.
        return when (val token = api.open(acct)) {
            is Mv.Err -> token
            is Mv.Ok -> when (val list = api.relays()) {
                is Mv.Err -> list
                is Mv.Ok -> Mv.Ok(MvOpened(acct, token.value, list.value))
            }
        }
    }

    /**
     * The relay to connect through: the one named by [hostname] in
     * [countryCode], or the fastest in that country when none is named.
     */
    fun choose(o: MvOpened, countryCode: String, hostname: String?): MvRelay? =
        if (hostname != null) {
            // A named relay must also be in the given country; a hostname from another country
            // gives null rather than falling back to the fastest.
            o.list.relays.firstOrNull { it.hostname == hostname && it.countryCode == countryCode }
        } else {
            // Selection is left to MullvadSetup.fastest, which receives the probe.
            MullvadSetup.fastest(o.list.relays, countryCode, probe)
        }

    /**
     * Create a device with a fresh key pair and turn it into a conf.
     *
     * Only the public key is sent to Mullvad; the private key goes into the conf.
     */
    fun add(
        o: MvOpened,
        relay: MvRelay,
        fastest: Boolean,
        block: List<String> = emptyList(),
    ): Mv<MvAdded> {
        // Each call makes a new key pair, so each add creates a separate device on the account; if
        // addDevice fails, the pair is discarded.
        val pair = Wg.generate(crypto)
        return when (val dev = api.addDevice(o.token, pair.publicKey)) {
            is Mv.Err -> dev
            is Mv.Ok -> {
                val device = dev.value
                val conf = MullvadSetup.conf(pair.privateKey, device, relay, o.list, block)
                val link = MullvadLink(
                    o.account,
                    device.id,
                    device.name,
                    relay.hostname,
                    relay.countryCode,
                    relay.country,
                    relay.city,
                    fastest,
                    block,
                )
                // The link keeps the account and device id that forget needs to remove the device
                // later, along with fastest and block as given.
                Mv.Ok(MvAdded(conf, link, "Mullvad (${relay.country})"))
            }
        }
    }

    /** The devices on the account, for the manage screen. */
    fun devices(o: MvOpened): Mv<List<MvDevice>> = api.devices(o.token)

    /** Remove one device from the account. */
    fun remove(o: MvOpened, id: String): Mv<Unit> = api.removeDevice(o.token, id)

    /**
     * Remove this phone's device from the account, fetching a token for the
     * account first. Returns a message to show, or null when it went through.
     *
     * A 404 means Mullvad no longer has the device, which counts as done.
     */
    fun forget(link: MullvadLink): String? {
        // If no token can be obtained, its error words are returned and no removal is attempted.
        val token = when (val t = api.token(link.account)) {
            is Mv.Ok -> t.value
            is Mv.Err -> return t.error.words
        }
        // A 404 is recognised only when the error kind is OTHER and its words contain "(404)"; any
        // other failure text is returned for display.
        return when (val r = api.removeDevice(token, link.deviceId)) {
            is Mv.Ok -> null
            is Mv.Err ->
                if (r.error.kind == MvFail.OTHER && "(404)" in r.error.words) null
                else r.error.words
        }
    }
}
