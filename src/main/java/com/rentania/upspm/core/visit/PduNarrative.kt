package com.rentania.upspm.core.visit

/**
 * PduNarrative — the PDU report's draft text, assembled from what was actually entered
 * (the units, each one's readings and health).
 *
 * A PDU has no batteries, so the facts handed on with the draft say so.
 */
object PduNarrative {

    // Spread of the output phase currents, in percent of their average, above which the
    // panels are called uneven.
    const val UNEVEN_PERCENT = 25.0

    fun draft(visit: Visit, previous: Visit?, typedAction: String?): Narrative.Draft {
        val f = mutableListOf<String>()
        val sections = Pdu.sectionsOf(visit)
        val many = sections.size
        val units = Pdu.theUnits(many)
        val issues = visit.sectionIssues.mapValues { it.value.trim() }
            .filterValues { it.isNotBlank() }

        // What was there, from what was entered.
        f += "Equipment: ${if (many == 1) "" else many.toString()} (power distribution units); there are no batteries"
        sections.forEachIndexed { i, s ->
            val serial = if (s.serial.isNotBlank()) ", serial ${s.serial}" else ""
            val place = if (s.location.isNotBlank()) ", ${s.location}" else ""
            f += "${i + 1}: ${s.title(i)}$serial$place"
        }

        val listed = NarrativeChecks.handListed(visit, previous)

        // The inspection: anything that needs attention, then the thermal scan.
        val positives = mutableListOf<String>()
        issues["inspection"]?.let { positives += it.trimEnd('.') }
        sections.forEachIndexed { i, s ->
            if (s.needsAttention) {
                positives += "${s.title(i)}${s.notes.trim()
                    .takeIf { it.isNotBlank() }?.let { ": ${it.trimEnd('.')}" } ?: " needs attention"}"
            }
        }
        positives.forEach { f += "Inspection issue: $it" }

        // "No problems" is only said when nothing calls for work: no open finding, no typed
        // action that says something, and no hand-listed problem.
        val asksWork = visit.findings.any { it.isOpen && it.title.isNotBlank() }
            || typedAction?.let { it.isNotBlank() && !Narrative.saysNothing(it) } == true
            || listed.any { it.problem }

        val opening = when {
            positives.isNotEmpty() ->
                "Visual inspection found: ${positives.joinToString("; ")}."
            !asksWork -> "A visual inspection of $units and the surrounding area was carried out, and no problems were found."
            else -> "A visual inspection of $units and the surrounding area was carried out."
        }

        val scanned = visit.photos.any { it.kind == PhotoKind.INFRARED }
        val thermal = if (!scanned) ""
        else {
            val named = sections.mapIndexedNotNull { i, s ->
                s.title(i).takeIf { visit.photos.any { ph -> ph.kind == PhotoKind.INFRARED && ph.pduId == s.id } }
            }
            if (named.isNotEmpty()) f += "Infrared images taken of: ${named.joinToString(", ")}"
            // Left out when the thermal item was hand-listed; the checks speak of it then.
            val tested = listed.any { it.itemId == "pdu_thermal" }
            if (tested) ""
            else {
                f += "Thermal scan: no unusual hot spots"
                "Thermal scanning did not reveal any unusual hot spots."
            }
        }
        val inspection = listOf(opening, thermal).filter { it.isNotBlank() }.joinToString(" ")

