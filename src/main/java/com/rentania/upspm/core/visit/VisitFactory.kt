package com.rentania.upspm.core.visit

import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.legacy.PduImport
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Starts new visits and finds the earlier visits they carry work from.
 *
 * A visit with nothing recorded of its own (a work-order import) is never taken as
 * the previous visit while one with field data exists, and "earlier" is compared by
 * day, with imported visits allowed on the same day.
 */
object VisitFactory {

    /** Recorded anything of its own, as opposed to arriving as a work order. */
    fun hasFieldData(v: Visit): Boolean =
        v.parameters.values.any { it.isNotBlank() }
            || v.checklist.any { it.comment.isNotBlank() }
            // Imports count only through parameters or comments; other visits also through
            // string tests, or a positive job that has been finished.
            || !(v.id.startsWith("imp-")
                || v.stringTests.isEmpty() && (!JobType.of(v).positive || v.finishedAt.isBlank() && !v.completed))

    /** Holds work done on this visit itself rather than only what was carried into it. */
    fun hasOwnWork(v: Visit): Boolean {
        // Any photo, image file, capture file or finish time is enough on its own.
        if (v.photos.isNotEmpty()
            || v.ibexImageFiles.isNotEmpty()
            || v.finishedAt.isNotBlank()
            || v.generexCapture.files.isNotEmpty()
        ) return true

        // Only tests with jars and no carried mark count as work done here.
        val anyTest = v.stringTests.any { it.jars.isNotEmpty() && it.carriedFromVisitId.isBlank() }
        if (anyTest) return true

        // A parameter with no recorded source counts as own work, because a missing source is not
        // marked "carried"; only sources starting with "carried" are skipped.
        return v.parameters.any { (k, value) -> value.isNotBlank() && v.parameterSources[k]?.startsWith("carried") != true }
    }

    /** The latest candidate with field data that is not a work order, else the latest that is not a work order. */
    fun pickPrevious(candidates: List<Visit>): Visit? =
        candidates.filter { hasFieldData(it) && !isWorkOrder(it) }.maxByOrNull { it.startedAt }
            ?: candidates.filter { !isWorkOrder(it) }.maxByOrNull { it.startedAt }

    /** Single-visit convenience over [pickPrevious]. */
    fun previousFor(visit: Visit, all: List<Visit>): Visit? =
        pickPrevious(all.filter { candidate -> isPrevious(candidate, visit) })

    /** `candidate` comes before `visit` and is not the same job. */
    fun isPrevious(candidate: Visit, visit: Visit): Boolean {
        if (!isBefore(candidate, visit)) return false
        // The import this visit was carried over from always counts.
        if (candidate.id == visit.carriedOverFromVisitId && candidate.id.startsWith("imp-")) return true
        // A blank job number on the new visit lets any earlier visit count; otherwise visits for
        // the same job are skipped, trimmed and ignoring case.
        val job = visit.jobNumber.trim()
        return job.isBlank() || !candidate.jobNumber.trim().equals(job, ignoreCase = true)
    }

    /** `candidate` is an earlier visit on the same unit as `visit`, compared by day. */
    fun isBefore(candidate: Visit, visit: Visit): Boolean {
        // A visit is never before itself or before a visit on another unit.
        if (candidate.id == visit.id || candidate.unitId != visit.unitId) return false
        // Both days are the first ten characters of the ISO start stamp, so comparing the strings
        // compares the calendar days.
        val day = visit.startedAt.take(10)
        val candidateDay = candidate.startedAt.take(10)
        // The import this visit was carried over from, if it is not a work order, counts on or
        // before the visit's day even when it has the same job number.
        if (candidate.id == visit.carriedOverFromVisitId && candidate.id.startsWith("imp-") && !isWorkOrder(candidate)) {
            return day.isBlank() || candidateDay <= day
        }
        val job = visit.jobNumber.trim()
        // An import or work order for the same job is this visit's own paperwork, not an earlier visit.
        val document = candidate.id.startsWith("imp-") || isWorkOrder(candidate)
        // Such a document for the visit's own job is never earlier, whatever its date.
        if (document && job.isNotBlank() && candidate.jobNumber.trim().equals(job, ignoreCase = true)) return false
        // With no start day on the visit, every remaining candidate counts as earlier.
        if (day.isBlank()) return true
        // Visits typed in on the same day are not earlier than each other; imports may be.
        if (!candidate.id.startsWith("imp-") && !visit.id.startsWith("imp-")) return candidateDay < day
        // When either side is an import, a candidate from the same day still counts as earlier.
        return candidateDay <= day
    }

