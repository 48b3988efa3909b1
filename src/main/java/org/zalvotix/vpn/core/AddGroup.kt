package org.zalvotix.vpn.core

/** A titled group of entries. */
class AddGroup(val title: String, val entries: List<AddEntry>)
