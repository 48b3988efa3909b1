package org.zalvotix.vpn.core

/** One row of a network's detail drawer: an id, a title, its line and its tone. */
internal class CarryRow(
    val id: String,
    val title: String,
    val line: String,
    val tone: CarryTone,
)
