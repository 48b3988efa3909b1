/*
 * Holds one process-wide env and core, built on first use, plus a per-package icon cache. env()
 * fails until install() has run, and core() calls env() so the host shares that same env.
 */
package org.zalvotix.vpn.core

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Process-shared env + core, created lazily. Host wires itself in via install() before first use.
object TunnelRuntime {
    @Volatile private var factory: ((android.content.Context) -> TunnelEnv)? = null
    @Volatile private var env: TunnelEnv? = null
    @Volatile private var core: TunnelCore? = null
    fun install(make: (android.content.Context) -> TunnelEnv) { factory = make }
    /**
     * Reads without the lock, then rechecks inside it so the factory runs once per process; if it
     * throws, env stays null and the next call retries.
     */
    fun env(ctx: android.content.Context): TunnelEnv = env ?: synchronized(this) {
        env ?: (factory ?: error("TunnelRuntime.install was not called"))(ctx.applicationContext).also { env = it }
    }
    internal fun core(ctx: android.content.Context): TunnelCore = core ?: synchronized(this) {
        // Each store gets its own AndroidSecretStore over the application context.
        core ?: TunnelCore(AndroidTunnelHost(ctx.applicationContext, env(ctx)),
            ExternalTunnelStore(AndroidSecretStore(ctx.applicationContext)),
            ApprovedStore(AndroidSecretStore(ctx.applicationContext))
        ).also { core = it }
    }
    // app icons, derived locally from the package manager and cached per package.
    private val icons = HashMap<String, ImageBitmap?>()
    fun iconOf(ctx: android.content.Context, pkg: String): ImageBitmap? = synchronized(icons) {
        // getOrPut treats a stored null as absent, so a failed lookup runs again on every call.
        icons.getOrPut(pkg) {
            runCatching {
                val d = ctx.packageManager.getApplicationIcon(pkg)
                ((d as? android.graphics.drawable.BitmapDrawable)?.bitmap
                    ?: run {
                        // Drawables that are not BitmapDrawable are drawn onto a 96x96 ARGB
                        // bitmap; bitmap icons keep their own size.
                        val bmp = android.graphics.Bitmap.createBitmap(96, 96, android.graphics.Bitmap.Config.ARGB_8888)
                        val c = android.graphics.Canvas(bmp); d.setBounds(0, 0, 96, 96); d.draw(c); bmp
                    }).asImageBitmap()
            }.getOrNull()
        }
    }
}
