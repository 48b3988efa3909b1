/*
 * Plain JUnit tests, with no Android runner, for the pure rules behind applying networks: Prefix
 * parsing and arithmetic, the route list and owner lookup in VpnRoutes, the step EnginePlan picks
 * and the line framing of EngineWire. Each test feeds literal inputs and checks exact outputs, so
 * any change to how prefixes print or to the plan table shows up here.
 */
package org.zalvotix.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.vpn.core.EnginePlan
import org.zalvotix.vpn.core.EngineWire
import org.zalvotix.vpn.core.NetPeerSpec
import org.zalvotix.vpn.core.NetSpec
import org.zalvotix.vpn.core.Prefix
import org.zalvotix.vpn.core.VpnRoutes

/** The rules that applying networks rests on: prefixes, routes, the engine plan and its wire. */
class CoreRulesTest {
    @Test
    fun prefixesParseClearHostBitsAndRejectNonsense() {
        assertEquals("10.0.0.0/8", Prefix.parse("10.1.2.3/8").toString())
        // Only the top 8 bits, fd, survive, and the seven zero groups after them print as "::".
        assertEquals("fd00::/8", Prefix.parse("fd12:3456::1/8").toString())
        // A bare IPv4 address takes its host prefix, /32.
        assertEquals(32, Prefix.parse("192.168.1.1")!!.bits)
        assertNull(Prefix.parse("256.1.1.1/8"))
        // 33 is above the 32 bits an IPv4 address has, so parse gives null.
        assertNull(Prefix.parse("10.0.0.0/33"))
        // A host name matches neither address pattern, so it is refused without any lookup.
        assertNull(Prefix.parse("example.com"))
        // Prefixes of different families never overlap, whatever their bits.
        assertFalse(Prefix.parse("10.0.0.0/8")!!.overlaps(Prefix.parse("fd00::/8")!!))
    }

    @Test
    fun everythingLessTheLocalRangesLeavesThemOutAndKeepsTheRest() {
        val rest = Prefix.subtract(listOf(Prefix.parse("0.0.0.0/0")!!), Prefix.LOCAL4)
        assertTrue(rest.none { r -> Prefix.LOCAL4.any { it.overlaps(r) } })
        assertTrue(rest.any { it.contains(Prefix.parse("8.8.8.8")!!) })
        assertTrue(rest.any { it.contains(Prefix.parse("172.32.0.1")!!) })
    }

    @Test
    fun routesDropV6WithoutAV6AddressAndTheMostSpecificOwnerWins() {
        fun net(id: String, addr: String, vararg ips: String) =
            NetSpec(id, "k", listOf(addr), listOf(NetPeerSpec("p", allowedIps = ips.toList())))
        // Net b lists fd00::/8 but holds only an IPv4 address, which is why that route is absent
        // below.
        val nets = listOf(net("b", "10.0.0.2/32", "10.1.0.0/16", "fd00::/8"), net("a", "10.9.0.2/32", "10.1.2.0/24"))
        assertEquals(listOf("10.1.0.0/16", "10.1.2.0/24"), VpnRoutes.tun(nets))
        assertEquals("a", VpnRoutes.owner(nets, "10.1.2.3"))
        assertEquals("b", VpnRoutes.owner(nets, "10.1.3.3"))
        assertNull(VpnRoutes.owner(nets, "8.8.8.8"))
    }

    @Test
    fun enginePlanStartsAndHandsTheTunOnlyWhenNetworksAreWanted() {
        // With no networks wanted, even a dead engine that has a tun waiting is left alone.
        assertEquals(EnginePlan.Step.NOTHING, EnginePlan.next(false, true, false, false))
        assertEquals(EnginePlan.Step.START_AND_HAND_TUN, EnginePlan.next(false, true, false, true))
        assertEquals(EnginePlan.Step.START, EnginePlan.next(false, false, false, true))
        // A live engine lacking the tun is only handed it, not restarted.
        assertEquals(EnginePlan.Step.HAND_TUN, EnginePlan.next(true, true, false, true))
        assertEquals(EnginePlan.Step.NOTHING, EnginePlan.next(true, true, true, true))
    }

    @Test
    fun engineRequestsAreOneLineAndUnreadableAnswersFail() {
        val line = EngineWire.request(7, "apply", listOf(NetSpec("n", "k", listOf("10.0.0.2/32"), emptyList())))
        // Exactly one newline, at the end, means the JSON itself spans a single line.
        assertTrue(line.endsWith("\n") && line.count { it == '\n' } == 1)
        // Fields missing from the reply take their defaults, so a net with only id and rx still
        // decodes.
        assertTrue(EngineWire.answer("""{"ok":true,"nets":[{"id":"n","rx":5}]}""").nets.single().rx == 5L)
        // An unreadable line comes back as a failed answer instead of throwing.
        assertFalse(EngineWire.answer("garbage").ok)
    }
}
