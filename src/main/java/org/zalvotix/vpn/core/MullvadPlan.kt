package org.zalvotix.vpn.core

import kotlin.random.Random

/**
 * Picks Mullvad exits, entries in front of them and obfuscation targets.
 *
 * The relay list, the latency probe and the RNG are all handed in, so the
 * choices here depend only on those three things.
 */
object MullvadPlan {

	/** Ports offered for Mullvad's UDP→TCP obfuscation. */
	val UDP2TCP_PORTS = listOf(80, 443, 5001)

	/** The engine's view of these options. */
	fun engine(o: MullvadOpts) = NetMullvad(
		entry = o.entry?.let { NetHop(it.publicKey, "${it.ip}:${it.port}") },
		quantum = o.quantum,
		daita = o.daita,
		obfs = o.fixedObfs,
		auto = o.autoObfs,
	)

	/**
	 * Entries are stored with the relay list's shared port, not a per-relay one.
	 */
	private fun picked(r: MvRelay, port: Int) =
		MvPicked(r.hostname, r.countryCode, r.country, r.city, r.publicKey, r.ip, port)

	/** Where a Shadowsocks engine should point for this exit. */
	fun shadowsocksTarget(direct: MvRelay, list: MvRelayList, rnd: Random = Random.Default): NetObfs? {
		// Per-relay Shadowsocks addresses win over the list-wide port ranges; nextInt's upper
		// bound is exclusive, so the port falls in 1024..65535.
		if (direct.ssAddrs.isNotEmpty()) {
			val addr = direct.ssAddrs[rnd.nextInt(direct.ssAddrs.size)]
			val port = rnd.nextInt(1024, 65536)
			return NetObfs("shadowsocks", "$addr:$port")
		}
		// No per-relay addresses → pick an offered port, but only from the
		// usable ones.
		val ports = list.ssPorts.filter { it.first <= it.last }
		if (ports.isEmpty()) return null
		// Draws one offset across all ranges laid end to end: with 80..80 and 443..445 the total
		// is 4, and offset = 2 skips the first span of 1 and lands on 443 + 1 = 444.
		var offset = rnd.nextInt(ports.sumOf { it.last - it.first + 1 })
		for (range in ports) {
			val span = range.last - range.first + 1
			if (offset < span) return NetObfs("shadowsocks", "${direct.ip}:${range.first + offset}")
			offset -= span
		}
		return null
	}

	/** Where a UDP→TCP engine should point for this exit. */
	fun udp2tcpTarget(direct: MvRelay, port: Int = 443) =
		NetObfs("udp2tcp", "${direct.ip}:$port")

