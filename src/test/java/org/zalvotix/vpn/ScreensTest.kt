/*
 * Drives the app's screens with the Compose test rule, launching MainActivity, AllowAppActivity or
 * TunnelApproveActivity through ActivityScenario under Robolectric with LibreVpnApp as the
 * application. Tests that store networks install DeviceKeyStore before touching vpnCore, then
 * check results both on screen and through vpnCore.held(). Started activities such as the scanner,
 * file picker and VPN consent are answered or read through Robolectric shadows. installOtherApp
 * gives the door and tunnel tests a second package under uid 10123, and refreshedUntilShown
 * advances the main looper so periodic screen refreshes run.
 */
package org.zalvotix.vpn

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import java.io.File
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService
import org.zalvotix.stubs.DeviceKeyStore
import org.zalvotix.stubs.MullvadStub
import org.zalvotix.vpn.core.AndroidFacts
import org.zalvotix.vpn.core.ControlCaller
import org.zalvotix.vpn.core.TunnelApproveActivity
import org.zalvotix.vpn.core.TunnelFields
import org.zalvotix.vpn.core.TunnelRuntime
import org.zalvotix.vpn.core.TunnelWire
import org.zalvotix.vpn.core.VpnControl
import org.zalvotix.vpn.core.VpnDoor

