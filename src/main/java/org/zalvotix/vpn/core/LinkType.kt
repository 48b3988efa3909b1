/*
 * Kinds of underlying network, each with a label for display.
 */
package org.zalvotix.vpn.core

enum class LinkType(val label: String) { ETHERNET("Ethernet"), WIFI("Wi-Fi"), MOBILE("Mobile data") }
