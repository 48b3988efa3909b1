/*
 * The background update check: a single daemon thread checks the feed shortly after start and
 * then every twelve hours while the process lives, and posts a notification with the given icon
 * when a version newer than the installed one (and not hidden by the user) is out.
 */
package org.zalvotix.admin.update

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object SelfUpdateWorker {
    private const val FIRST_MIN = 10L
    private const val EVERY_MIN = 12 * 60L

    private val timer: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "self-update").apply { isDaemon = true } }
    }
    private val jobs = HashMap<String, ScheduledFuture<*>>()

    /** Schedules the periodic check for [appId]; scheduling again replaces the earlier one. */
    @Synchronized
    fun schedule(ctx: Context, appId: String, name: String, version: String, icon: Int) {
        val app = ctx.applicationContext ?: ctx
        jobs.remove(appId)?.cancel(false)
        jobs[appId] = timer.scheduleWithFixedDelay({
            runCatching { checkOnce(app, appId, name, version, icon) }
        }, FIRST_MIN, EVERY_MIN, TimeUnit.MINUTES)
    }

    /** One check; the offer it notified about, or null. */
    internal fun checkOnce(ctx: Context, appId: String, name: String, version: String, icon: Int): UpdateOffer? {
        val spec = UpdateSpec.phone(appId, name, version)
        val host = AndroidUpdateHost(ctx, icon)
        val o = UpdateOffer.newest(spec, host.fetch(spec.feedUrl)) ?: return null
        if (o.version == host.left(appId)) return null
        host.notify(spec, o)
        return o
    }
}
