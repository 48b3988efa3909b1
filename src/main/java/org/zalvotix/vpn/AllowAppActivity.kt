/*
 * Shows the owner a consent sheet for one pending request, named by the "token" intent extra, and
 * reports the answer back to the door from VpnAllowGate. If the door has no question for that
 * token, the activity closes before any content is set. The app icon is drawn once, before the
 * sheet is composed. Allow records the grant with the current time, while Not now and the back
 * gesture both report notNow; each of these then finishes the activity.
 */
package org.zalvotix.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.zalvotix.admin.ui.AllowAppSheet
import org.zalvotix.admin.ui.AllowAppText
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.vpn.core.AndroidFacts

/**
 * Owner consent for apps to borrow LibreVPN's tunnel: a human has to say yes.
 * The shared [VpnAllowGate] decides; this is the thin window over it.
 */
class AllowAppActivity : ComponentActivity() {

    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token may be null if the extra is missing; it is passed unchanged to question, allow
        // and notNow.
        token = intent.getStringExtra("token")
        val door = VpnAllowGate.door(this)
        // finish() returns Unit, so this both closes the activity and ends onCreate when there is
        // nothing to ask.
        val candidate = door.question(token) ?: return finish()
        // Computed once here, so recomposition of the sheet does not redraw the icon.
        val icon = iconOf(candidate.key)
        setContent {
            LibreAdminTheme {
                AllowAppSheet(
                    candidate,
                    emptyLabel = "LibreVPN",
                    text = AllowAppText.VPN,
                    icon = icon,
                    onAllow = {
                        door.allow(token, AndroidFacts(this), System.currentTimeMillis())
                        finish()
                    },
                    onNotNow = {
                        door.notNow(token)
                        finish()
                    },
                )
            }
        }
        // Back is treated as Not now, so leaving by the back gesture is reported the same way as
        // the button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                door.notNow(token)
                finish()
            }
        })
        // Drop touches while another window covers this one, so a tap can't be forged onto
        // the consent prompt.
        window.decorView.filterTouchesWhenObscured = true
    }

    private fun iconOf(pkg: String): ImageBitmap? = try {
        // Draw the app's icon into a bitmap of bounded size; any failure means no icon.
        val d = packageManager.getApplicationIcon(pkg)
        // A drawable with no intrinsic size reports -1, which becomes 1; a 512-pixel icon becomes
        // 192, so the bitmap is at most 192 by 192 and the drawable is scaled into it.
        val w = d.intrinsicWidth.coerceIn(1, 192)
        val h = d.intrinsicHeight.coerceIn(1, 192)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, w, h)
        d.draw(Canvas(bmp))
        bmp.asImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