/** The screens that MainActivity opens, reached as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibreVpnApp::class)
class ScreensTest {
    /**
     * The empty rule launches nothing itself; it finds whatever Compose content the
     * ActivityScenario in each test has put on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun addAndSettingsOpenFromHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Add a network").performClick()
            compose.onNodeWithText("Pick where it comes from").assertExists()
            compose.onNodeWithText("WireGuard file").assertExists()
            compose.onNodeWithText("Mullvad").performClick()
            compose.onNodeWithText("Your account").assertExists()
        }
        // A second launch starts again from home, because the first scenario is closed when its
        // use block ends.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithText("Always-on VPN").assertExists()
            compose.onNodeWithText("Theme").assertExists()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun networkLinkOpensThatNetworksDetail() {
        DeviceKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
        // The test treats a null result as a successful import.
        assertNull(app.vpnCore.importConfig("Office", conf))
        // single() fails unless exactly one network is held, which relies on each Robolectric test
        // starting with a fresh application.
        val id = app.vpnCore.held().single().id
        // The explicit component makes sure MainActivity receives the view intent for this
        // network's id.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("librevpn://network/$id"), app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            // The first refresh, as the screen comes up, reads the held network.
            compose.waitUntilAtLeastOneExists(hasText("10.9.0.0/24"), 10_000)
        }
    }

    @Test
    fun anAppAllowedOnItsSheetIsServedAndListedInSettingsUntilRemoved() {
        val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
        installOtherApp(app)
        val door = VpnAllowGate.door(app)
        val facts = AndroidFacts(app)
        // The first check from an unknown caller must come back Closed; the cast fails the test if
        // it is Open. Its reply carries the allowToken used for the sheet.
        val asked = door.check("com.example.other", 10123, facts, null) as VpnDoor.Closed
        assertEquals("not-allowed", asked.reply.error)
        // ControlCaller gives the same refusal for this caller before the sheet is used.
        assertFalse(ControlCaller.allow("com.example.other", 10123, facts))
        // The token from the refused reply is what ties the sheet to that caller.
        val sheet = Intent(app, AllowAppActivity::class.java).putExtra("token", asked.reply.allowToken)
        ActivityScenario.launch<AllowAppActivity>(sheet).use {
            compose.onNodeWithText("Allow").performClick()
        }
        assertEquals(VpnDoor.Open, door.check("com.example.other", 10123, facts, null))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Settings").performClick()
            // The settings label counts the allowed apps beyond the own app, so one allowed app
            // gives "and 1 more", and removing it returns the label to the single-app text.
            compose.onNodeWithText("The ZalvoTix app and 1 more").assertExists()
            compose.onNodeWithText("Remove").performScrollTo().performClick()
            compose.onNodeWithText("Only the ZalvoTix app").assertExists()
        }
        // After removal the caller is refused again. The check is by type because Closed carries a
        // reply.
        assertTrue(door.check("com.example.other", 10123, facts, null) is VpnDoor.Closed)
    }

    @Test
    fun aTunnelAnotherAppOffersIsHeldOnceAllowedOnItsSheet() {
        DeviceKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
        installOtherApp(app)
        // 44 characters, the length of a base64 32-byte key, used for both key fields.
        val key = "A".repeat(43) + "="
        val asked = TunnelRuntime.core(app).add(10123, TunnelFields("office", "Office link", null, "100.88.44.10/32",
            key, key, null, "vpn.example.com:51820", listOf("100.88.44.0/24"), null, null, null, null))
        // Adding from another uid is not accepted at once: it is left pending behind a token that
        // the approve sheet takes.
        assertEquals("pending", asked.state)
        val sheet = Intent(app, TunnelApproveActivity::class.java).putExtra(TunnelWire.X_TOKEN, asked.token)
        ActivityScenario.launch<TunnelApproveActivity>(sheet).use {
            compose.onNodeWithText("Add a private network").assertExists()
            compose.onNodeWithText("Allow").performClick()
        }
        // Only the ending of the title is checked, so any prefix the app puts before the offered
        // title still matches.
        assertTrue(app.vpnCore.held().any { it.ext != null && it.title.endsWith("Office link") })
    }

    @Test
    fun aScannedConfigShowsOnHomeSwitchesOffAndIsRemoved() {
        DeviceKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("Add a network").performClick()
            compose.onNodeWithText("Scan a QR code").performScrollTo().performClick()
            scenario.onActivity { a ->
                val scan = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", conf))
            }
            // The new network shows only after a periodic refresh, so the looper must be advanced
            // rather than just waited on.
            refreshedUntilShown("WireGuard")
            compose.onNodeWithContentDescription("WireGuard connected").performClick()
            // Switching off takes effect asynchronously, so the test polls the held network's
            // enabled flag for up to five seconds.
            compose.waitUntil(5_000) { app.vpnCore.held().single().enabled.not() }
            compose.onNodeWithText("WireGuard").performClick()
            compose.onNodeWithText("Remove").performScrollTo().performClick()
            // The first Remove opens a confirmation, and the last node with that text confirms it.
            compose.onAllNodesWithText("Remove").onLast().performClick()
            compose.waitUntil(5_000) { app.vpnCore.held().isEmpty() }
        }
    }

    @Test
    fun aConfigFileOpenedFromTheAddPageIsHeldUnderTheGivenName() {
        DeviceKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
        // The config is written to the files dir, and its file Uri is returned as the picked
        // document.
        val doc = Uri.fromFile(File(app.filesDir, "home.conf").apply { writeText(conf) })
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("Add a network").performClick()
            compose.onNodeWithText("WireGuard file").performScrollTo().performClick()
            // The first text field takes the name, entered before the file is opened.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Home")
            compose.onNodeWithText("Open a file").performClick()
            scenario.onActivity { a ->
                val pick = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(doc))
            }
            compose.onNodeWithText("Add").performClick()
            refreshedUntilShown("Home")
        }
        // The held network takes the typed name and keeps the file's single peer range.
        assertEquals(listOf("10.9.0.0/24"), app.vpnCore.held().single { it.title == "Home" }.spec.peers.single().allowedIps)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aMullvadAccountNumberAddsAMullvadNetwork() {
        DeviceKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
        // start() points the API property at this server, and the finally block stops it even when
        // an assertion fails.
        val mullvad = MullvadStub("1234567890123456").start()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithContentDescription("Add a network").performClick()
                compose.onNodeWithText("Mullvad").performClick()
                // Typed with spaces, while the server only knows the bare 16 digits, so the flow
                // passes only if the spaces are dropped before the number is sent.
                compose.onAllNodes(hasSetTextAction())[0].performTextInput("1234 5678 9012 3456")
                compose.onNodeWithText("Continue").performClick()
                compose.waitUntilAtLeastOneExists(hasText("Pick a server"), 10_000)
                compose.onNodeWithText("Add Mullvad").performScrollTo().performClick()
                compose.waitUntil(10_000) { app.vpnCore.held().any { it.mullvad != null } }
            }
        } finally { mullvad.stop() }
    }

    @Test
    fun theAllowActionAsksAndroidForTheVpnConsentOnce() {
        val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
        // Marks the VPN app op as not granted for this uid, and the prepare result below makes the
        // consent intent non-null.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:activate_vpn", Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        ShadowVpnService.setPrepareResult(Intent("test.VPN_CONSENT"))
        ActivityScenario.launch<MainActivity>(Intent(VpnControl.ACTION_ALLOW).setClass(app, MainActivity::class.java)).use {
            it.onActivity { a ->
                assertEquals("test.VPN_CONSENT", shadowOf(a).nextStartedActivityForResult?.intent?.action)
                assertNull(a.intent.action)
            }
        }
    }

    /** The screens read the held networks again on their two-second refresh, run as time passes. */
    private fun refreshedUntilShown(text: String) = compose.waitUntil(10_000) {
        // Each poll moves the main looper clock forward by 500 ms. A two-second refresh therefore
        // runs after about four polls, well inside the ten-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Another app, com.example.other, installed under uid 10123 with its own signing key. */
    private fun installOtherApp(app: LibreVpnApp) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.other"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.other"; name = "Other" }
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
                .also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(64) { b -> b.toByte() }))) }
        })
        // Maps uid 10123 to the package, so checks that start from the uid find com.example.other.
        pm.setPackagesForUid(10123, "com.example.other")
    }
}
