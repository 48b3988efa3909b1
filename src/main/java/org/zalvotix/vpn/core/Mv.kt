/*
 * Holds either an Ok value or an Err wrapping MvError, buildable from kind and message.
 */
package org.zalvotix.vpn.core

/** Result of a Mullvad operation — success, or an error + a human line to show. */
sealed class Mv<out T> {
    class Ok<T>(val value: T) : Mv<T>()
    class Err(val error: MvError) : Mv<Nothing>() {
        constructor(kind: MvFail, words: String) : this(MvError(kind, words))
    }
}
