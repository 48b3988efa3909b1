/*
 * Runs the screen where the user allows or denies a pending tunnel request from another app,
 * looked up by the token in the launching intent. Allow first checks that Android already holds
 * VPN consent for this app, or asks for it through the system dialog, and only then approves the
 * request. Deny rejects it at once. Every exit goes through finishWith, which hands the reply back
 * to the caller as result extras.
 */
package org.zalvotix.vpn.core

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.LibreAdminTheme

/**
 * Shows a pending tunnel request sent by another app and lets the user allow
 * or deny it. Allowing first needs the system's VPN consent; only then is the
 * request approved and the result handed back to the caller.
 */
class TunnelApproveActivity : ComponentActivity() {

    /**
     * Token of the pending request; it is kept so approve and deny can act on the same request
     * later.
     */
    private var token: String? = null
    /**
     * Time the system consent dialog was launched, on the elapsedRealtime clock. It is used to
     * tell an instant refusal from a real answer.
     */
    private var askedAt = 0L

    /**
     * Compose state, so changing busy or error redraws the sheet.
     */
    private var busy by mutableStateOf(false)
    private var error by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        token = intent.getStringExtra(TunnelWire.X_TOKEN)
        // An unknown or expired token closes the screen with EXPIRED before any UI is drawn.
        val r = TunnelRuntime.core(this).pending(token) ?: run {
            finishWith(TunnelReply.fail(TunnelError.EXPIRED, "The request is no longer there. Send it again."))
            return
        }

        setContent {
            LibreAdminTheme {
                TunnelApproveSheet(
                    app = r.label,
                    pkg = r.pkg,
                    tunnel = r.fields.name,
                    update = r.update,
                    ranges = r.fields.allowedIps,
                    domains = r.fields.dnsDomains,
                    busy = busy,
                    error = error,
                    onAllow = ::allow,
                    onDeny = ::deny,
                )
            }
        }

        // Refuse taps while another window is drawn over this one.
        window.decorView.filterTouchesWhenObscured = true
    }

    private fun allow() {
        // Ignores repeat taps while a consent or approve step is still running.
        if (busy) return
        busy = true
        error = null

        val env = TunnelRuntime.env(this)
        // A non-null intent means consent is still needed; null means it is already granted and
        // the request can be approved now.
        val toSystem = env.consent(this)
        if (toSystem != null) {
            // When the helper names another VPN app, the dialog is not launched and a notice is
            // shown instead.
            AndroidNetEngine.otherVpnApp(this)?.let {
                busy = false
                error = VpnBlock.notice(it, VpnWork.appName(packageName))
                return
            }
            askedAt = SystemClock.elapsedRealtime()
            try {
                @Suppress("DEPRECATION")
                startActivityForResult(toSystem, REQ_VPN)
            } catch (_: Exception) {
                busy = false; error = "Android didn't show its VPN question."
            }
            return
        }
        keep()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_VPN) return
        // Consent is checked again even on RESULT_OK, and approval happens only once it reports
        // null.
        if (resultCode == RESULT_OK && TunnelRuntime.env(this).consent(this) == null) {
            keep()
        } else {
            busy = false
            // VpnBlock judges from the elapsed time, for example a few milliseconds, whether the
            // system refused without the user ever seeing the question.
            error = if (VpnBlock.refusedBySystem(SystemClock.elapsedRealtime() - askedAt)) {
                VpnBlock.notice(AndroidNetEngine.otherVpnApp(this), VpnWork.appName(packageName))
            } else {
                "${applicationInfo.loadLabel(packageManager)} needs to be allowed as the phone's VPN first. Tap Allow again and say yes."
            }
        }
    }

    private fun keep() {
        val r = TunnelRuntime.core(this).approve(token)
        // A failed approve leaves the screen open with the error, so the user can retry.
        if (r.ok) finishWith(r) else {
            busy = false
            error = r.text ?: "That didn't work."
        }
    }

    private fun deny() {
        // Stops a second finish while one is already under way.
        if (isFinishing) return
        finishWith(TunnelRuntime.core(this).deny(token))
    }

    private fun finishWith(r: TunnelReply) {
        val data = Intent()
            .putExtra("ok", r.ok)
            .also {
                r.state?.let { s -> it.putExtra("state", s) }
                r.id?.let { i -> it.putExtra("id", i) }
                // Code and error text are added only when the reply carries an error.
                r.error?.let { e ->
                    it.putExtra("code", e.code)
                    it.putExtra("error", r.text)
                }
            }
        setResult(if (r.ok) RESULT_OK else RESULT_CANCELED, data)
        finish()
        // Runs after finish so other listeners pick up the new tunnel state.
        TunnelService.pushAll()
    }

    /**
     * Request code matched in onActivityResult for the consent dialog.
     */
    companion object { private const val REQ_VPN = 71 }
}
