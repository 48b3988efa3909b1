/*
 * Keeps string secrets in a prefs file that is opened through a replaceable opener, which by
 * default builds keystore-backed encrypted prefs. The file is opened once, on first use of any
 * member that touches the prefs. If opening fails, the prefs stay null and the reason is recorded
 * in problem. After that, reads return null and deletes do nothing, while writes throw with the
 * recorded reason.
 */
package org.zalvotix.vpn.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * [SecretStore] backed by an [EncryptedSharedPreferences] file (AES-256-GCM values,
 * AES-256-SIV keys, master key held in the Android Keystore).
 *
 * Unavailability is a state, not an exception: if the keystore can't be opened,
 * [get] reads absent, [delete] does nothing, [put] throws, and [problem] says why.
 */
class AndroidSecretStore(
    private val context: Context,
    private val file: String = FILE,
    /** Opens the prefs file; the default builds the keystore-backed prefs, a test
     *  can pass plain prefs so this runs without a keystore. */
    private val open: (Context, String) -> SharedPreferences = Companion::openEncrypted,
) : SecretStore {

    /**
     * Reading this runs the lazy open, so the text reflects how the first open attempt turned out.
     */
    override val description: String
        get() = if (prefs == null) "The phone's keystore is not working" else "Android Keystore (encrypted)"

    /** Why the store can't be opened, if it can't: the exception's class and message. */
    var problem: String? = null
        private set

    // Opened once, on first use; a failure to open is caught and recorded into
    // [problem], leaving the prefs null.
    private val prefs: SharedPreferences? by lazy {
        try {
            open(context, file)
        } catch (e: Exception) {
            // For example, an IOException with message "denied" records "IOException: denied", and
            // one with a null message records just "IOException".
            problem = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}"
            null
        }
    }

    override fun get(key: String): String? = prefs?.getString(key, null)

    override fun put(key: String, value: String) {
        // The prefs are read before problem, so the lazy open has already run and filled problem
        // by the time this message is built.
        val p = prefs ?: throw IllegalStateException("The phone's keystore is not working, so nothing can be saved here (${problem})")
        // commit writes synchronously and returns false on failure, and that false becomes an
        // exception here.
        if (!p.edit().putString(key, value).commit()) throw IllegalStateException("Couldn't save")
    }

    override fun delete(key: String) {
        // Here the commit result is ignored, so a failed removal or a missing keystore passes
        // silently.
        prefs?.edit()?.remove(key)?.commit()
    }

    companion object {
        const val FILE = "lp1_secrets"

        /** The default opener: keystore-backed encrypted prefs. */
        fun openEncrypted(context: Context, file: String): SharedPreferences {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                file,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