    /** The previous visit's required action as a seed, or "" when it says nothing. */
    fun rolledOverAction(previous: Visit?): String {
        val text = previous?.actionRequired?.trim().orEmpty()
        if (text.isBlank()) return ""
        // Text that says nothing gives an empty seed, like blank text or no previous visit.
        if (Narrative.saysNothing(text)) return ""
        return text
    }

    /** Keeps the carried action of [before] on [after]. */
    fun keepPreviousAction(before: Visit, after: Visit): Visit =
        if (after.previousActionRequired != before.previousActionRequired)
            /**
             * When the carried actions already agree, the same instance is returned.
             */
            after.copy(previousActionRequired = before.previousActionRequired)
        else after

    /** Finds the previous visit, the header and the history for a visit about to start on [unitId]. */
    fun startFor(
        unitId: String, all: List<Visit>, workOrder: Visit? = null, now: LocalDateTime = LocalDateTime.now(),
    ): Start {
        val sib = workOrder?.let { UnitIdentity.Siblings(all + it) }
        // Visits the sibling check puts apart from the given order are left out; with no order
        // every visit on the unit stays.
        val own = all.filter { it.unitId == unitId && (workOrder == null || sib == null || !sib.apart(it, workOrder)) }
        val lastReport = own.filter { hasFieldData(it) && !isWorkOrder(it) }.maxByOrNull { it.startedAt }
        // Without a given order, the latest work order is used only if it is newer than the last report.
        val header = workOrder ?: own.filter { isWorkOrder(it) }.maxByOrNull { it.startedAt }
            ?.takeIf { lastReport == null || it.startedAt > lastReport.startedAt }
        // Stand-in for the visit being started, to decide which visits come before it.
        val probe = Visit(
            id = "",
            unitId = unitId,
            jobNumber = header?.jobNumber.orEmpty(),
            startedAt = now.withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
            unit = UpsUnit(id = unitId),
        )
        // The probe carries the header's job number, so visits and documents for that same job
        // drop out of the history.
        val history = own.filter { isPrevious(it, probe) }
        return Start(pickPrevious(history), header, history)
    }

    /** The unit as the work order describes it, with the record's values where the order leaves blanks. */
    fun unitFromWorkOrder(record: UpsUnit, order: UpsUnit): UpsUnit {
        fun pick(a: String, b: String): String = a.ifBlank { b }
        // Battery counts from the order are used only when positive; zero means unset.
        val ob = order.battery
        val rb = record.battery
        // Fields not listed here keep the record's values.
        return record.copy(
            nickname = pick(order.nickname, record.nickname),
            make = pick(order.make, record.make),
            series = pick(order.series, record.series),
            model = pick(order.model, record.model),
            serialNumber = pick(order.serialNumber, record.serialNumber),
            kva = order.kva ?: record.kva,
            kw = order.kw ?: record.kw,
            inputVoltage = pick(order.inputVoltage, record.inputVoltage),
            outputVoltage = pick(order.outputVoltage, record.outputVoltage),
            phases = if (order.phases > 0) order.phases else record.phases,
            configuration = pick(order.configuration, record.configuration),
            manufacturedOn = pick(order.manufacturedOn, record.manufacturedOn),
            installedOn = pick(order.installedOn, record.installedOn),
            locationInSite = pick(order.locationInSite, record.locationInSite),
            battery = rb.copy(
                make = pick(ob.make, rb.make),
                model = pick(ob.model, rb.model),
                strings = ob.strings.takeIf { it > 0 } ?: rb.strings,
                jarsPerString = ob.jarsPerString.takeIf { it > 0 } ?: rb.jarsPerString,
                totalQuantity = ob.totalQuantity.takeIf { it > 0 } ?: rb.totalQuantity,
                dateCode = pick(ob.dateCode, rb.dateCode),
                installedOn = pick(ob.installedOn, rb.installedOn),
                location = pick(ob.location, rb.location),
            ),
            kind = pick(order.kind, record.kind),
        )
    }