        // The readings. A unit that can only list its loads is spoken of as nameplate
        // details, never as readings.
        val tables = sections.map { PduTable.of(it, visit.unit) }
        val inventoryOnly = sections.isNotEmpty() && tables.all { it == PduTable.INVENTORY }
        val measured = sections.map { it.today() }.withIndex().filter { it.value.hasReadings && tables[it.index] != PduTable.INVENTORY }
        val measurements = buildString {
            val issue = issues["measurements"]
            when {
                issue != null ->
                    append("${issue.trimEnd('.')}.")
                inventoryOnly ->
                    append("The nameplate details of $units were recorded.")
                measured.isEmpty() ->
                    append("No readings of $units were recorded on this visit.")
                measured.size == many && tables.all { it == PduTable.MONITORED } ->
                    append("The output, input and panel readings of $units were recorded.")
                measured.size == many ->
                    append("The readings of $units were recorded.")
                else ->
                    append("The readings of ${and(measured.map { (i, s) -> s.title(i) })} were recorded.")
            }
            val loads = measured.mapNotNull { (i, s) ->
                Pdu.loadPercent(s)?.let { s.title(i) to Math.round(it) }
            }
            loads.forEach { (title, percent) -> f += "Load today on $title: about $percent percent" }
            val spreads = measured.mapNotNull { (i, s) ->
                Pdu.imbalancePercent(s)?.let { s.title(i) to it }
            }
            spreads.forEach { (title, percent) ->
                f += "Output phase currents on $title differ by about ${Math.round(percent)} percent of their average"
            }
            when {
                loads.size == 1 -> append(" ${loads[0].first} is loaded to about ${loads[0].second} percent.")
                loads.size > 1 ->
                    append(" The load is about ${and(loads.map { (title, percent) -> "$percent percent on $title" })}.")
            }
            val uneven = spreads.filter { it.second > UNEVEN_PERCENT }
            when {
                uneven.isNotEmpty() ->
                    append(" The output phase currents on ${and(uneven.map { it.first })} are uneven, up to about ${Math.round(uneven.maxOf { it.second })} percent apart; the panel loads can be rebalanced.")
                spreads.isNotEmpty() ->
                    append(" The output phase currents are reasonably balanced.")
            }
            if (listed.none { it.itemId in NarrativeChecks.WORK_ITEMS }) {
                append(" No adjustments were needed.")
            }
        }.trim()

        // The checks. When the sheet reads all normal, only the hand-listed items that
        // were flagged are spoken of.
        val flaggedIds = visit.checklist.filter { it.flagged }.map { it.itemId }.toSet()

        val lines = if (visit.checklistAllNormal) listed.filter { it.itemId in flaggedIds }
        else listed
        val checksParagraph = NarrativeChecks.paragraph(issues["checklist"], lines, visit.notTested)

        val alarms = visit.parameters["event"]?.trim().orEmpty()
        val events = when {
            alarms.isNotBlank() && !Narrative.meansNothing(alarms) ->
                "The event log was reviewed and showed the following: ${alarms.trimEnd('.')}."
            alarms.isNotBlank() ->
                // An answer the engineer gave means they looked.
                "The event log was reviewed and showed no significant events."
            else -> ""
        }.also { if (it.isNotBlank()) f += "Event log: $it" }

        // One open finding as prose.
        fun item(finding: Finding): String = "${finding.title.trim().trimEnd('.')}."

        // The findings: immediate ones go to the action required, after any matter carried
        // from the previous report; anything else is a recommendation.
        val open = visit.findings.filter { it.isOpen && it.title.isNotBlank() }
        val carried = visit.previousActionRequired.trim().takeIf { it.isNotBlank() && !Narrative.saysNothing(it) }
        carried?.let { f += "Still outstanding from the previous report (action): $it" }

        val actionItems = open.filter { it.priority == Priority.IMMEDIATE }
        val recommendItems = open.filter { it.priority != Priority.IMMEDIATE }
        val recommendations = recommendItems.joinToString(" ") { item(it) }
        val action = typedAction?.trim()?.takeIf { it.isNotBlank() }
            ?: (listOfNotNull(carried) + actionItems.map { item(it) }).joinToString(" ")

        return Narrative.Draft(
            inspection = inspection,
            measurements = measurements,
            batteries = "",
            checklist = checksParagraph,
            events = events,
            recommendations = recommendations,
            actionRequired = action,
            facts = f,
            jobType = JobType.PM,
            checklistItems = listed.map { it.item },
        )
    }

    /** The items' own names joined the way prose joins them — "a, b and c". */
    private fun and(items: List<String>) = when (items.size) {
        0 -> ""
        1 -> items[0]
        else -> "${items.dropLast(1).joinToString(", ")} and ${items.last()}"
    }
}
