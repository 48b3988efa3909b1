/*
 * A release newer than the installed one, as the feed lists it, and the reading of the feed:
 * {"app": "...", "releases": [{"version": "0.3.23", "url": "...", "sha256": "...", "size": 123}]}.
 * A relative url is taken against the feed's own address.
 */
package org.zalvotix.admin.update

import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

data class UpdateOffer(
    val version: String,
    /** Where the APK is downloaded from. */
    val url: String,
    /** SHA-256 of the APK, lowercase hex. */
    val sha256: String,
    val size: Long,
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        @Serializable
        private class Feed(val releases: List<Release> = emptyList())

        @Serializable
        private class Release(val version: String = "", val url: String = "", val sha256: String = "", val size: Long = 0)

        /** The newest release in [text] later than [spec]'s version, or null. */
        fun newest(spec: UpdateSpec, text: String): UpdateOffer? {
            val feed = runCatching { json.decodeFromString(Feed.serializer(), text) }.getOrNull() ?: return null
            val r = feed.releases
                .filter { it.version.isNotBlank() && it.url.isNotBlank() && it.sha256.isNotBlank() && spec.olderThan(it.version) }
                .maxWithOrNull { a, b -> UpdateSpec.compareVersions(a.version, b.version) } ?: return null
            val url = runCatching { URI(spec.feedUrl).resolve(r.url).toString() }.getOrNull() ?: return null
            return UpdateOffer(r.version, url, r.sha256.lowercase(), r.size)
        }
    }
}
