package com.rentania.upspm.core.generex

import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.GenerexCapture
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory

/**
 * Flattens a parsed [BacsPage] into battery-string tests, ready to be put into
 * a visit.
 *
 * Strings are lettered A, B, C… (Z for the 26th and any after it), jars
 * sorted by jar number.
 */
object BacsToStrings {

    /** The checklist item a live BACS result writes its comment against. */
    const val CHECKLIST_ITEM = "batt_test"

    /** The comment written on that checklist item. */
    const val CHECKLIST_COMMENT = "Generex"

    /**
     * One test per page string, in page order. Index 25 and above all clamp to Z, so the 27th
     * string and later share the label Z. The tester bank counts up from 101. A jar with no resistance or
     * voltage reading gets 0.0.
     */
    fun strings(
        page: BacsPage,
        visit: Visit,
        previous: Visit?,
        testedAt: String,
    ): List<StringTest> = page.strings.mapIndexed { idx, s ->
        val label = ('A' + idx.coerceIn(0, 25)).toString()
        val ref = VisitFactory.referenceFor(visit.unit, previous, label, idx)
        StringTest(
            label = label,
            testerBank = 101 + idx,
            testedAt = testedAt,
            referenceImpedanceMilliOhm = ref,
            jars = s.rows.sortedBy { it.no }.map { jar ->
                JarResult(
                    jar = jar.no,
                    impedanceMilliOhm = jar.ri?.number ?: 0.0,
                    voltage = jar.volts?.number ?: 0.0,
                )
            },
        )
    }

    /**
     * Writes a BACS read into a copy of [visit]: string tests with the same
     * labels are replaced, and blank battery fields are filled from the page.
     */
    fun apply(
        visit: Visit,
        page: BacsPage,
        previous: Visit?,
        now: String,
        capture: GenerexCapture = visit.generexCapture,
    ): Visit {
        // Built first because strings, jarsPerString and totalQuantity fall back to these tests
        // when the battery leaves them at zero.
        val tests = strings(page, visit, previous, now)

        val battery = visit.unit.battery
        // The type field may start with the manufacturer's name.
        val makeMaker = page.info(BacsInfo.Key.MANUFACTURER)
        val typeRaw = page.info(BacsInfo.Key.TYPE)
        // The prefix check ignores case. For example, maker "Ab" and type "AB 12-7" give "12-7". A
        // blank maker leaves the type unchanged.
        val type = if (makeMaker.isNotBlank() && typeRaw.startsWith(makeMaker, true)) {
            typeRaw.substring(makeMaker.length).trim()
        } else {
            typeRaw
        }
        val installed = usDate(page.info(BacsInfo.Key.INSTALLATION_DATE))
        // "12 Ah" -> 12.0
        val ahText = page.info(BacsInfo.Key.CAPACITY)
        // "12.5 Ah" gives 12.5 and "12Ah" gives 12.0. With no match the value is null, so ampHours
        // stays as it was.
        val ah = Regex("""(\d+(?:\.\d+)?)\s*Ah""", RegexOption.IGNORE_CASE)
            .find(ahText)?.groupValues?.get(1)?.toDoubleOrNull()

        // Fields already set on the battery always win. Only blank strings, zero counts and a null
        // ampHours take values from the page.
        val newBattery = battery.copy(
            model = battery.model.ifBlank { type },
            // Only fill the make when the model does not already carry it.
            make = battery.make.ifBlank {
                // Checks the model as it will be after filling. If a kept model already starts
                // with the maker, make stays blank.
                if (makeMaker.isNotBlank() && battery.model.ifBlank { type }.startsWith(makeMaker, true)) "" else makeMaker
            },
            strings = if (battery.strings > 0) battery.strings else tests.size,
            jarsPerString = if (battery.jarsPerString > 0) battery.jarsPerString
                else tests.maxOfOrNull { it.jars.size } ?: 0,
            totalQuantity = if (battery.totalQuantity > 0) battery.totalQuantity
                else tests.sumOf { it.jars.size },
            installedOn = battery.installedOn.ifBlank { installed },
            ampHours = battery.ampHours ?: ah,
        )

        // Marks the battery-test item with the Generex comment.
        val checklist = visit.checklist.let { list ->
            val existing = list.firstOrNull { it.itemId == CHECKLIST_ITEM }
            when {
                existing == null -> list + ChecklistEntry(CHECKLIST_ITEM, CHECKLIST_COMMENT)
                // A comment that already mentions Generex is kept word for word.
                existing.comment.contains("generex", ignoreCase = true) -> list
                else -> list.map {
                    // Every entry with this item id is overwritten, not just the first.
                    if (it.itemId == CHECKLIST_ITEM) it.copy(comment = CHECKLIST_COMMENT) else it
                }
            }
        }

        val flags = visit.headerFlags.let {
            // An existing monitor name is never replaced; only a missing or blank flag is set.
            if (it["batt_monitor"].isNullOrBlank()) {
                it + ("batt_monitor" to "Generex BACS")
            } else {
                it
            }
        }

        // Old tests whose label the page also has are dropped, and the rest are kept. Several page
        // tests labelled Z all survive.
        return visit.copy(
            unit = visit.unit.copy(battery = newBattery),
            headerFlags = flags,
            checklist = checklist,
            stringTests = (visit.stringTests.filter { it.label !in tests.map { t -> t.label }.toSet() } + tests)
                .sortedBy { it.label },
            generexPulledAt = now,
            generexCapture = capture,
        )
    }

    /** "dd.mm.yyyy" becomes "mm/dd/yyyy"; anything else is returned trimmed. */
    fun usDate(s: String): String {
        val m = Regex("""^(\d{1,2})\.(\d{1,2})\.(\d{4})$""").find(s.trim()) ?: return s.trim()
        val (d, mo, y) = m.destructured
        // Day and month are padded to two digits, so day 5 and month 3 give "03/05/" followed by
        // the year.
        return "%02d/%02d/%s".format(mo.toInt(), d.toInt(), y)
    }
}
