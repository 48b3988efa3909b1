/*
 * Keeps the allowed-app list in one text file, re-reading it on every call and rewriting it whole
 * after each change. All three public methods share one lock, so an allow or remove starts from
 * the list as last written.
 */
package org.zalvotix.vpn.core

import java.io.File
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.AllowedAppsWire
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess

class AndroidAllowedStore(private val file: File) : AllowedStore {
    @Synchronized
    override fun all(): List<AllowedApp> = AllowedAppsWire.parse(runCatching { file.readText() }.getOrNull())

    @Synchronized
    override fun allow(c: Candidate, now: Long) = save(EditionAccess.allow(all(), c, now))

    @Synchronized
    override fun remove(key: String) = save(EditionAccess.remove(all(), key))

    private fun save(list: List<AllowedApp>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(AllowedAppsWire.write(list))
        // Write beside it and rename, so a read never lands halfway.
        if (!tmp.renameTo(file)) {
            // If the rename fails, the text is copied onto the target directly and the temporary
            // file is then deleted.
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }
}