    /** The site as the work order describes it, with the record's values where the order leaves blanks. */
    fun siteFromWorkOrder(record: Site, order: Site): Site {
        fun pick(a: String, b: String): String = a.ifBlank { b }
        // An order with no customer name is ignored whole and the record is returned.
        if (order.customerName.isBlank()) return record
        // Fields not listed here, the customer name among them, come from the order.
        return order.copy(
            address = pick(order.address, record.address),
            city = pick(order.city, record.city),
            state = pick(order.state, record.state),
            zip = pick(order.zip, record.zip),
            contacts = order.contacts.ifEmpty { record.contacts },
            accessNotes = pick(order.accessNotes, record.accessNotes),
        )
    }

    /** [v] was started from [workOrder]: same unit and same order file, or else same job number. */
    fun startedFrom(v: Visit, workOrder: Visit): Boolean {
        // Imports are never treated as started from an order.
        if (v.unitId != workOrder.unitId || v.id.startsWith("imp-")) return false
        val order = workOrder.dropboxSourcePath.substringAfterLast('/').trim()
        val mine = v.workOrderPath.substringAfterLast('/').trim()
        // When both sides name a file, only the file names are compared, and a mismatch is final
        // even if the job numbers agree.
        if (order.isNotBlank() && mine.isNotBlank()) return mine.equals(order, ignoreCase = true)
        val job = workOrder.jobNumber.trim()
        // A blank job number on the order matches nothing.
        return job.isNotBlank() && v.jobNumber.trim().equals(job, ignoreCase = true)
    }

    /** A visit already started on [unitId] that a new start should reopen instead. */
    fun existingFor(
        unitId: String, all: List<Visit>, workOrder: Visit? = null, job: String = "",
        today: String = LocalDateTime.now().toString().take(10),
    ): Visit? {
        // Imports are never reopened.
        val mine = all.filter { it.unitId == unitId && !it.id.startsWith("imp-") }
        val open = mine.filter { !it.completed }
        val done = mine.filter { it.completed }
        if (workOrder != null) {
            val from = mine.filter { startedFrom(it, workOrder) }
            // Order of choice: an open visit from this order with work of its own, then a
            // completed one, then any visit from it, then an open visit with no order file and a
            // blank or matching job.
            return from.filter { !it.completed && hasOwnWork(it) }.maxByOrNull { it.startedAt }
                ?: from.filter { it.completed }.maxByOrNull { it.startedAt }
                ?: from.maxByOrNull { it.startedAt }
                ?: open.filter {
                    it.workOrderPath.isBlank() && (it.jobNumber.isBlank()
                        || it.jobNumber.trim().equals(workOrder.jobNumber.trim(), ignoreCase = true))
                }.maxByOrNull { it.startedAt }
        }
        // With no order: the latest open visit, else one completed today, else one completed for
        // the given job; a blank job never matches.
        return open.maxByOrNull { it.startedAt }
            ?: done.filter { it.startedAt.take(10) == today }.maxByOrNull { it.startedAt }
            ?: done.filter { job.isNotBlank() && it.jobNumber.trim().equals(job.trim(), ignoreCase = true) }
                .maxByOrNull { it.startedAt }
    }

    /** Filed from the work-order folder, or an import with no field data. */
    fun isWorkOrder(v: Visit): Boolean =
        v.dropboxSourcePath.contains("/Work Orders/", ignoreCase = true)
            || v.id.startsWith("imp-") && !hasFieldData(v)

