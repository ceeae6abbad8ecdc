/*
 * Edits the string tests of a Visit and returns a changed copy of it, or the same Visit when a
 * lookup or check fails. Every new label is first checked by labelProblem. Renames and combines
 * then pass all note text through rewrite, which uses renameText and, for combines,
 * JarOrder.renumberText. Removals, replacements and combines are recorded in removedStrings, which
 * keep trims to the newest 30. restore and splitBack read those entries back by index or group,
 * and the *Problem functions return the message for the case where the matching edit would be
 * refused.
 */
package com.rentania.upspm.core.visit

object StringEdits {

    const val MAX_LABEL = 12

    /**
     * Matches every character that is not an upper-case letter, a digit, / or -, so replacing
     * matches with nothing strips them.
     */
    private val ALLOWED = Regex("[^A-Z0-9/-]")

    /**
     * Uppercasing runs before the filter, so lower-case letters survive as capitals: " a-1 b "
     * becomes "A-1B".
     */
    fun cleanLabel(s: String): String =
        s.trim().uppercase().replace(ALLOWED, "").take(MAX_LABEL)

    /**
     * Returns the message of the first rule that fails, or null when the label is usable. The
     * duplicate check ignores case and skips the string labelled except, so a string may keep its
     * own name.
     */
    fun labelProblem(v: Visit, label: String, except: String? = null): String? {
        val trimmed = label.trim()
        return when {
            trimmed.isEmpty() -> "Type a name for the string."
            trimmed.length > MAX_LABEL -> "At most $MAX_LABEL letters or numbers."
            // A lower-case letter also fails here because cleanLabel upper-cases it: "a1" cleans
            // to "A1".
            cleanLabel(trimmed) != trimmed -> "Letters, numbers, - and / only, no spaces."
            v.stringTests.any { it.label != except && it.label.equals(trimmed, ignoreCase = true) } ->
                "String $trimmed is already on this visit."
            else -> null
        }
    }

    /**
     * Picks the previous-visit label the string should link to: "-" for none, or "" when label is
     * not on v.
     */
    fun defaultLink(v: Visit, label: String, to: String, previous: Visit?): String {
        val prevLabels = previous?.stringTests.orEmpty().map { it.label }.toSet()
        val t = v.stringTests.find { it.label == label } ?: return ""
        // A previousLabel of "-" ignores historyLabel and only offers the new name, and only when
        // the previous visit had it.
        if (t.previousLabel == "-") return if (to in prevLabels) to else "-"
        val hist = t.historyLabel
        // Otherwise historyLabel wins: with historyLabel "S1", to "S2" and both on the previous
        // visit, the result is "S1".
        return when {
            hist in prevLabels -> hist
            to in prevLabels -> to
            else -> "-"
        }
    }

    /**
     * Renames one string and updates stateOfHealth keys and combinedInto references. When from
     * equals to, the label check is skipped and only the link can change.
     */
    fun rename(
        v: Visit, from: String, to: String, link: String = "",
        carried: List<Visit> = emptyList(),
    ): Visit {
        val t = v.stringTests.find { it.label == from } ?: return v
        if (to != from && labelProblem(v, to, except = from) != null) return v
        // A blank link keeps historyLabel, and a link equal to the new name is stored as "":
        // renaming "A" to "B" with link "B" leaves previousLabel empty.
        val newHist = link.ifBlank { t.historyLabel }.let { if (it == to) "" else it }
        val renamed = t.copy(label = to, previousLabel = newHist)
        // Nothing differs, so v itself comes back and the notes are not touched.
        if (renamed == t) return v
        val pinns = v.stateOfHealth.mapKeys { if (it.key == from) to else it.key }
        val moved = v.copy(
            stringTests = v.stringTests.map { if (it.label == from) renamed else it },
            removedStrings = v.removedStrings.map {
                if (it.combinedInto == from) it.copy(combinedInto = to) else it
            },
            stateOfHealth = pinns,
        )
        // Only the link changed and the text still names the same string, so no rewrite runs.
        if (from == to) return moved
        // The pre-rename v is passed as before, so rewrite judges which note fields are typed from
        // the unchanged state.
        return rewrite(moved, v, carried) { renameText(it, from, to) }
    }

