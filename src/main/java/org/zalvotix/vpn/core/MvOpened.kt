package org.zalvotix.vpn.core

/** A login: the account, its [token], and the relay list (country listing). */
class MvOpened(val account: String, val token: String, val list: MvRelayList)
