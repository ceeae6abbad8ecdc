package com.rentania.upspm.core.visit

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Wire-format guard for [Photo]'s `kind`.
 *
 *  * Encoding: a kind listed in [NEW_KINDS] goes out as `kind: OTHER` with the exact value in
 *    `kindExact`.
 *  * Decoding: the kind is taken from a known `kindExact`, else a known `kind` is kept, else an
 *    unknown `kind` degrades to `OTHER`; `kindExact` is always removed.
 *
 * Everything but `kind` and `kindExact` passes through unchanged.
 */
object PhotoJson : JsonTransformingSerializer<Photo>(Photo.generatedSerializer()) {

    /** Kinds written as `OTHER` plus `kindExact`. */
    private val NEW_KINDS = setOf("UPS_UNIT")
    private val KNOWN = PhotoKind.entries.map { it.name }.toSet()

    /** Encode: a kind in [NEW_KINDS] → `kind: OTHER` + `kindExact: <EXACT>`. */
    override fun transformSerialize(element: JsonElement): JsonElement {
        // Non-objects, or objects without a primitive kind, are passed through as they are.
        val o = element as? JsonObject ?: return element
        val kind = (o["kind"] as? JsonPrimitive)?.content ?: return element
        if (kind !in NEW_KINDS) return element
        return JsonObject(o.toMutableMap().apply {
            // The decode side restores the exact kind from kindExact, so a round trip keeps
            // UPS_UNIT.
            put("kind", JsonPrimitive("OTHER"))
            put("kindExact", JsonPrimitive(kind))
        })
    }

    /** Decode: recover the exact kind from a known `kindExact`, else keep a known `kind`, else
     *  degrade an unknown `kind` to `OTHER`; `kindExact` is dropped. */
    override fun transformDeserialize(element: JsonElement): JsonElement {
        val o = element as? JsonObject ?: return element
        // An unknown kindExact is ignored and decoding falls back to kind.
        val exact = (o["kindExact"] as? JsonPrimitive)?.content?.takeIf { it in KNOWN }
        val name = (o["kind"] as? JsonPrimitive)?.content
        // Order: a known kindExact, then a known kind, then OTHER. If kind is absent and kindExact
        // is unusable, kind stays absent.
        val canonical = exact ?: name?.takeIf { it in KNOWN } ?: if (name != null) "OTHER" else null
        // Returns the element untouched when neither kind nor kindExact needs rewriting.
        if (canonical == name && !o.containsKey("kindExact")) return element  // nothing to change
        return JsonObject(o.toMutableMap().apply {
            remove("kindExact")
            if (canonical != null) put("kind", JsonPrimitive(canonical))
        })
    }
}
