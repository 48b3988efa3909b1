/*
 * Compose UI test that launches MainActivity under Robolectric with the real LibreVpnApp and
 * checks the first home screen: the header's LibreVPN text and the empty-list card that shows
 * while no networks are held.
 */
package org.zalvotix.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = LibreVpnApp::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeScreenShowsItsHeaderAndTheEmptyList() {
        compose.onNodeWithText("LibreVPN").assertIsDisplayed()
        compose.onNodeWithText("No networks yet").assertExists()
    }
}
