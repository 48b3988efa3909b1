/*
 * Checks, under Robolectric with a plain Application, that ids from the generated resource classes
 * resolve to the expected string value and resource names in the packaged resource table.
 */
package org.zalvotix.vpn

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resource apk that aapt builds answers the ids that the first commit's R classes hold. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    /**
     * A getter, so each use reads the resources of the application context Robolectric set up for
     * the running test.
     */
    private val res get() = ApplicationProvider.getApplicationContext<Application>().resources

    @Test
    fun idsOfTheFirstCommitNameTheirResources() {
        assertEquals("LibreVPN", res.getString(R.string.app_name))
        assertEquals("org.zalvotix.vpn:color/night", res.getResourceName(R.color.night))
        assertEquals("org.zalvotix.vpn:style/Theme.LibreVpn.Starting",
            res.getResourceName(R.style.Theme_LibreVpn_Starting))
        assertEquals("org.zalvotix.vpn:drawable/ic_stat_update", res.getResourceName(R.drawable.ic_stat_update))
        assertEquals("org.zalvotix.vpn:mipmap/ic_launcher", res.getResourceName(R.mipmap.ic_launcher))
        // The id comes from another package's generated class, yet the expected name carries this
        // app's package, so that library resource must be merged into the app's table.
        assertEquals("org.zalvotix.vpn:xml/selfupdate_paths",
            res.getResourceName(org.zalvotix.admin.vpnui.R.xml.selfupdate_paths))
    }
}
