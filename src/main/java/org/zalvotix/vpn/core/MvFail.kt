/*
 * Failure kinds carried by MvError so the UI can branch.
 */
package org.zalvotix.vpn.core

enum class MvFail { BAD_ACCOUNT, EXPIRED, TOO_MANY_DEVICES, NO_NETWORK, THROTTLED, OTHER }
