/*
 * Country summary built by countries(): code, name and relay count.
 */
package org.zalvotix.vpn.core

class MvCountry(val code: String, val name: String, val servers: Int)
