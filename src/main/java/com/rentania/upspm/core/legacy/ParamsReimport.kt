package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.visit.UnitRecords
import com.rentania.upspm.core.visit.UnitSnapshot
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson

/**
 * Re-import of a legacy report into an existing visit: narrows the parameters to the fresh
 * import, reports what that leaves behind, and tells which identity fields differ.
 */
object ParamsReimport {

    /** How a leftover value relates to the freshly imported document. */
    enum class Lost {
        /** The value is still present under another parameter of the fresh import. */
        MOVED,
        /** The value is a unit cell. */
        UNIT,
        /** The value looks like a label. */
        LABEL,
        /** Letters and no digits, but not a label, e.g. a caption or section heading. */
        HEADING,
        /** Running prose of six words or more. */
        TEXT,
        /** Written in a cell of the printed tables. */
        IN_TABLE,
        /** Found among the values given as printed beside the tables. */
        BESIDE,
        /** Anything else. */
        READING
    }

    /** Words a short reading is made of. */
    private val reading =
        Regex(
            "^(ok|yes|no|y|n|on|off|normal|lead|lag|leading|lagging|n/?a|na|none|good|pass(ed)?|fail(ed)?|open|closed|float|charged|charging|discharging|online|offline|inverter|bypass|low|high|alarm)$",
            RegexOption.IGNORE_CASE
        )

    /** Trims and collapses whitespace, so comparisons ignore spacing. */
    private fun squash(s: String) = s.trim().replace(Regex("\\s+"), " ")

    /** Every cell text of the visit's captured parameter tables, whitespace squashed. */
    fun printedCells(v: Visit): Set<String> =
        (v.parameterTablesXml + v.legacyParameterTableXml)
            .flatMap { LegacyTables.cellTexts(it).flatten() }
            .map(::squash).toSet()

    /** True if the value appears in one of the printed cells. */
    fun printed(v: Visit, value: String, cells: Set<String> = printedCells(v)): Boolean =
        cells.contains(squash(value))

    /**
     * Takes the fresh parameters, tables and parameter layout into the old visit. A parameter
     * source is kept only where the fresh value is the old one and the source is not blank.
     */
    fun narrow(old: Visit, fresh: Visit): Visit =
        old.copy(
            unit = old.unit.copy(parameterLayout = fresh.unit.parameterLayout),
            parameters = fresh.parameters,
            parameterSources = old.parameterSources.filter { (k, s) ->
                fresh.parameters[k] != null && fresh.parameters[k] == old.parameters[k] && s.isNotBlank()
            },
            parameterTablesXml = fresh.parameterTablesXml,
            legacyParameterTableXml = fresh.legacyParameterTableXml
        )

    /** True when narrowing changed anything, that is a visit that needs saving. */
    fun changed(old: Visit, narrowed: Visit) =
        VisitJson.encode(old) != VisitJson.encode(narrowed)

    /**
     * Old parameter values that the fresh import does not carry under the same key, each
     * with its original value and what kind of value it is.
     */
    fun lost(
        old: Visit,
        fresh: Visit,
        besides: Set<String> = emptySet()
    ): Map<String, Pair<String, Lost>> {
        // Trimmed, non-empty fresh values, whatever their key; an old value found here is classed
        // MOVED.
        val now = fresh.parameters.values.map(String::trim).filter(String::isNotEmpty).toSet()
        // Lazy, so the fresh tables are parsed only when some leftover value reaches a table
        // check.
        val tableText by lazy { printedCells(fresh) }
        return buildMap {
            for ((k, v0) in old.parameters) {
                val v = v0.trim()
                // Blank old values and values unchanged under the same key are not reported. A key
                // missing from the fresh import compares null against the value, so it is
                // reported.
                if (v.isEmpty() || fresh.parameters[k]?.trim() == v) continue
                put(
                    k, v0 to when {
                        // MOVED is tested first, so a value the fresh import still carries is
                        // never classed UNIT or LABEL.
                        v in now -> Lost.MOVED
                        ParameterLayouts.isUnitCell(v) -> Lost.UNIT
                        // Reading words skip the heading test below. Otherwise "OK" or "bypass"
                        // (letters, no digits) would be classed HEADING.
                        v.matches(reading) ->
                            when {
                                squash(v) in tableText -> Lost.IN_TABLE
                                squash(v) in besides -> Lost.BESIDE
                                else -> Lost.READING
                            }
                        // HEADING is tested before TEXT, so TEXT only catches prose with a digit.
                        // For example, "Battery 3 replaced at next visit" has a digit and splits
                        // into 6 words, so it is TEXT.
                        ParameterLayouts.looksLikeLabel(v).not() ->
                            when {
                                v.none(Char::isDigit) && v.any(Char::isLetter) ->
                                    Lost.HEADING
                                v.split(Regex("\\s+")).size >= 6 -> Lost.TEXT
                                // Squashed on both sides, because the cells in tableText are
                                // squashed too.
                                squash(v) in tableText -> Lost.IN_TABLE
                                squash(v) in besides -> Lost.BESIDE
                                else -> Lost.READING
                            }
                        else -> Lost.LABEL
                    }
                )
            }
        }
    }

    /** Names of the identity fields that differ between the old and the fresh visit. */
    fun identityChanges(old: Visit, fresh: Visit): List<String> = buildList {
        if (fresh.id != old.id) add("id")
        if (fresh.unitId != old.unitId) add("unitId")
        if (fresh.site != old.site) add("site")
        // The unit id and parameter layout are ignored, since narrowing replaces the layout
        // anyway.
        if (fresh.unit.copy(id = old.unit.id, parameterLayout = old.unit.parameterLayout) != old.unit)
            add("unit")
        // A serial change also changes the unit, so it adds both "unit" and "serial".
        if (fresh.unit.serialNumber != old.unit.serialNumber) add("serial")
        if (fresh.jobNumber != old.jobNumber) add("job")
        // A blank fresh start date counts as unchanged.
        if (fresh.startedAt.ifBlank { old.startedAt } != old.startedAt) add("date")
        if (fresh.checklist != old.checklist) add("checklist")
        if (fresh.serviceNotes != old.serviceNotes
            || fresh.customerRecommendations != old.customerRecommendations
            || fresh.actionRequired != old.actionRequired) add("notes")
        if (fresh.stringTests != old.stringTests) add("strings")
        // Listed whenever the old visit has photos, whatever the fresh one holds.
        if (old.photos.isNotEmpty()) add("photos")
    }

    /** The visit encoded without its parameters, parameter tables and parameter layout. */
    fun identity(v: Visit): String =
        VisitJson.encode(
            v.copy(
                unit = v.unit.copy(parameterLayout = ""),
                parameters = emptyMap(),
                parameterSources = emptyMap(),
                legacyParameterTableXml = "",
                parameterTablesXml = emptyList()
            )
        )

    /** The unit's new parameter layout after this visit, or null if it stays the same. */
    fun unitLayout(existing: UnitSnapshot?, v: Visit, tabletVisitOfJob: () -> Boolean): String? {
        if (existing == null) return null
        // Null from UnitRecords.next means the unit record is not advanced, so there is no new
        // layout.
        val next = UnitRecords.next(existing, v, tabletVisitOfJob) ?: return null
        return next.unit.parameterLayout.takeIf { it != existing.unit.parameterLayout }
    }

    /** The file name the visit was imported from, or one built from the visit. */
    fun fileName(old: Visit): String =
        old.dropboxSourcePath.substringAfterLast('/')
            .ifBlank { VisitJson.reportBaseName(old) + ".docx" }
}
