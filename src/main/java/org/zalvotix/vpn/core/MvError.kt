package org.zalvotix.vpn.core

/** Failure with a human line to show, and the kind where the UI may branch. */
class MvError(val kind: MvFail, val words: String)
