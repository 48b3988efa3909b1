package org.zalvotix.vpn

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.stubs.DeviceKeyStore

/** The screens that MainActivity opens, reached as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibreVpnApp::class)
class ScreensTest {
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
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithText("Always-on VPN").assertExists()
            compose.onNodeWithText("Theme").assertExists()
        }
    }

    @Test
    fun networkLinkOpensThatNetworksDetail() {
        DeviceKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
        val conf = "[Interface]\nPrivateKey = ${"A".repeat(43)}=\nAddress = 10.9.0.2/32\n\n" +
            "[Peer]\nPublicKey = ${"B".repeat(43)}=\nEndpoint = 127.0.0.1:51820\nAllowedIPs = 10.9.0.0/24\n"
        assertNull(app.vpnCore.importConfig("Office", conf))
        val id = app.vpnCore.held().single().id
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("librevpn://network/$id"), app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            compose.onNodeWithText("10.9.0.0/24").assertExists()
        }
    }
}