	/**
	 * Works out what to connect to: the exit, and an entry in front of it
	 * when multihop or DAITA needs one.
	 */
	fun resolve(
		want: MullvadOpts,
		list: MvRelayList,
		exitHost: String,
		probe: MvProbe,
		rnd: Random = Random.Default,
	): Result {
		val direct = list.relays.find { it.hostname == exitHost }
			?: return Result.Err(
				"This server is no longer in Mullvad's list. Add the network again to pick another."
			)

		// Multihop with no entry chosen: resolve as a single hop, then turn
		// multihop back on with no entry pinned.
		if (want.multihop && want.entryHost == null && want.entryCountry == null) {
			// Turning multihop off keeps the recursive call out of this branch; an entry can then
			// come only from the DAITA fallback.
			val dropped = resolve(want.copy(multihop = false), list, exitHost, probe, rnd)
			return when (dropped) {
				is Result.Ok -> Result.Ok(dropped.opts.copy(
					multihop = true, entryCountry = null, entryHost = null,
				))
				else -> dropped
			}
		}

		var entry: MvRelay? = null
		var daitaEntry = false

		when {
			// The chosen entry host wins; otherwise the quickest relay in the
			// entry country that isn't the exit.
			want.multihop -> {
				// A pinned host missing from the list falls through to the country search. The
				// DAITA filter applies only to that search, which is why the pinned host is
				// checked again below.
				entry = want.entryHost?.let { pick -> list.relays.find { it.hostname == pick } }
					?: want.entryCountry?.let { code ->
						quickest(probe, list.relays.filter {
							it.countryCode == code && it.hostname != exitHost
								&& (!want.daita || it.daita)
						})
					}
					?: return Result.Err(
						if (want.daita) "Pick an entry country with DAITA servers."
						else "Pick the country to go in through."
					)
				// Only a pinned host can equal the exit, because the country search already
				// excludes it.
				if (entry.hostname == exitHost)
					return Result.Err("The entry and exit servers must be different. Pick another entry.")
				if (want.daita && !entry.daita)
					return Result.Err("The entry server has to support DAITA. Pick another entry.")
			}
			// Without multihop, a DAITA request on an exit without DAITA inserts a DAITA entry,
			// preferring the exit's country and otherwise any country.
			want.daita && !direct.daita -> {
				// Direct only refuses to put a server between you and the exit,
				// so DAITA can't be had on this exit with it on.
				if (want.directOnly)
					return Result.Err(
						"This server can't do DAITA, and Direct only is on. " +
						"Turn Direct only off, or add the network again on a DAITA server."
					)
				val daitaRelays = list.relays
					.filter { it.daita && it.hostname != exitHost }
				val sameCountry = daitaRelays.filter { it.countryCode == direct.countryCode }
				entry = quickest(probe, sameCountry.ifEmpty { daitaRelays })
					?: return Result.Err(
						"Mullvad has no DAITA server to put in front of this one right now."
					)
				// Marks that the entry was added for DAITA rather than asked for.
				daitaEntry = true
			}
		}

		// The peer the obfuscator points at: the relay the client will talk to.
		val talksTo = entry ?: direct

		var fixedObfs: NetObfs? = null
		var autoObfs: List<NetObfs> = emptyList()
		when (want.obfs) {
			"udp2tcp" -> fixedObfs = udp2tcpTarget(talksTo)
			"shadowsocks" -> fixedObfs = shadowsocksTarget(talksTo, list, rnd)
				?: return Result.Err("This server has no Shadowsocks address. Pick UDP-over-TCP or Automatic.")
			"auto" -> autoObfs = listOfNotNull(
				shadowsocksTarget(talksTo, list, rnd),
				udp2tcpTarget(talksTo),
			)
		}

		// entryHost keeps what the user pinned, not the host picked, so later runs choose again.
		return Result.Ok(want.copy(
			// The entry's country is only remembered when multihop is on.
			entryCountry = want.entryCountry ?: entry?.countryCode?.takeIf { want.multihop },
			entryHost = want.entryHost,
			entry = entry?.let { picked(it, list.port) },
			daitaEntry = daitaEntry,
			fixedObfs = fixedObfs,
			autoObfs = autoObfs,
		))
	}

	/**
	 * Which of a sample of these answers the probe fastest. Falls back to
	 * owned relays first, then by hostname.
	 */
	private fun quickest(probe: MvProbe, relays: List<MvRelay>): MvRelay? {
		// Only sampled relays are probed; a probe that throws counts as no timings at all.
		val probed = MullvadSetup.sample(relays, 8)
		val times = runCatching { probe.rtts(probed) }.getOrDefault(emptyMap())
		// Ties in round-trip time go to the lower hostname. If no sampled relay answered, the
		// whole list is ranked with owned relays first, so an empty list yields null.
		return probed.filter { it.hostname in times }
			.minWithOrNull(compareBy<MvRelay> { times.getValue(it.hostname) }.thenBy { it.hostname })
			?: relays.sortedWith(compareByDescending<MvRelay> { it.owned }.thenBy { it.hostname }).firstOrNull()
	}

	/**
	 * The features turned on, in words for a person to read, joined with
	 * middle dots: daita as DAITA, udp2tcp as UDP-over-TCP. Unknown ones are
	 * shown as given.
	 */
	fun runningWords(features: List<String>): String? = when {
		// An empty feature list gives null rather than an empty string.
		features.isEmpty() -> null
		else -> features.joinToString(" \u00b7 ") { when (it) {
			"shadowsocks" -> "Shadowsocks"
			"udp2tcp" -> "UDP-over-TCP"
			"daita" -> "DAITA"
			"quantum" -> "Quantum-resistant"
			"multihop" -> "Multihop"
			else -> it
		} }
	}

	/**
	 * Err text is meant to be shown to the user as is.
	 */
	sealed class Result {
		class Ok(val opts: MullvadOpts) : Result()
		class Err(val words: String) : Result()
	}
}
