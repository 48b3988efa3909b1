/*
 * Robolectric tests that drive the app's own classes together: importing a WireGuard config into
 * VpnCore, a Wi-Fi rule holding a tunnel back, the boot broadcast starting LibreVpnService, the
 * companion link refusing a provider without the expected key, the Mullvad account flow against a
 * local stub, and the update watcher against a local feed. The tests that build a VpnCore install
 * DeviceKeyStore first, and each started stub is stopped in a finally block so it does not outlive
 * its test.
 */
package org.zalvotix.vpn

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalvotix.admin.platform.AndroidHttp
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.update.AndroidUpdateHost
import org.zalvotix.admin.update.UpdateSpec
import org.zalvotix.admin.update.UpdateWatcher
import org.zalvotix.stubs.CompanionLinkProvider
import org.zalvotix.stubs.DeviceKeyStore
import org.zalvotix.stubs.MullvadStub
import org.zalvotix.stubs.UpdateFeedStub
import org.zalvotix.vpn.core.LibreVpnService
import org.zalvotix.vpn.core.LinkEnv
import org.zalvotix.vpn.core.LinkType
import org.zalvotix.vpn.core.NetRules
import org.zalvotix.vpn.core.MullvadAccountApi
import org.zalvotix.vpn.core.MullvadFlow
import org.zalvotix.vpn.core.Mv
import org.zalvotix.vpn.core.MvProbe

/** A WireGuard config with one peer for 10.9.0.0/24, as the tests import it. */
internal val conf = """
    [Interface]
    PrivateKey = ${"A".repeat(43)}=
    Address = 10.9.0.2/32

    [Peer]
    PublicKey = ${"B".repeat(43)}=
    Endpoint = 127.0.0.1:51820
    AllowedIPs = 10.9.0.0/24
""".trimIndent()

/** One test a job, through the app's own classes as the program joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JobsTest {
    // A getter, so each use asks ApplicationProvider for the current test's application.
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun importedConfigIsHeldByItsName() {
        DeviceKeyStore.install()
        val core = VpnCore(app)
        // importConfig gives null on success and an error message otherwise.
        assertNull(core.importConfig("Home", conf))
        val held = core.held().single { it.title == "Home" }
        // The peer's AllowedIPs from the config land unchanged in the stored spec.
        assertEquals(listOf("10.9.0.0/24"), held.spec.peers.single().allowedIps)
        // "home" differs from "Home" only in case, yet it is refused as already held.
        assertTrue(core.importConfig("home", conf)!!.contains("already"))
    }

    @Test
    fun networkRulesHoldATunnelBackOnANeverWifiOnly() {
        DeviceKeyStore.install()
        val core = VpnCore(app)
        assertNull(core.importConfig("Home", conf))
        val h = core.held().single()
        // The rule: never connect on the Wi-Fi named Cafe.
        core.setRule(h, NetRules.never(core.rule(h), "Cafe"))
        // " cafe", with a leading space and in lower case, still matches the rule, so the tunnel
        // is held back.
        core.onLink(LinkEnv(LinkType.WIFI, " cafe"))
        assertTrue(h.id in core.waiting())
        // On a different Wi-Fi the hold is lifted and nothing waits.
        core.onLink(LinkEnv(LinkType.WIFI, "Home"))
        assertTrue(core.waiting().isEmpty())
    }

    @Test
    @Config(application = LibreVpnApp::class)
    fun afterBootTheHeldNetworksAreBroughtBackUp() {
        DeviceKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
        assertNull(app.vpnCore.importConfig("Home", conf))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper lets the boot receiver run before the service check.
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 10_000
        // The start may come after the looper goes idle, so the test polls for up to ten seconds
        // in 50 ms steps.
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val started = shadowOf(app).nextStartedService
        assertEquals(LibreVpnService::class.java.name, started?.component?.className)
    }

    @Test
    fun aCompanionWithoutTheZalvoTixKeyIsNotTrusted() {
        CompanionLinkProvider.install(app)
        // The provider does resolve to the companion package, so the refusals below come from the
        // trust check and not from a missing provider.
        assertEquals("org.zalvotix.app", app.packageManager.resolveContentProvider("org.zalvotix.app.vpnlink", 0)?.packageName)
        val link = LinkClient(app)
        assertFalse(link.available())
        assertFalse(link.servers().ok)
    }

    @Test
    fun mullvadAccountAddsThisPhoneAsADevice() {
        val stub = MullvadStub("1234567890123456").start()
        try {
            // The probe measures nothing, so relay choice cannot rest on round-trip times.
            val flow = MullvadFlow(MullvadAccountApi(AndroidHttp(), nowSeconds = { System.currentTimeMillis() / 1000 }),
                JvmCrypto, MvProbe { emptyMap() })
            // An account number the stub does not know gives Err.
            assertTrue(flow.open("1111 2222 3333 4444") is Mv.Err)
            // The stub's number, grouped by spaces, opens the account.
            val opened = (flow.open("1234 5678 9012 3456") as Mv.Ok).value
            val relay = flow.choose(opened, opened.list.relays.first().countryCode, null)!!
            val added = (flow.add(opened, relay, true) as Mv.Ok).value
            // The generated config points its Endpoint at the chosen relay's IP.
            assertTrue(added.conf.contains("Endpoint = ${relay.ip}:"))
            // After the add the account lists exactly one device.
            assertEquals(1, (flow.devices(opened) as Mv.Ok).value.size)
        } finally { stub.stop() }
    }

    @Test
    fun theVersionAlreadyInstalledIsNotOffered() {
        // The feed offers only 0.3.23, the same version the spec below says is installed.
        val feed = UpdateFeedStub.start(releases = mapOf("0.3.23" to byteArrayOf(1, 2, 3)))
        try {
            val same = UpdateWatcher(UpdateSpec.phone("librevpn", "LibreVPN", "0.3.23"), AndroidUpdateHost(app, R.drawable.ic_stat_update), Dispatchers.IO)
            // runBlocking waits for start to finish before the offer is read.
            runBlocking { same.start(this) }
            assertNull(same.offer)
        } finally { feed.stop() }
    }
}
