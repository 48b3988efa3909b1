/*
 * Starts MainActivity while a local update feed offers version 0.3.23, then expects a home banner
 * for that version. Pressing Update must hand an APK view intent to the installer. The feed is
 * started once in a @BeforeClass hook, before any activity launches, and stopped after the class.
 * The test waits on both the banner and the started activity, because the feed is fetched and the
 * download handled asynchronously.
 */
package org.zalvotix.vpn

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalvotix.stubs.UpdateFeedStub

/** The app as it starts, with the update feed offering a newer version than 0.3.22. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibreVpnApp::class)
class UpdateBannerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun homeOffersTheNewerVersionAndUpdateHandsItToTheInstaller() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The banner appears only after the feed has been fetched, so it is awaited for up to
            // ten seconds.
            compose.waitUntilAtLeastOneExists(hasText("Version 0.3.23 is ready"), 10_000)
            compose.onNodeWithText("Update").performClick()
            val app = ApplicationProvider.getApplicationContext<LibreVpnApp>()
            // The peek does not consume the intent. The intent is read from the application's
            // shadow because the install is started from the application context, and it is taken
            // for the assertions just after.
            compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The APK MIME type is what routes the view intent to the package installer.
            assertEquals("application/vnd.android.package-archive", install.type)
        }
    }

    companion object {
        /**
         * Nullable, so stopFeed does nothing if starting the feed failed.
         */
        private var feed: UpdateFeedStub? = null

        @BeforeClass @JvmStatic
        fun startFeed() { feed = UpdateFeedStub.start(releases = mapOf("0.3.23" to byteArrayOf(1, 2, 3))) }

        @AfterClass @JvmStatic
        fun stopFeed() { feed?.stop() }
    }
}
