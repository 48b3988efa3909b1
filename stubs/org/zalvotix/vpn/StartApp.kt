/*
 * The start command's driver (`./build.sh start`): it does the Android host's part and no more.
 * It starts the stand-in servers in stubs/, lets Robolectric create LibreVpnApp as the
 * application (its onCreate runs), launches MainActivity with its real classes and prints the
 * texts the home screen shows.
 */
package org.zalvotix.vpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalvotix.stubs.CompanionLinkProvider
import org.zalvotix.stubs.DeviceKeyStore
import org.zalvotix.stubs.MullvadStub
import org.zalvotix.stubs.UpdateFeedStub

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        DeviceKeyStore.install()
        val feed = UpdateFeedStub.start()
        val mullvad = MullvadStub("1234567890123456").start()
        System.setProperty("librevpn.mullvad.api", mullvad.base)
        println("Mullvad stand-in at ${mullvad.base}, account number 1234 5678 9012 3456; update feed at ${feed.base}")
        val result = JUnitCore.runClasses(Host::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        feed.stop(); mullvad.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** The host: Robolectric runs the app as an Android device would. */
    @RunWith(RobolectricTestRunner::class)
    @Config(application = LibreVpnApp::class, sdk = [35])
    class Host {
        @Test
        fun run() {
            // The companion app's provider, installed under the companion's package without its key.
            CompanionLinkProvider.install(RuntimeEnvironment.getApplication())
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val root = findRoot(activity.window.decorView) ?: error("MainActivity shows no Compose content")
            println("LibreVPN home screen:")
            printNode(root.semanticsOwner.unmergedRootSemanticsNode, 0)
            activity.finish()
        }

        private fun findRoot(v: View): ViewRootForTest? {
            if (v is ViewRootForTest) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
            return null
        }

        private fun printNode(n: SemanticsNode, depth: Int) {
            val words = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            var d = depth
            if (words.isNotEmpty()) { println("  ".repeat(depth) + words.joinToString(" | ")); d++ }
            n.children.forEach { printNode(it, d) }
        }
    }
}