    /**
     * Drops the first string with this label and records it with its list index, so restore can
     * put it back in place. An unknown label returns v.
     */
    fun remove(v: Visit, label: String, at: String, why: String = "removed"): Visit {
        val index = v.stringTests.indexOfFirst { it.label == label }
        if (index < 0) return v
        return v.copy(
            stringTests = v.stringTests.filterIndexed { j, _ -> j != index },
            removedStrings = keep(
                v.removedStrings + RemovedString(v.stringTests[index], at, index, why)
            ),
        )
    }

    fun keepReplaced(before: Visit, after: Visit, at: String): Visit {
        // A string counts only if it was not carried over unchanged and has a jar with impedance
        // or voltage above zero. Matching needs full equality, so a string whose values changed
        // also counts as gone.
        val gone = before.stringTests.withIndex().filter { (_, old) ->
            !old.carriedUnchanged
                && old.jars.any { it.impedanceMilliOhm > 0 || it.voltage > 0.0 }
                && after.stringTests.none { it == old }
        }
        if (gone.isEmpty()) return after
        val replaced = gone.map { (index, old) ->
            RemovedString(old, at, index, "replaced")
        }
        return after.copy(removedStrings = keep(after.removedStrings + replaced))
    }

    /**
     * Checks the label that the restored string would get. An out-of-range index gives its own
     * message.
     */
    fun restoreProblem(v: Visit, index: Int, label: String? = null): String? {
        val removed = v.removedStrings.getOrNull(index) ?: return "That string is no longer on the list."
        return labelProblem(v, label ?: removed.test.label)
    }

    fun restore(v: Visit, index: Int, label: String? = null): Visit {
        val removed = v.removedStrings.getOrNull(index) ?: return v
        // An entry made by a combine undoes the whole combine instead of restoring this one
        // string.
        if (removed.group.isNotBlank()) return splitBack(v, removed.group)
        val wanted = label ?: removed.test.label
        if (labelProblem(v, wanted) != null) return v
        val back = if (wanted == removed.test.label) removed.test
        else removed.test.copy(label = wanted)
        val tests = v.stringTests.toMutableList()
        // The stored position is clamped: position 5 on a 3-string list inserts at the end.
        tests.add(removed.position.coerceIn(0, tests.size), back)
        return v.copy(
            stringTests = tests,
            removedStrings = v.removedStrings.filterIndexed { j, _ -> j != index },
        )
    }

    /**
     * Refuses the split when a string from the group has a label, ignoring case, that is now used
     * by any string other than the combined one, since splitBack takes the combined one out.
     */
    fun splitBackProblem(v: Visit, group: String): String? {
        val removals = v.removedStrings.filter { it.group == group }
        if (removals.isEmpty()) return "That combine is no longer on the list."
        // combine writes all entries of a group together, so the first entry's combinedInto names
        // the joined string.
        val combined = removals.first().combinedInto
        val onVisit = v.stringTests.filter { it.label != combined }
        return removals.firstNotNullOfOrNull { r ->
            if (onVisit.any { it.label.equals(r.test.label, ignoreCase = true) })
                "String ${r.test.label} is on the visit again. Rename it first."
            else null
        }
    }

    /**
     * Puts the original strings back in place of the combined one. The group's entries are swapped
     * for one "split" entry that holds the combined string.
     */
    fun splitBack(v: Visit, group: String): Visit {
        if (splitBackProblem(v, group) != null) return v
        val removals = v.removedStrings.filter { it.group == group }
        val combined = removals.first().combinedInto
        val combinedTest = v.stringTests.find { it.label == combined }
        val tests = v.stringTests.filter { it.label != combined }.toMutableList()
        // Ascending order lets each saved index land as before: originals at 1 and 2, inserted at
        // 1 then 2, sit side by side again.
        for (r in removals.sortedBy { it.position }) {
            tests.add(r.position.coerceIn(0, tests.size), r.test)
        }
        val tracking = keep(
            v.removedStrings.filter { it.group != group } +
                listOfNotNull(combinedTest?.let {
                    RemovedString(it, removals.first().removedAt, v.stringTests.indexOf(it), "split")
                })
        )
        return v.copy(stringTests = tests, removedStrings = tracking)
    }

