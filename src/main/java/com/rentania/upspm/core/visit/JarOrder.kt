package com.rentania.upspm.core.visit

/** Reorder helpers for the jars of one String Test: the jars are renumbered and the visit's own
 *  text that names a changed jar number is rewritten to follow. */
object JarOrder {

    /** Old jar number -> new 1-based jar number, for the jars listed in their new [order]. */
    fun numbering(order: List<Int>): Map<Int, Int> = order.withIndex().associate { (i, jar) -> jar to i + 1 }

    /** Move the jar at [from] to [to], indices into the current list. */
    fun moved(order: List<Int>, from: Int, to: Int): List<Int> {
        // An out-of-range from returns the same list, while an out-of-range to is clamped below.
        if (from !in order.indices) return order
        val out = order.toMutableList()
        val item = out.removeAt(from)
        // After removeAt the list is one shorter, so to is clamped to 0..size: moved([1, 2, 3], 0,
        // 5) gives [2, 3, 1].
        out.add(to.coerceIn(0, out.size), item)
        return out
    }

    /** Renumbers the [label] string so its jars follow [order]; delegates to [renumber]. */
    fun reorder(visit: Visit, label: String, order: List<Int>, carried: List<Visit> = emptyList()): Visit =
        renumber(visit, label, numbering(order), carried)

    /**
     * Apply an explicit old -> new [mapping] to the [label] string:
     *  1. validate the mapping is a bijection over the current jar numbers (abort otherwise)
     *  2. renumber the jars (the list is re-sorted by the new number)
     *  3. renumber this visit's jar replacements
     *  4. renumber jar mentions in the visit's notes, issues, findings and note suggestions
     *  5. return the updated visit
     */
    fun renumber(
        visit: Visit,
        label: String,
        mapping: Map<Int, Int>,
        carried: List<Visit> = emptyList()
    ): Visit {
        // An unknown label leaves the visit unchanged.
        val t = visit.stringTests.firstOrNull { it.label == label } ?: return visit

        // Step 1: bijection guards. Unknown numbers, missing numbers, duplicates, and non-unique
        // targets are merges/collisions, not renumbers - leave the visit untouched.
        val currentNumbers = t.jars.map { it.jar }
        // Duplicate jar numbers make old to new ambiguous, so the visit is returned unchanged.
        if (currentNumbers.distinct().size != currentNumbers.size) return visit
        if (mapping.keys != currentNumbers.toSet()) return visit
        if (mapping.values.toSet().size != mapping.size) return visit
        // An identity mapping returns the same visit instance.
        if (mapping.all { it.key == it.value }) return visit // nothing actually moved

        // Step 2: jar numbers, re-sorted ascending by their new number.
        val newJars = t.jars.map { it.copy(jar = mapping.getValue(it.jar)) }.sortedBy { it.jar }

        // Step 3: only replacements recorded on this visit follow the renumber; an unknown number stays.
        val newReplacements = t.replacements.map { r ->
            if (isThisVisits(r, visit)) r.copy(jar = mapping[r.jar] ?: r.jar) else r
        }
        val updated = t.copy(jars = newJars, replacements = newReplacements)

        val mp: (String) -> String = { renumberText(it, label, mapping) }

        // Step 4: notes fields the user hasn't typed whose app-written text names a changed jar.
        val typed = NotesOwner.typed(visit, carried, emptyMap())
        // Computed from the unchanged visit, and only for fields whose text would actually change
        // under the mapping.
        val appOwned = NotesOwner.FIELDS.filter { k ->
            k !in typed && NotesOwner.text(visit, k).let { it.isNotBlank() && mp(it) != it }
        }

        val serviceNotes = visit.serviceNotes.let { n ->
            n.copy(
                inspection = mp(n.inspection),
                measurements = mp(n.measurements),
                batteries = mp(n.batteries),
                checklist = mp(n.checklist),
                outlook = mp(n.outlook),
                events = mp(n.events)
            )
        }
        val actionRequired = mp(visit.actionRequired)
        val customerRecommendations = mp(visit.customerRecommendations)
        // Map plus lets the right side win, so app-owned fields override any mapped notesWritten
        // entry with the same key.
        val notesWritten = visit.notesWritten.mapValues { mp(it.value) } +
            appOwned.associateWith { mp(NotesOwner.text(visit, it)) }
        val sectionIssues = visit.sectionIssues.mapValues { mp(it.value) }
        // Findings carried in from another visit keep their text.
        val findings = visit.findings.map { f ->
            if (f.originVisitId.isNotBlank() && f.originVisitId != visit.id) f
            else f.copy(title = mp(f.title), detail = mp(f.detail))
        }
        // Only suggestions of kind "notes" have their values rewritten.
        val suggestions = visit.suggestions.map { s ->
            if (s.kind != "notes") s else s.copy(values = s.values.mapValues { (_, v) -> mp(v) })
        }

        return visit.copy(
            actionRequired = actionRequired,
            customerRecommendations = customerRecommendations,
            notesWritten = notesWritten,
            serviceNotes = serviceNotes,
            stringTests = visit.stringTests.map { if (it.label == label) updated else it },
            sectionIssues = sectionIssues,
            findings = findings,
            suggestions = suggestions
        )
    }

    /** A replacement belongs to [visit] if it carries the visit's id, or, with no id, was made on the
     *  visit's start date. */
    fun isThisVisits(r: JarReplacement, visit: Visit): Boolean =
        r.visitId == visit.id ||
            (r.visitId.isBlank() && visit.startedAt.length >= 10 && r.at.take(10) == visit.startedAt.take(10))

    /** Renumbers jar mentions of the form "String <label>, battery|jar N" (case-insensitive) by [mapping];
     *  numbers not in the mapping are left as they are. */
    fun renumberText(text: String, label: String, mapping: Map<Int, Int>): String {
        // Blank text or a blank label is returned as given.
        if (text.isBlank() || label.isBlank()) return text
        val pattern = Regex(
            """(\bString\s+${Regex.escape(label)},?\s+(?:battery|jar)\s+)(\d+)\b""",
            RegexOption.IGNORE_CASE
        )
        // replace scans the text once, so a swap such as {1 to 2, 2 to 1} turns "String A, jar 1 /
        // String A, jar 2" into "jar 2 / jar 1" without re-mapping the new numbers.
        return pattern.replace(text) { m ->
            val old = m.groupValues[2].toIntOrNull()
            if (old == null || old !in mapping) m.value
            else m.groupValues[1] + mapping.getValue(old)
        }
    }
}
