/*
 * Hosts the Compose UI for the VPN app and links its model to Android's result-based screens: the
 * VPN consent dialog, the location permission, the file picker and the QR scanner. Each request
 * from the UI goes through the `host` object. It stores a one-shot callback in a field and
 * launches a registered contract. The matching result handler takes that callback, clears the
 * field and only then invokes it, so a callback runs at most once. Both the intent that opens the
 * activity and later ones go through `handle`, which consumes `librevpn` network links and the
 * allow action.
 */
package org.zalvotix.vpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.zalvotix.admin.ui.AppVisibility
import org.zalvotix.admin.ui.Backdrop
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.RingKind
import org.zalvotix.admin.ui.setAndroidAnimatorScale
import org.zalvotix.admin.ui.setReducedMotion
import org.zalvotix.admin.ui.systemReducedMotion
import org.zalvotix.vpn.core.AndroidNetEngine
import org.zalvotix.vpn.core.VpnBlock
import org.zalvotix.vpn.core.VpnConsent
import org.zalvotix.vpn.core.VpnControl
import org.zalvotix.vpn.core.VpnLink

class MainActivity : ComponentActivity() {

  /**
   * Pending reply for the VPN consent dialog. `askPermission` sets it and the `askVpn` handler
   * clears it, so a result that arrives with no request does nothing.
   */
  private var vpnAnswer: ((granted: Boolean, elapsedMs: Long) -> Unit)? = null
  /**
   * Set just before the consent dialog opens. The elapsed time at the result goes to
   * `VpnBlock.refusedBySystem`, which decides between the other-VPN notice and the plain "tap
   * Allow again" message.
   */
  private var askedAt = 0L
  private var textAnswer: ((name: String?, content: String?) -> Unit)? = null
  private var qrAnswer: ((contents: String?) -> Unit)? = null
  private var locationAnswer: ((granted: Boolean) -> Unit)? = null