    /**
     * Joins two strings under label and records both originals under group, so splitBack can undo
     * the join.
     */
    fun combine(
        v: Visit, first: String, second: String, label: String, at: String,
        group: String, carried: List<Visit> = emptyList(),
    ): Visit {
        val a = v.stringTests.find { it.label == first } ?: return v
        val b = v.stringTests.find { it.label == second } ?: return v
        if (first == second) return v
        val without = v.stringTests.filter { it.label != first && it.label != second }
        // The check runs without both originals, so label may reuse first or second.
        if (labelProblem(v.copy(stringTests = without), label) != null) return v

        // Jars of the second string are numbered on after those of the first.
        val aBlocks = a.jars.sortedBy { it.jar }
        val bBlocks = b.jars.sortedBy { it.jar }
        val aMap = aBlocks.withIndex().associate { it.value.jar to it.index + 1 }
        // With a at jars 1-4 and b at jars 1-3, aMap is 1→1 … 4→4 and bMap is 1→5, 2→6, 3→7.
        val bMap = bBlocks.withIndex().associate { it.value.jar to aBlocks.size + it.index + 1 }

        // The earliest time is picked by comparing the texts.
        val times = listOf(a.testedAt, b.testedAt).filter { it.isNotBlank() }
        // Bank and layout come from first. The reference impedance falls back to second's when
        // first's is not above zero. Replacements whose jar is not in their string's jars are
        // dropped.
        val joined = StringTest(
            label = label,
            testerBank = a.testerBank,
            testedAt = times.minOrNull().orEmpty(),
            referenceImpedanceMilliOhm =
                a.referenceImpedanceMilliOhm.takeIf { it > 0 } ?: b.referenceImpedanceMilliOhm,
            jars = aBlocks.map { it.copy(jar = aMap.getValue(it.jar)) } +
                bBlocks.map { it.copy(jar = bMap.getValue(it.jar)) },
            replacements = a.replacements.mapNotNull { r -> aMap[r.jar]?.let { r.copy(jar = it) } } +
                b.replacements.mapNotNull { r -> bMap[r.jar]?.let { r.copy(jar = it) } },
            layoutColumns = a.layoutColumns,
            layoutSnake = a.layoutSnake,
            previousLabel = if (a.historyLabel == label) "" else a.historyLabel,
            parts = combinePartsOf(a, aMap) + combinePartsOf(b, bMap),
        )

        val aIndex = v.stringTests.indexOf(a)
        val bIndex = v.stringTests.indexOf(b)
        // Comparing by identity removes exactly the two objects found, even if another string is
        // equal to one of them.
        val others = v.stringTests.filter { it !== a && it !== b }.toMutableList()
        // The joined string takes the earlier of the two old positions.
        others.add(minOf(aIndex, bIndex).coerceIn(0, others.size), joined)

        val healthKept = v.stateOfHealth.filterKeys { it != first && it != second }
        // Only first's state of health carries over, under the new label; second's is dropped.
        val healths = healthKept + listOfNotNull(v.stateOfHealth[first]?.let { label to it })

        val out = rewrite(
            v.copy(
                stringTests = others,
                removedStrings = keep(
                    v.removedStrings +
                        RemovedString(a, at, aIndex, "combined", group, label) +
                        RemovedString(b, at, bIndex, "combined", group, label)
                ),
                stateOfHealth = healths,
            ),
            v, carried,
        ) {
            // Jar numbers are rewritten while the text still carries the old labels, which
            // renumberText receives. Only then are both labels renamed to label.
            JarOrder.renumberText(JarOrder.renumberText(it, first, aMap), second, bMap)
                .let { s -> if (second != label) renameText(s, second, label) else s }
                .let { s -> if (first != label) renameText(s, first, label) else s }
        }
        return out
    }

    /**
     * A string with no parts becomes one part spanning its renumbered jars, or 0 to 0 when it has
     * none. Existing parts get their end jars remapped, keeping any number not in the map.
     */
    private fun combinePartsOf(t: StringTest, map: Map<Int, Int>): List<StringPart> =
        if (t.parts.isEmpty()) listOf(
            StringPart(t.testerBank, t.testedAt, map.values.minOrNull() ?: 0, map.values.maxOrNull() ?: 0, t.label)
        ) else t.parts.map {
            it.copy(firstJar = map[it.firstJar] ?: it.firstJar, lastJar = map[it.lastJar] ?: it.lastJar)
        }