    /** A new visit seeded from the previous visit and the header (work order) it starts from. */
    fun newVisit(
        unit: UpsUnit, site: Site, previous: Visit?, header: Visit? = null,
        now: LocalDateTime = LocalDateTime.now(), history: List<Visit> = emptyList(),
    ): Visit {
        // Nanoseconds are dropped so the stamp and the id built from it are at whole-second
        // precision.
        val stamp = now.withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        // The later of the header and the previous visit supplies engineers, manager and flags.
        val head = header?.takeIf { previous == null || it.startedAt >= previous.startedAt } ?: previous
        // The job number, contract and stated summary come only from a header that is a work
        // order.
        val order = header?.takeIf(::isWorkOrder)
        // A generic layout takes the previous visit's layout, or the one resolved from its legacy tables.
        val unitWithLayout = if (unit.parameterLayout == "generic" && previous != null
            && previous.unit.parameterLayout != "generic"
        ) unit.copy(parameterLayout = previous.unit.parameterLayout)
        else if (unit.parameterLayout == "generic" && previous != null) unit.copy(parameterLayout = LegacyTables.resolvedLayout(previous))
        else unit
        // The header's path is tried before the previous visit's, and only a path under "/Work
        // Orders/" is kept; otherwise the path is blank.
        val workOrderPath = listOfNotNull(header, previous)
            .map { it.dropboxSourcePath }
            .firstOrNull { it.contains("/Work Orders/", ignoreCase = true) }
            .orEmpty()
        // The battery count ignores string tests on a previous visit that is a work order.
        val setSize = JobType.batteryCount(unit, previous?.takeUnless(::isWorkOrder)?.stringTests.orEmpty())
        // The job type named by the folder wins unless the stated summary names a job or a partial one.
        val folderJob = JobType.fromName(JobType.folderName(workOrderPath), setSize)
        val stated = order?.jobSummary?.trim().orEmpty()
        // The folder's job wins only when it is not PM, the stated text names PM or no job, and
        // the text does not name a partial job; otherwise the stated text is used, or
        // "Preventative Maintenance" if it is blank.
        val jobSummary = when {
            folderJob != null && folderJob != JobType.PM
                && (JobType.fromText(stated, setSize) ?: JobType.PM) == JobType.PM
                && !JobType.partial(stated, setSize) -> folderJob.summary
            else -> stated.ifBlank { "Preventative Maintenance" }
        }
        val job = JobType.of(jobSummary, workOrderPath, setSize = setSize)
        // The id is "v", then the digits of the stamp (14 for a four-digit year), a dash and the
        // first six characters of a random UUID.
        return Visit(
            id = "v" + stamp.replace(Regex("[^0-9]"), "") + "-" + UUID.randomUUID().toString().take(6),
            unitId = unit.id,
            jobNumber = order?.jobNumber.orEmpty(),
            contractNumber = order?.contractNumber.orEmpty(),
            jobSummary = jobSummary,
            startedAt = stamp,
            engineers = head?.engineers?.takeIf { it.isNotEmpty() } ?: previous?.engineers ?: emptyList(),
            manager = head?.manager?.ifBlank { previous?.manager } ?: "",
            site = site,
            unit = JobType.prepareUnit(unitWithLayout, job, now.toLocalDate()),
            previousActionRequired = rolledOverAction(previous),
            // Typed-notes-only and repair jobs start with empty notes; others carry the notes without repairs.
            serviceNotes = if (job.typedNotesOnly || job.repair) com.rentania.upspm.core.visit.ServiceNotes()
                else previous?.serviceNotes?.let { RepairNotes.cleared(it) } ?: com.rentania.upspm.core.visit.ServiceNotes(),
            customerRecommendations = previous?.customerRecommendations?.takeIf { it.isNotBlank() } ?: "No Recommendations",
            estimatedRuntime = previous?.estimatedRuntime ?: "",
            headerFlags = ((head?.headerFlags?.takeIf { it.isNotEmpty() } ?: previous?.headerFlags.orEmpty())
                - "batt_monitor") - "batt_installed_ok",
            parameters = previous?.parameters ?: emptyMap(),
            // Every carried non-blank parameter is marked as carried.
            parameterSources = previous?.parameters?.filterValues { it.isNotBlank() }?.keys
                ?.associateWith { "carried" } ?: emptyMap(),
            legacyParameterTableXml = previous?.legacyParameterTableXml ?: "",
            parameterTablesXml = previous?.let { p ->
                val carried = LegacyTables.carriedTables(p, history)
                // The rebuilt tables replace the previous visit's only when there are more of
                // them.
                if (carried.size > p.parameterTablesXml.size) carried else p.parameterTablesXml
            } ?: emptyList(),
            // Comments come from the latest visit that has any; entries follow the unit's checklist.
            checklist = (listOfNotNull(previous) + history.filter { !isWorkOrder(it) }.sortedByDescending { it.startedAt })
                .firstOrNull { v -> v.checklist.any { it.comment.isNotBlank() } }
                ?.let { p ->
                    val byItem = p.checklist.associateBy { it.itemId }
                    // Entries follow the unit's current checklist; an item the chosen visit lacks
                    // gets an empty comment.
                    Checklist.itemsFor(unit).map { item ->
                        val comment = byItem[item.id]?.comment ?: ""
                        ChecklistEntry(item.id, comment, false, comment)
                    }
                } ?: Checklist.blankEntriesFor(unit),
            stringTests = if (!job.newBatteries && previous != null && !isWorkOrder(previous))
                carry(previous, lookupIn(history)) else emptyList(),
            workOrderPath = workOrderPath,
            // Open findings carry forward, keeping or filling in their id, origin and opening date.
            findings = previous?.let { p ->
                p.findings.filter { it.isOpen && it.title.isNotBlank() }.map { f ->
                    f.copy(
                        id = f.id.ifBlank { FindingStatus.newId() },
                        openedAt = f.openedAt.ifBlank { p.startedAt },
                        originVisitId = f.originVisitId.ifBlank { p.id },
                    )
                }
            } ?: emptyList(),
            trackChanges = header?.trackChanges ?: previous?.trackChanges ?: false,
            carriedOverFromVisitId = previous?.id.orEmpty(),
            carriedOverFromDate = previous?.startedAt.orEmpty(),
            pdus = if (unit.isPdu) pdusFor(unit, previous, order) else emptyList(),
        )
    }

