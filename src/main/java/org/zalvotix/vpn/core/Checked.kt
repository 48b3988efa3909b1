/*
 * Checking tunnel input ends either in Ok, with the cleaned values, or in Bad, with one error, its
 * field and its text.
 */
package org.zalvotix.vpn.core

/** Either the cleaned values, or the one error with the field that tripped it and the
 *  words to show. Pure: no platform, no UI. */
internal sealed class Checked {
    class Ok(val fields: Clean) : Checked()
    class Bad(val error: TunnelError, val field: String?, val text: String) : Checked()
}
