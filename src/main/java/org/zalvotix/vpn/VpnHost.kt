/*
 * Callbacks the shared UI needs from the hosting screen. Every question answers asynchronously
 * through its then lambda, and the remaining calls act directly.
 */
package org.zalvotix.vpn

/** The seams only the host knows — everything above them is shared. */
interface VpnHost {
    /** Ask for the VPN permission. */
    fun askPermission(then: (notice: String?) -> Unit)
    /** Ask for location: Android does not release the Wi-Fi SSID without it. */
    fun askLocation(then: (granted: Boolean) -> Unit)
    /** A picked config or profile file → its name + content. */
    fun pickFile(then: (name: String?, content: String?) -> Unit)
    /** Scan a QR code with the camera. */
    fun scanQr(then: (content: String?) -> Unit)
    fun addBackupServer(): String?
    fun openVpnSettings()          // system VPN settings
    fun unlockZalvoTix()
    fun installZalvoTix()
}
