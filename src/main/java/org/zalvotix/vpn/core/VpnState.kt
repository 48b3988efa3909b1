/*
 * Five states, each carrying the text shown on a row's state chip.
 */
package org.zalvotix.vpn.core

/**
 * The state a network row can show, with its label.
 */
enum class VpnState(val label: String) {
    CONNECTED("Connected"),
    CONNECTING("Connecting"),
    NOT_ANSWERING("Not answering"),
    CANT_START("Can't start"),
    OFF("Off"),
}
