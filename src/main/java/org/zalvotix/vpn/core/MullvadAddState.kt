/*
 * Holds the Compose state for adding a Mullvad account in three stages: account number, country
 * and server choice, and freeing a device slot. Every action runs through work and the injected
 * run, flow's results update the observable fields, a successful add goes to onAdded, and back
 * steps one stage backwards.
 */
package org.zalvotix.vpn.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MullvadAddState(
    private val flow: MullvadFlow,
    private val run: (() -> Unit) -> Unit,
    private val onAdded: (MvAdded) -> Unit,
) {
    enum class Stage { ACCOUNT, PICK, DEVICES }

    var stage by mutableStateOf(Stage.ACCOUNT)

    var account by mutableStateOf("")
    var busy by mutableStateOf(false)

    var error by mutableStateOf<String?>(null)

    var opened by mutableStateOf<MvOpened?>(null)
    var country by mutableStateOf<String?>(null)
    var hostname by mutableStateOf<String?>(null)

    var devices by mutableStateOf<List<MvDevice>>(emptyList())

    val countries: List<MvCountry>
        get() = opened?.let { MullvadSetup.countries(it.list.relays) } ?: emptyList()

    val servers: List<MvRelay>
        get() = opened?.let { country?.let { c -> MullvadSetup.inCountry(it.list.relays, c) } }
            ?: emptyList()

    val canContinue: Boolean
        get() = !busy && MullvadAccountNumber.clean(account) != null

    /**
     * busy and error change before run is called; busy is reset in finally, so a throwing block
     * still leaves busy false, which canContinue needs.
     */
    private fun work(block: () -> Unit) {
        busy = true
        error = null
        run {
            try {
                block()
            } finally {
                busy = false
            }
        }
    }

    fun typed(t: String) {
        // Since account then holds at most 16 digits, clean in canContinue passes exactly when 16
        // have been typed.
        account = MullvadAccountNumber.digits(t)
    }

    fun next() = work {
        when (val r = flow.open(account)) {
            is Mv.Err -> error = r.error.words
            is Mv.Ok -> {
                opened = r.value
                // Preselects the first country, or null when there are no relays; hostname null
                // means no particular server is chosen.
                country = MullvadSetup.countries(r.value.list.relays).firstOrNull()?.code
                hostname = null
                stage = Stage.PICK
            }
        }
    }

    fun pickCountry(code: String) {
        country = code
        hostname = null
    }

    fun add() = work { doAdd() }

    private fun doAdd() {
        val o = opened ?: return
        val c = country ?: return
        // With hostname null, flow.choose picks the relay within the country, and the same
        // condition is passed to flow.add.
        val relay = flow.choose(o, c, hostname)
        if (relay == null) {
            error = "That server isn't there any more. Pick another."
            return
        }
        when (val r = flow.add(o, relay, hostname == null)) {
            is Mv.Ok -> onAdded(r.value)
            is Mv.Err -> when (r.error.kind) {
                // Lists the account's devices and moves to DEVICES, where removeThenAdd frees one
                // and retries.
                MvFail.TOO_MANY_DEVICES -> when (val d = flow.devices(o)) {
                    is Mv.Ok -> {
                        devices = d.value
                        stage = Stage.DEVICES
                    }
                    is Mv.Err -> error = d.error.words
                }
                else -> error = r.error.words
            }
        }
    }

    fun removeThenAdd(id: String) {
        val o = opened ?: return
        work {
            when (val r = flow.remove(o, id)) {
                is Mv.Err -> error = r.error.words
                is Mv.Ok -> {
                    // Returns to PICK before retrying, so another TOO_MANY_DEVICES moves back to
                    // DEVICES; doAdd runs inside this same work block.
                    stage = Stage.PICK
                    doAdd()
                }
            }
        }
    }

    fun back(): Boolean {
        stage = when (stage) {
            // No earlier stage exists, so nothing changes and false is returned.
            Stage.ACCOUNT -> return false
            Stage.PICK -> Stage.ACCOUNT
            Stage.DEVICES -> Stage.PICK
        }
        error = null
        return true
    }
}
