/*
 * Carries out one HTTP exchange per call and returns the status code with the body decoded as
 * UTF-8. The call sets up the connection, writes a body when needed, reads the answer through read
 * under the byte cap, and always disconnects in finally, whether it returns or throws.
 */
package org.zalvotix.admin.platform

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** [Http] over the platform's HttpURLConnection. */
class AndroidHttp : Http {
    override fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Int,
        maxBytes: Int,
        followRedirects: Boolean,
    ): Http.Response {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            c.instanceFollowRedirects = followRedirects
            c.useCaches = false
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            // POST and PUT always send a body, so an empty one still goes out with Content-Length
            // 0; fixed-length mode fixes that length before writing.
            if (body.isNotEmpty() || method == "POST" || method == "PUT") {
                val bytes = body.encodeToByteArray()
                c.doOutput = true
                c.setFixedLengthStreamingMode(bytes.size)
                c.outputStream.use { it.write(bytes) }
            }
            val code = c.responseCode
            // Statuses of 400 and up read errorStream. Otherwise an inputStream that throws
            // becomes null. Either null gives an empty body rather than an error.
            val stream = if (code >= 400) c.errorStream else runCatching { c.inputStream }.getOrNull()
            return Http.Response(code, stream?.use { read(it, maxBytes) } ?: "")
        } finally {
            c.disconnect()
        }
    }

    private fun read(s: InputStream, max: Int): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = s.read(buf)
            if (n < 0) break
            // The check runs before each write. With max 1,048,576 and 1,040,000 bytes held, a
            // 16,384-byte read makes 1,056,384 and throws, and the IOException leaves request as a
            // transport failure.
            if (out.size() + n > max) throw IOException("Answer larger than $max bytes")
            out.write(buf, 0, n)
        }
        return out.toString(Charsets.UTF_8.name())
    }
}
