/*
 * A caller waiting for the caretaker's answer: its package (key), the certificate it was seen with
 * and the name to show for it.
 */
package org.zalvotix.admin.vpn

data class Candidate(
    val key: String,
    /** SHA-256 of the signing certificate the caller carried when it asked, lowercase hex. */
    val fingerprint: String,
    /** The app's label, else the name it declared, else its package. */
    val name: String,
)
