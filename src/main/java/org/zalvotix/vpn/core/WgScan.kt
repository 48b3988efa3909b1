/*
 * Config carries the newline-terminated text to import, and Refused carries a message.
 */
package org.zalvotix.vpn.core

/**
 * What came out of reading a scanned QR code. A refusal carries the words to
 * show as they stand.
 */
sealed class WgScan {
    class Config(val text: String) : WgScan()
    class Refused(val words: String) : WgScan()
}
