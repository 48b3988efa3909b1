/*
 * Reads what a calling build says about itself in the JSON argument of its call: an optional
 * "edition" object with the name it goes by and whether it wants the caretaker asked, e.g.
 * {"edition": {"name": "ZalvoTix Lite", "ask": false}}. Nothing here is trusted: the name is only
 * shown when the package manager has no label, and the declaration can only waive a review.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

object EditionWire {
    /** What the caller declared; [NONE] when it declared nothing. */
    data class Declared(val name: String? = null, val ask: Boolean = true)

    val NONE = Declared()

    /** Malformed or missing arguments read as [NONE]. */
    fun parse(arg: String?): Declared {
        if (arg.isNullOrBlank()) return NONE
        val root = runCatching { Json.parseToJsonElement(arg) }.getOrNull() as? JsonObject ?: return NONE
        val e = root["edition"] as? JsonObject ?: return NONE
        val name = (e["name"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            ?.trim()?.take(60)?.takeIf { it.isNotEmpty() }
        val ask = (e["ask"] as? JsonPrimitive)?.booleanOrNull ?: true
        return Declared(name, ask)
    }
}