    /** PDU sections for a new visit: the order's sections with the previous readings, or the previous sections. */
    fun pdusFor(unit: UpsUnit, previous: Visit?, order: Visit?): List<PduSection> {
        val last = previous?.let { lastPdus(it) }.orEmpty().map { carried(it) }
        val ordered = order?.pdus
        // With no sections on the order, the carried sections win; else sections are built for the
        // unit from the order's path, blank if there is no order.
        if (ordered.isNullOrEmpty()) return if (last.isNotEmpty()) last
        else Pdu.sectionsFor(unit, order?.dropboxSourcePath.orEmpty())
        val fresh = ordered.map { section ->
            section.copy(readings = emptyMap(), notes = "", flags = emptyMap(), sources = emptyMap())
        }
        if (last.isEmpty()) return fresh

        // Sections are matched by name, then by serial; by position only when nothing
        // matches at all and both lists are the same size.
        val byPlace = fresh.none { match(last, it) != null } && last.size == fresh.size
        // A section with no match keeps its cleared state.
        return fresh.mapIndexed { index, section ->
            val prior = match(last, section)
                ?: last.getOrNull(index)?.takeIf { byPlace }
                ?: return@mapIndexed section
            // Serial and location are filled in only where the order leaves them blank; readings,
            // layout, sources and office data come from the match.
            section.copy(
                serial = section.serial.ifBlank { prior.serial },
                location = section.location.ifBlank { prior.location },
                readings = prior.readings, layout = prior.layout,
                sources = prior.sources,
                officeXml = prior.officeXml, officeCells = prior.officeCells,
            )
        }
    }

    /**
     * A blank name or serial never matches, so unnamed sections do not pair up.
     */
    private fun same(left: String, right: String): Boolean =
        left.isNotBlank() && left.trim().equals(right.trim(), ignoreCase = true)

    private fun match(last: List<PduSection>, section: PduSection): PduSection? =
        last.firstOrNull { same(it.name, section.name) }
            ?: last.firstOrNull { same(it.serial, section.serial) }

    /** The visit's PDU sections, or those read from its imported tables. */
    fun lastPdus(v: Visit): List<PduSection> =
        v.pdus.ifEmpty { PduImport.fromTablesXml(v.parameterTablesXml) }

    /** A section prepared for carrying: non-blank readings marked as carried, and a layout filled in. */
    fun carried(s: PduSection): PduSection {
        // Only non-blank readings are marked as carried; blank ones stay without a source.
        val readings = s.readings.filterValues { it.isNotBlank() }
        return s.copy(
            notes = "",
            flags = emptyMap(),
            layout = s.layout.ifBlank { PduTable.of(s).id },
            sources = readings.keys.associateWith { "carried" }
        )
    }

    /** How much of a visit is still what was carried over from its previous visit. */
    data class CarriedOver(
        val parameters: Int,
        val checklistComments: Int,
        val strings: Boolean,
        val serviceNotes: Boolean,
        /** Labels of the string tests that are carried over. */
        val stringLabels: Set<String> = emptySet(),
    ) {
        val any: Boolean get() = parameters > 0 || checklistComments > 0 || strings || serviceNotes || stringLabels.isNotEmpty()
    }

