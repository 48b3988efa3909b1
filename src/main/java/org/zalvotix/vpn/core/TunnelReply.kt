/*
 * Carries each tunnel operation's outcome in plain fields, with null for whatever does not apply.
 */
package org.zalvotix.vpn.core

// Reply envelope. ok=false is a structured refusal, never an exception the caller must
// parse.
class TunnelReply(
    val ok: Boolean,
    val state: String? = null,
    val error: TunnelError? = null,
    val field: String? = null,
    val text: String? = null,
    val token: String? = null,
    val id: String? = null,
) {
    companion object {
        /**
         * Leaves state, token and id null, so a refusal carries only the error, message and
         * optional field.
         */
        fun fail(e: TunnelError, text: String, field: String? = null) =
            TunnelReply(ok = false, error = e, text = text, field = field)
    }
}
