/*
 * Holds the message codes, reply codes and Bundle keys that TunnelService and its client apps both
 * use. Requests use the MSG_ codes, and answers come back as REPLY_RESULT with R_ keys or
 * REPLY_STATUS with S_ keys.
 */
package org.zalvotix.vpn.core

/**
 * One place for the names, so a key can't drift by an underscore and the two
 * sides quietly stop agreeing.
 */
object TunnelWire {

    /**
     * A getter, so Brand.action builds the string on every read instead of storing it once.
     */
    val BIND_ACTION: String get() = Brand.action("TUNNEL_API")

    /**
     * Sent under "version" in every status Bundle.
     */
    const val VERSION = 1

    // ---- messages from the partner ----
    const val MSG_ADD = 1
    const val MSG_UPDATE = 2
    const val MSG_REMOVE = 3
    const val MSG_STATUS = 4
    const val MSG_SUBSCRIBE = 5
    const val MSG_UNSUBSCRIBE = 6

    // ---- replies ----
    const val REPLY_RESULT = 101
    /**
     * Answers MSG_STATUS and also carries unasked pushes to subscribers, which have arg1 0.
     */
    const val REPLY_STATUS = 102

    // ---- reply: result fields (flat) ----
    const val R_OK = "ok"
    const val R_STATE = "state"
    const val R_ID = "id"
    const val R_CODE = "code"     // numeric error code
    const val R_ERROR = "error"
    const val R_FIELD = "field"
    const val R_APPROVAL = "approval"

    /** Extra on the approval activity started from a pending intent. */
    const val X_TOKEN = "org.zalvotix.vpn.core.TOKEN"

    // ---- reply: status fields (flat) ----
    const val S_VPN_ALLOWED = "vpnAllowed"
    const val S_TUNNELS = "tunnels"
    const val S_NAME = "name"
    /**
     * Same key text as R_STATE; its values are the TunnelStatus constants.
     */
    const val S_STATE = "state"   // connected | connecting | off
    const val S_HANDSHAKE = "lastHandshake"
    const val S_RX = "rx"
    const val S_TX = "tx"
    const val S_ERROR = "error"
    const val S_ADDRESS = "address"
    const val S_ALLOWED = "allowedIps"

    // ---- tunnel fields (shared by requests and status) ----
    const val K_ID = "id"
    const val K_NAME = "name"
    const val K_ICON = "icon"
    const val K_ADDRESS = "address"
    const val K_PRIVATE_KEY = "privateKey"
    const val K_SERVER_KEY = "serverPublicKey"
    const val K_PRESHARED = "presharedKey"
    const val K_ENDPOINT = "endpoint"
    const val K_ALLOWED = "allowedIps"
    const val K_KEEPALIVE = "keepalive"
    const val K_MTU = "mtu"
    const val K_DNS_SERVER = "dnsServer"
    const val K_DNS_DOMAINS = "dnsDomains"
}