  private val askVpn =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
      val answer = vpnAnswer
      // The field is cleared before the call, so a callback that starts a new request keeps its
      // fresh pending reply instead of having it wiped afterwards.
      vpnAnswer = null
      answer?.invoke(r.resultCode == RESULT_OK,
        android.os.SystemClock.elapsedRealtime() - askedAt)
    }

  private val locationLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      val answer = locationAnswer; locationAnswer = null
      answer?.invoke(granted)
    }

  private val scanQr = registerForActivityResult(ScanContract()) { result ->
    val answer = qrAnswer; qrAnswer = null
    answer?.invoke(result.contents)
  }

  private val openText =
    registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      val answer = textAnswer; textAnswer = null
      if (uri != null && answer != null) {
        // The 64 KiB cap is checked before each read, so the kept content can pass it by up to one
        // 8192-byte buffer when reads come back short. With full reads it stops at exactly 65536
        // bytes, after eight reads.
        val content = runCatching {
          contentResolver.openInputStream(uri)?.use { input ->
            val out = java.io.ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            while (total < 64 * 1024) {
              val n = input.read(buf)
              if (n <= 0) break
              out.write(buf, 0, n); total += n
            }
            // The bytes are decoded as UTF-8, and bad sequences are replaced rather than thrown. A
            // character cut off at the cap ends up replaced too.
            out.toByteArray().decodeToString()
          }
        }.getOrNull()
        // The display name is looked up even when reading failed, so the caller can get a name
        // with null content. A cursor with no rows gives a null name.
        val name = runCatching {
          contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        answer(name, content)
      } else answer?.invoke(null, null)
    }

  /**
   * Built on first access, which is in `onCreate` through `setContent` or `handle`, rather than
   * when the activity is constructed.
   */
  private val model: VpnModel by lazy { VpnModel(vpnCore, LinkClient(this), netWatch) }

  private val host = object : VpnHost {
    override fun askPermission(then: (notice: String?) -> Unit) {
      val intent = VpnConsent.question(this@MainActivity)
      // A null question means no dialog is needed. `then(null)` is the same "no notice" reply that
      // a granted dialog gives.
      if (intent == null) { then(null); return }
      askedAt = android.os.SystemClock.elapsedRealtime()
      vpnAnswer = { granted, elapsed ->
        then(if (granted) null
          else if (VpnBlock.refusedBySystem(elapsed))
            VpnBlock.notice(AndroidNetEngine.otherVpnApp(this@MainActivity), "LibreVPN")
          else "LibreVPN needs to be allowed as the phone's VPN. Tap Allow again and say yes.")
      }
      // If the dialog can't be launched, the pending reply is dropped so a late result can't call
      // it, and the caller still gets a notice.
      runCatching { askVpn.launch(intent) }.onFailure {
        vpnAnswer = null; then("Android didn't show its VPN question.")
      }
    }
    override fun pickFile(then: (name: String?, content: String?) -> Unit) {
      textAnswer = then
      runCatching { openText.launch(arrayOf("*/*")) }
        .onFailure { textAnswer = null; then(null, null) }
    }

    override fun unlockZalvoTix() {
      runCatching {
        startActivity(Intent(VpnLink.ACTION_UNLOCK).setPackage(VpnControl.LP_PKG))
      }.onFailure { model.serversNote = "The ZalvoTix app couldn't be opened." }
    }
    // Returns null when the activity starts. If starting it throws, it returns the message
    // instead.
    override fun addBackupServer(): String? = runCatching {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(VpnLink.ADD_BACKUP_URI))
        .setPackage(VpnControl.LP_PKG))
    }.exceptionOrNull()?.let { "The ZalvoTix app couldn't be opened." }

    override fun installZalvoTix() {
      runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/download/")))
      }.onFailure { model.notice = "Open https://apps.example/download/ in your browser to get the ZalvoTix app." }
    }
    override fun askLocation(then: (granted: Boolean) -> Unit) {
      locationAnswer = then
      runCatching {
        locationLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
      }.onFailure { locationAnswer = null; then(false) }
    }
    override fun scanQr(then: (text: String?) -> Unit) {
      qrAnswer = then
      runCatching {
        scanQr.launch(ScanOptions()
          .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
          .setPrompt("Point at the WireGuard QR code")
          .setBeepEnabled(false)
          .setOrientationLocked(false))
      }.onFailure { qrAnswer = null; then(null) }
    }
    // A failure to open the settings screen is ignored with no message.
    override fun openVpnSettings() { runCatching { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) } }
  }

  override fun onStart() {
    super.onStart()
    AppVisibility.setVisible(true)
    // Falls back to a scale of 1 if the global setting can't be read.
    setAndroidAnimatorScale(
      runCatching {
        Settings.Global.getFloat(
          contentResolver,
          Settings.Global.ANIMATOR_DURATION_SCALE,
          1f,
        )
      }.getOrDefault(1f),
    )
    setReducedMotion(systemReducedMotion())
  }
  /**
   * The model is told on every return to the foreground, not only the first.
   */
  override fun onResume() { super.onResume(); model.onResume() }
  override fun onStop() { AppVisibility.setVisible(false); super.onStop() }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen is installed before `super.onCreate`, as the splash library requires.
    installSplashScreen()
    super.onCreate(savedInstanceState)
    // Match whatever theme the user last chose.
    getSharedPreferences("lv", MODE_PRIVATE).getString("theme", null)?.let { Look.apply(it, null, false) }
    Backdrop.kind = RingKind.TUNNEL
    // `getString` is declared nullable, so the `?: "none"` keeps `mode` non-null.
    Backdrop.mode = getSharedPreferences("lv", MODE_PRIVATE).getString("background", "none") ?: "none"
    setContent { VpnApp(model, host) }
    // Handles the intent that opened the activity. A link on a cold start follows the same path as
    // one delivered to `onNewIntent`.
    handle(intent)
  }

  /** A `librevpn://network/<id>` link while open lands here — same handling
   *  as a cold open. */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    handle(intent)
  }

  private fun handle(intent: Intent?) {
    val uri = intent?.data?.takeIf {
      intent.action == Intent.ACTION_VIEW && it.scheme == "librevpn" && it.host == "network"
    }
    val id = uri?.lastPathSegment?.takeIf { it.isNotBlank() }
    if (id != null) {
      model.openNetwork = id
      // The link is now consumed; clear it so it isn't handled again.
      intent?.data = null
      return
    }
    // Treat ACTION_ALLOW as pressing Allow, then clear it so it can't replay.
    if (intent?.action == VpnControl.ACTION_ALLOW) {
      intent.action = null
      model.allow(host)
    }
  }
}