    /**
     * Returns the first adjacent pair of non-empty strings that looks like one string split in
     * two, or null.
     */
    fun combineHint(v: Visit, previous: Visit?): Pair<String, String>? {
        val prevSizes = previous?.stringTests.orEmpty()
            .map { it.jars.size }.filter { it > 0 }
        // planned is the most common jar count on the previous visit. It falls back to the unit's
        // jarsPerString when that is above zero, and is null otherwise.
        val planned = prevSizes.groupingBy { it }.eachCount()
            .maxByOrNull { it.value }?.key
            ?: v.unit.battery.jarsPerString.takeIf { it > 0 }
        val fields = v.stringTests.filter { it.jars.isNotEmpty() }
        for (i in 0 until fields.size - 1) {
            val a = fields[i]
            val b = fields[i + 1]
            val aJars = a.jars.map { it.jar }
            val bJars = b.jars.map { it.jar }
            // A string at jars 1-12 followed by one at 13-24 counts as numbered on.
            val numberedOn = aJars.min() == 1 && bJars.min() == aJars.max() + 1
            // With planned 24, two strings of 12 jars qualify whatever their numbering.
            val adds = planned != null
                && a.jars.size < planned && b.jars.size < planned
                && a.jars.size + b.jars.size == planned
            if (numberedOn || adds) return a.label to b.label
        }
        return null
    }

    /**
     * Older entries drop off the front, which shifts the indices that restore and restoreProblem
     * take.
     */
    private fun keep(list: List<RemovedString>): List<RemovedString> = list.takeLast(30)

    // Applies a text change to every note on the visit; note fields the user typed stay theirs.
    private fun rewrite(
        visit: Visit, before: Visit, siteVisits: List<Visit>,
        swap: (String) -> String,
    ): Visit {
        val yours = visit.serviceNotes
        // Typed fields are read from before, the visit as it was ahead of the edit, together with
        // siteVisits.
        val typed = NotesOwner.typed(before, siteVisits, emptyMap())
        // Untyped fields whose text the swap changes get the swapped text pinned in notesWritten,
        // overriding any entry already there.
        val manual = NotesOwner.FIELDS.filter { field ->
            field !in typed && NotesOwner.text(visit, field).let { it.isNotBlank() && swap(it) != it }
        }
        return visit.copy(
            actionRequired = swap(visit.actionRequired),
            customerRecommendations = swap(visit.customerRecommendations),
            serviceNotes = yours.copy(
                inspection = swap(yours.inspection),
                measurements = swap(yours.measurements),
                batteries = swap(yours.batteries),
                checklist = swap(yours.checklist),
                outlook = swap(yours.outlook),
                events = swap(yours.events),
            ),
            notesWritten = visit.notesWritten.mapValues { swap(it.value) } +
                manual.associateWith { swap(NotesOwner.text(visit, it)) },
            sectionIssues = visit.sectionIssues.mapValues { swap(it.value) },
            findings = visit.findings.map {
                // Findings that came from another visit keep their text.
                if (it.originVisitId.isNotBlank() && it.originVisitId != visit.id) it
                else it.copy(title = swap(it.title), detail = swap(it.detail))
            },
            suggestions = visit.suggestions.map { s ->
                if (s.kind != "notes") s else s.copy(values = s.values.mapValues { swap(it.value) })
            },
        )
    }

    // Renames a label only where it stands in a list after "string"/"strings".
    fun renameText(text: String, from: String, to: String): String {
        // Blank input or a no-op rename returns the text unchanged.
        if (text.isBlank() || from.isBlank() || from == to) return text
        val out = StringBuilder()
        var at = 0
        // From "B" to "D", "Strings A, B and C" becomes "Strings A, D and C". A bare "B" outside
        // such a list stays as it is.
        for (m in listMark.findAll(text)) {
            // Skips a marker already swallowed by the previous list.
            if (m.range.first < at) continue
            var index = m.range.last + 1
            out.append(text, at, index)
            while (true) {
                val tok = token.matchAt(text, index) ?: break
                // Only an exact, case-sensitive token match is replaced.
                out.append(if (tok.value == from) to else tok.value)
                index = tok.range.last + 1
                val back = separator.matchAt(text, index) ?: break
                val next = token.matchAt(text, back.range.last + 1) ?: break
                // A lower-case word after a separator ends the list, so in "strings A and checked"
                // the " and checked" part is copied unchanged.
                if (next.value.first().isLowerCase()) break
                out.append(back.value)
                index = back.range.last + 1
            }
            at = index
        }
        out.append(text, at, text.length)
        return out.toString()
    }

    /**
     * \b keeps the marker from matching inside a longer word such as "substring".
     */
    private val listMark = Regex("""\b[Ss]trings?\s+""")
    private val token = Regex("[A-Za-z0-9][A-Za-z0-9/-]*")
    /**
     * A separator is a comma with an optional "and" or "&", a spaced "and", or "&".
     */
    private val separator = Regex(""",\s*(?:and\s+|&\s+)?|\s+and\s+|\s*&\s*""")
}
