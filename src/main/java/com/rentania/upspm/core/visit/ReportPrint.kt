package com.rentania.upspm.core.visit

import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import kotlin.collections.emptySet

/** Report fingerprinting and the header names used with it. */
object ReportPrint {
    const val GENERATED_AT_HEADER = "X-Generated-At"
    const val PRINT_HEADER = "X-Report-Print"

    /**
     * SHA-256 of the visit's [VisitJson] encoding, taken after incidental fields
     * are blanked and the photos are sorted by id with two of their fields cleared,
     * so that changes to those fields alone don't change the fingerprint.
     */
    fun fingerprint(v: Visit): String {
        // Sorting by id makes the fingerprint independent of photo order. The sort is stable, so
        // photos sharing an id keep their original relative order, which can still change the
        // hash.
        val photos =
            v.photos.sortedBy { it.id }.map {
                // Only these two fields are cleared. Any other photo change, such as adding or
                // removing a photo, still changes the fingerprint.
                it.copy(file = "", aiReadAt = "")
            }
        // Positional copy: the listed literals replace incidental fields, every
        // other property keeps the visit's own value.
        val meaningful =
            v.copy(
                v.component1(),
                v.component2(),
                v.component3(),
                v.component4(),
                v.component5(),
                v.component6(),
                "",
                v.component8(),
                v.component9(),
                emptyList(),
                v.component11(),
                v.component12(),
                v.component13(),
                v.component14(),
                v.component15(),
                v.component16(),
                v.component17(),
                v.component18(),
                v.component19(),
                v.component20(),
                v.component21(),
                emptyMap(),
                v.component23(),
                v.component24(),
                v.component25(),
                false,
                emptySet(),
                emptyMap(),
                false,
                "",
                "",
                "",
                "",
                "",
                v.component35(),
                "",
                v.component37(),
                v.component38(),
                v.component39(),
                v.component40(),
                v.component41(),
                v.component42(),
                v.component43(),
                "",
                "",
                "",
                "",
                "",
                0,
                "",
                "",
                "",
                "",
                "",
                "",
                emptyList(),
                null,
                photos,
                emptyList(),
                v.component60(),
                v.component61(),
                v.component62(),
                v.component63(),
                v.component64(),
                v.component65(),
                v.component66(),
                v.component67(),
                v.component68(),
                v.component69(),
                emptyList(),
                v.component71(),
                null,
                v.component73(),
            )
        // UTF-8 is fixed so the bytes don't depend on the platform charset. The result also
        // depends on the positional copy matching Visit's constructor order. A same-typed
        // parameter inserted or moved there still compiles but blanks a different field.
        return VisitFiles.sha256(VisitJson.encode(meaningful).toByteArray(Charsets.UTF_8))
    }
}