    /** Counts what [visit] still holds unchanged from [previous], the visit it was carried over from. */
    fun stillCarriedOver(visit: Visit, previous: Visit?, lookup: (String) -> Visit? = { null }): CarriedOver {
        if (previous != null && visit.carriedOverFromVisitId.isNotBlank() && previous.id == visit.carriedOverFromVisitId) {
            // Blank values are never counted, even where both visits hold the same blank.
            val sameParams = visit.parameters.count { (k, value) -> previous.parameters[k] == value && value.isNotBlank() }
            val prevChecklist = previous.checklist.associateBy { it.itemId }
            val sameComments = visit.checklist.count { e ->
                e.comment.isNotBlank() && prevChecklist[e.itemId]?.comment == e.comment
            }
            val labels = carriedStrings(visit, previous, lookup)
            // Strings count as carried only when there are tests and every one is carried.
            val sameStrings = visit.stringTests.isNotEmpty() && visit.stringTests.all { it.label in labels }
            // Notes are compared with repairs cleared, and notes that are empty once cleared never
            // count.
            val sameNotes = RepairNotes.cleared(visit.serviceNotes) == RepairNotes.cleared(previous.serviceNotes)
                && RepairNotes.cleared(visit.serviceNotes) != ServiceNotes()
            return CarriedOver(sameParams, sameComments, sameStrings, sameNotes, labels)
        }
        // Without the visit it was carried over from, only string tests are assessed.
        val labels = carriedStrings(visit, null, lookup)
        val sameStrings = visit.stringTests.isNotEmpty() && visit.stringTests.all { it.label in labels }
        return CarriedOver(0, 0, sameStrings, false, labels)
    }

    /** Labels of the string tests on [visit] that are carried from an earlier visit rather than tested on it. */
    fun carriedStrings(visit: Visit, from: Visit?, lookup: (String) -> Visit? = { null }): Set<String> {
        // Template samples always count as carried, even without jars.
        val sample = visit.stringTests.filter { ChartImport.isTemplateSample(it) }.map { it.label }
        val source = visit.carriedOverFromVisitId.trim()
        // The visit this one was carried over from, from [from] or else looked up.
        val onFile = if (source.isNotBlank() && source != visit.id)
            // Whether taken from [from] or looked up, the visit is used only if its id is exactly
            // the recorded source.
            from?.takeIf { it.id == source } ?: lookup(source)?.takeIf { it.id == source }
        else null
        // Earlier tests are keyed by the labels they have on this visit.
        val renamed = StringHistory.labelMap(visit.stringTests, onFile?.stringTests.orEmpty())
        // Tests on the source visit are keyed by their label on this visit, so a renamed string
        // still finds its earlier test.
        val last = onFile?.stringTests.orEmpty().associateBy { renamed[it.label] ?: it.label }
        val carried = visit.stringTests.filter { t ->
            t.jars.isNotEmpty() && when {
                // A test with a carried mark counts only if it is unchanged and the visit in its
                // mark is earlier than this one.
                t.carriedFromVisitId.isNotBlank() -> t.carriedUnchanged && earlierTest(markOf(t), visit)
                // An unmarked test counts only if the source visit holds the identical test and
                // the visit that test came from is earlier.
                onFile != null -> last[t.label]?.let { o ->
                    sameTest(o, t) && earlierTest(testedOn(onFile, o, lookup, setOf(visit.id, onFile.id)), visit)
                } == true
                else -> false
            }
        }.map { it.label }

        return (carried + sample).toSet()
    }

    fun carriedStrings(visit: Visit, history: List<Visit>): Set<String> =
        carriedStrings(
            visit,
            history.firstOrNull { it.id == visit.carriedOverFromVisitId && it.id != visit.id },
            lookupIn(history),
        )

    /** The same test: same jars (with or without a template sample), same tester bank, same time. */
    private fun sameTest(last: StringTest, here: StringTest): Boolean =
        (last.jars == here.jars || ChartImport.withoutSample(last).jars == here.jars)
            && last.testerBank == here.testerBank
            && last.testedAt == here.testedAt

    /** The test's origin comes before [visit] and is not the same job; imports may be on the same day. */
    private fun earlierTest(last: Origin, visit: Visit): Boolean {
        if (last.id == visit.id) return false
        val today = visit.startedAt.take(10)
        val onDay = last.date.take(10)
        // An import is earlier on or before the visit's day, even for the same job.
        if (last.id.startsWith("imp-")) return today.isBlank() || onDay <= today
        val job = visit.jobNumber.trim()
        if (job.isNotBlank() && last.job.trim().equals(job, ignoreCase = true)) return false
        if (today.isBlank()) return true
        // Against an import visit the same day is allowed; otherwise the origin must be on a
        // strictly earlier day.
        return if (visit.id.startsWith("imp-")) onDay <= today else onDay < today
    }

    /** The visit a test was taken on. */
    private data class Origin(val id: String, val job: String, val date: String) {
        constructor(v: Visit) : this(v.id, v.jobNumber, v.startedAt)
    }

    private fun markOf(t: StringTest) = Origin(t.carriedFromVisitId, t.carriedFromJob, t.carriedFromDate)

    /** Where this test was taken: its carried mark, or the earliest visit in the carry chain with the same test. */
    private fun testedOn(v: Visit, t: StringTest, lookup: (String) -> Visit?, seen: Set<String>): Origin {
        // A test carried over unchanged keeps the origin in its mark.
        if (t.carriedUnchanged) return markOf(t)
        // A test marked as carried but changed since then is taken to have been tested on this
        // visit.
        if (t.carriedFromVisitId.isNotBlank()) return Origin(v)
        val from = v.carriedOverFromVisitId.trim()
        // Ids already visited in the chain are skipped, which stops a cycle of carry links from
        // recursing forever.
        if (from.isNotBlank() && from !in seen) {
            val onFile = lookup(from)?.takeIf { it.id == from } ?: return Origin(v)
            val before = onFile.stringTests.firstOrNull { it.label == t.label }
            // The walk goes one visit further back only while the same label holds an identical
            // test.
            if (before != null && sameTest(before, t)) return testedOn(onFile, before, lookup, seen + from)
        }
        return Origin(v)
    }

    /** Looks visits up by id in a list in hand. */
    fun lookupIn(history: List<Visit>): (String) -> Visit? = { id -> history.firstOrNull { it.id == id } }

    /** The previous visit's real string tests, marked with the visit they were taken on. */
    fun carry(previous: Visit, lookup: (String) -> Visit? = { null }): List<StringTest> {
        val onFile = previous.stringTests
        return ChartImport.realStrings(onFile).map { current ->
            val c = if (current.carriedUnchanged) current
            else {
                val origin = testedOn(previous, current, lookup, setOf(previous.id))
                current.carriedFrom(origin.id, origin.job, origin.date)
            }
            // The carried copy has no previous label.
            if (c.previousLabel.isNotEmpty()) c.copy(previousLabel = "") else c
        }
    }

    /**
     * The reference impedance a jar is compared against: the previous test with the same
     * label, then the one at the same position, then any previous test, then the unit's
     * battery references, else 0.
     */
    fun referenceFor(unit: UpsUnit, previous: Visit?, label: String, index: Int): Double {
        val fromCarry = ChartImport.realStrings(previous?.stringTests.orEmpty())
        // Only positive references count; zero means none was recorded.
        val prior = fromCarry.firstOrNull { it.label == label }?.referenceImpedanceMilliOhm?.takeIf { it > 0 }
        if (prior != null) return prior
        val positional = fromCarry.getOrNull(index)?.referenceImpedanceMilliOhm?.takeIf { it > 0 }
            ?: fromCarry.firstOrNull { it.referenceImpedanceMilliOhm > 0 }?.referenceImpedanceMilliOhm
            ?: unit.battery.referenceImpedanceMilliOhm.getOrNull(index)?.takeIf { it > 0 }
        // Example: no test with the label, none at position 2, none positive on the previous
        // visit, battery references unset at index 2; the first positive battery reference is
        // used, else 0.0.
        return positional ?: unit.battery.referenceImpedanceMilliOhm.firstOrNull { it > 0 } ?: 0.0
    }

    /** What a new visit starts from. */
    data class Start(
        val previous: Visit?,
        val header: Visit?,
        val history: List<Visit>,
    )
}
