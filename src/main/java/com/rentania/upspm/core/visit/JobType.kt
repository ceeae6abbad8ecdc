package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.legacy.ChartImport
import java.time.LocalDateTime

/** What the job actually was, worked out from the job summary and the work order's names. */
enum class JobType(val label: String, val summary: String) {
    PM("Preventive maintenance", "Preventative Maintenance"),
    BATTERY_REPLACEMENT("Battery replacement", "Battery Replacement"),
    REPLACE_INDIVIDUAL("Replace individual batteries", "Replace Individual Batteries"),
    STARTUP("Start-up", "Start-up"),
    /** Service calls. */
    EMERGENCY("Emergency service", "Emergency Service"),
    /** Equipment repair / service: troubleshooting and repairs. */
    REPAIR("Equipment repair / service", "Equipment Repair");

    /** The job put new batteries in. */
    val newBatteries: Boolean get() = this == BATTERY_REPLACEMENT || this == STARTUP

    /** A brand-new unit: the whole thing is new, so it's all the date of the service. */
    val newUnit: Boolean get() = this == STARTUP

    /** A job that put batteries in, a full set or some of them. */
    val positive: Boolean get() = newBatteries || this == REPLACE_INDIVIDUAL

    /** Battery jobs whose Batteries note is taken only as typed. */
    val typedNotesOnly: Boolean get() = this == BATTERY_REPLACEMENT || this == REPLACE_INDIVIDUAL

    /** Equipment repair / service. */
    val repair: Boolean get() = this == REPAIR

    /** How the job reads on the report. (Partial jobs are reported like a battery
     *  replacement.)
     */
    val reportLabel: String get() = if (this == REPLACE_INDIVIDUAL) "Battery replacement" else label

    companion object {
        /**
         * "batt" has no word end, so it covers battery, batteries and batts. The other nouns need
         * one, so "cells" matches but "cellular" doesn't.
         */
        private const val BATT = """(?:batt|jars?\b|cells?\b|blocks?\b)"""
        // Words that may sit between a replacement verb and the battery noun
        // ("new full set of batteries", "new battery set") — but never another
        // replacement verb or a connective.
        private const val GAP = """(?!(?:rplc|replac\w*|swap\w*|chang\w*|chng|install\w*|and|or|with|to|in|on|at|for|from|of|per)\b)[\w-]+"""
        // A hardware item named right after the battery words is hardware, not a
        // battery: "batteries and connections done".
        private const val HARDWARE = """connections?|terminals?|cables?|straps?|posts?|lugs?|hardware|jumpers?|links?|bolts?|breakers?"""
        // A number followed by a time unit is a battery AGE ("12 Batts 9 year service
        // life"), not how many were swapped out.
        private const val NOT_AGE = """(?![\s-]*(?:years?|yrs?|months?|mos?)\b)"""

        /**
         * Counts in words stop at twelve and leave out "one", so a single battery named in words
         * is never a count; ONE_JAR_RX covers one to three.
         */
        private const val NUM = """\d+|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve"""
        private const val PART = """contactors?|fans?|capacitors?|caps|boards?|pcbs?|displays?|screens?|lcds?|breakers?|fuses?|harness(?:es)?|controllers?|power supply|power supplies|psus?|relays?|static switch(?:es)?|scrs?|igbts?|inverters?|rectifiers?|chargers?|transformers?|thermostats?|sensors?|blowers?"""
        // Battery words and the words for a whole set.
        private const val SET_NOUN = """batt\w*|jars?\b|cells?\b|blocks?\b|sets?\b|strings?\b|banks?\b"""
        private val STARTUP_RX = Regex("""(?i)\bstart[ -]?up\b|\bcommission\w*\b""")
        private val REPLACEMENT_RX = Regex(
            """(?i)\b(rplc|replac\w*|new|swap\w*|chang\w*|chng)\b.{0,16}\b$BATT"""
                + """|\b(?:batt\w*|jars?|cells?|blocks?)\b.{0,16}\b(rplc|replac\w*|swap\w*|chang\w*|chng|install\w*)"""
                // "Rpl 2 Jars" / "Replaced 24 batts": a count sits between the verb
                // and the battery noun.
                + """|\b(?:rplc|replac\w*|swap\w*|chang\w*|chng)\s+\(?(?:$NUM)\)?"""
                + NOT_AGE
                + """\s+(?:$GAP\s+){0,3}$BATT""")
        // One to three batteries or jars named by count.
        private val ONE_JAR_RX =
            Regex("""(?i)\(?\b(1|one|2|two|3|three)\)?\s*(batt|jar)""")
        // The position number right after the battery word is THE battery, not a count:
        // "Batt #4" is replacing ONE battery, not four.
        private val POSITION_RX = Regex(
            """(?i)\b(batt\w*|jars?)\s*(#|no\.|number|position|pos\.)\s*\d+"""
                // A bare "Jar 10" locates a battery; "Jar 24v" doesn't — the unit
                // suffix is what tells them apart.
                + """|\bjar\s+\d+\b(?!\s*(v|ah|w|vdc)\b)"""
        )
        private val WARRANTY_RX = Regex("""(?i)\bwarrant\w*""")

        // "All" (with up to three words between) before a battery or set word is the
        // whole set. (Hardware named right after the noun is hardware, not a battery.)
        private val WHOLE_RX = Regex(
            """(?i)\ball\s+(?:(?:of|the|its|these|those|\d+|two|three|four|five|six|seven|eight|"""
                + """nine|ten|eleven|twelve|old|existing|new|failed|failing|bad|weak|warranty|"""
                + """remaining|original|ups|vrla)\s+){0,3}(?:$SET_NOUN)\b(?!\s+(?:$HARDWARE)\b)"""
                // A full/complete set noun phrase is still the whole set ("replaced
                // the UPS battery with a full new battery set"), unless it names a
                // nested job — full battery TEST, full battery CHECK
                + """|\b(?:full|complete|whole|entire)\s+(?:(?:battery|batteries|new|ups)\s+)?"""
                + """(?:$SET_NOUN|replacement\b)\b(?!\s+(?:tests?|testing|checks?|inspections?|readings?)\b)"""
        )

        /**
         * A number right after '-', '/', '.' or a digit isn't taken as a count. A number followed
         * by a volt, amp-hour or power unit ("12v batteries") isn't one either.
         */
        private val COUNT_RX = Regex(
            """(?i)(?<![-/.\d])\(?\b($NUM)\b\)?(?!\s*(v|ah|w|vdc|kw)\b)$NOT_AGE\s*(?:$GAP\s+){0,3}(batt|jar|cell|block)"""
        )
        // "2 of 48" batteries — a subset of the set: the first number being smaller
        // is what says PARTIAL.
        private val OF_RX = Regex(
            """(?i)(?<![-/.\d])\b($NUM)\s+of\s+(?:the\s+)?($NUM)\s+(?:$GAP\s+){0,2}(batt|jar|cell|block)"""
        )
        /**
         * This is a count in brackets after the noun, as in "batteries (4)".
         */
        private val AFTER_RX = Regex("""(?i)\b(?:batt\w*|jars?)\s*\(\s*($NUM)\s*\)""")
        private val COUNT_WORDS = mapOf(
            "two" to 2, "three" to 3, "four" to 4,
            "five" to 5, "six" to 6, "seven" to 7, "eight" to 8,
            "nine" to 9, "ten" to 10, "eleven" to 11, "twelve" to 12
        )

        /** A partial set replacement: some batteries, not the whole set. Without a set
         *  size, a bare count isn't taken as partial.
         */
        fun partial(text: String, setSize: Int = 0): Boolean {
            if (!REPLACEMENT_RX.containsMatchIn(text)) return false
            // The whole set named anywhere is not a partial replacement.
            if (WHOLE_RX.containsMatchIn(text)) return false
            if (POSITION_RX.containsMatchIn(text)) return true
            // "2 of 48" names the fraction directly — and where a set size is
            // known it stands in for the second number.
            OF_RX.find(text)?.let { of ->
                val n1 = partialNum(of.groupValues[1])
                val n2 = partialNum(of.groupValues[2])
                val whole = if (setSize > 0) setSize else n2
                // A digit run too long for an Int reads as null, and the fraction is then skipped
                // rather than judged. With a set size of 40, "2 of 48" is partial because 2 < 40.
                if (n1 != null && whole != null) return n1 < whole
            }
            val n = (COUNT_RX.find(text) ?: AFTER_RX.find(text))
                ?.let { partialNum(it.groupValues[1]) }
            // With a count, it's partial only when a set size is known and the count is below it.
            // "Replaced 4 batts" is partial for a set of 40 but not for an unknown set, and
            // "replaced 40 batts" isn't partial for a set of 40. With no count at all, a warranty
            // mention is what makes it partial.
            return if (n != null) setSize > 0 && n < setSize else WARRANTY_RX.containsMatchIn(text)
        }

        /**
         * The value is lowercased because the patterns ignore case, so "Twelve" gives 12.
         */
        private fun partialNum(s: String): Int? = s.toIntOrNull() ?: COUNT_WORDS[s.lowercase()]

        /** The battery positions the notes name for a partial set replacement
         *  ("batt 4 & 5", "Jar 10").
         *  Empty when there's no partial replacement to label.
         */
        fun namedPositions(text: String): Set<Int> {
            // This is read without a set size, so a bare count never yields positions. Only a
            // named position, an "x of y" fraction or a warranty mention can.
            if (!partial(text)) return emptySet()
            val out = sortedSetOf<Int>()
            // Both patterns can match the same "Jar 10". The sorted set keeps each position once,
            // and numbers outside 1..999 are dropped.
            for (rx in listOf(NAMED_RX, JAR_NAMED_RX)) for (m in rx.findAll(text)) Regex("""\d+""")
                .findAll(m.groupValues[1]).forEach { n -> n.value.toIntOrNull()?.let { if (it in 1..999) out += it } }
            return out
        }

        /** How big the set is: the unit's own record when it has one; otherwise the
         *  number of tested strings times the most batteries any one of them holds.
         */
        fun batteryCount(unit: UpsUnit, lastTest: List<StringTest> = emptyList()): Int {
            val b = unit.battery
            // Both figures must be positive; a record with either at 0 falls back to the tests.
            if (b.strings > 0 && b.jarsPerString > 0) return b.strings * b.jarsPerString
            val tests = ChartImport.realStrings(lastTest)
            // 0 means the size is unknown, and partial() then never takes a bare count as partial.
            if (tests.isEmpty()) return 0
            val volt = ReadingSpans.blockVolts(b)
            val lithium = ReadingSpans.lithiumByRecord(b)
            fun perString(s: StringTest) = s.jars.size * ReadingSpans.detect(s, volt, lithium).batteries
            // Each string is sized as its jar count times the batteries per jar. The largest is
            // multiplied by the number of strings, so strings of 20 and 24 give 2 × 24 = 48.
            return tests.size * tests.drop(1).fold(perString(tests[0])) { best, s ->
                maxOf(best, perString(s))
            }
        }

        /**
         * Partial replacements don't mean "not the replacement" — they're the same job.
         * Plain "new battery" without a count is a full set.
         */
        fun fromText(text: String, setSize: Int = 0): JobType? = fromText(text, setSize, true)

        private fun fromText(text: String, setSize: Int, repair: Boolean): JobType? {
            val t = text.trim()
            if (t.isBlank()) return null
            // The checks run in priority order. Start-up beats any battery wording, a partial
            // replacement beats a full one, and the stock repair summary beats the emergency and
            // PM words.
            return when {
                // "Re-Start Up" is a service restart, not a commissioning job — strip the
                // restart before the equipment-START keywords get a look in.
                STARTUP_RX.containsMatchIn(RESTART_RX.replace(t, " ")) -> STARTUP
                // An individual-battery replacement counts as partial unless the
                // whole set is named.
                partial(t, setSize) || (INDIVIDUAL_RX.containsMatchIn(t)
                    && REPLACEMENT_RX.containsMatchIn(t)
                    && !WHOLE_RX.containsMatchIn(t)) -> if (namesPm(t)) PM else REPLACE_INDIVIDUAL
                // A replacement that doesn't name one to three batteries is a full set.
                REPLACEMENT_RX.containsMatchIn(t)
                    && !ONE_JAR_RX.containsMatchIn(t) -> BATTERY_REPLACEMENT
                // The stock job summary for the equipment-repair service action.
                t.equals(REPAIR.summary, ignoreCase = true) -> REPAIR
                // Named as repair / diagnostics / a PART service, unless this reading
                // leaves repairs out.
                repair && namesRepair(t) -> REPAIR
                // Emergency is checked before PM, so "service call" with maintenance text reads as
                // EMERGENCY.
                EMERGENCY_RX.containsMatchIn(t) -> EMERGENCY
                PM_RX.containsMatchIn(t) -> PM
                else -> null
            }
        }

        // A repair or part service with no battery, PM or emergency named anywhere.
        fun namesRepair(text: String): Boolean =
            REPAIR_RX.containsMatchIn(text) && !BATTERY_WORD_RX.containsMatchIn(text) &&
                !namesPm(text) && !EMERGENCY_RX.containsMatchIn(text)

        fun namesPm(text: String): Boolean =
            PM_NAME_RX.containsMatchIn(text) || PM_RX.containsMatchIn(text)

        // "Re-Start Up" is a service restart; it's blanked before the start-up reading.
        private val RESTART_RX = Regex("""(?i)\bre-?start(?:[ -]?up\b)?""")
        /**
         * Restart words count as emergency, so "Re-Start Up" ends up EMERGENCY once the start-up
         * check has blanked it.
         */
        private val EMERGENCY_RX = Regex("""(?i)\bemergency\b|\btrouble ?call\b|\bems\b|\bcall[ -]?outs?\b|\bservice ?calls?\b|\btroubleshoot\w*|\bre-?start\w*""")
        private val PM_RX = Regex("""(?i)\bpm\b|prevent\w*|maintenance""")
        private val REPAIR_RX = Regex("""(?i)\brepair\w*|\bdiagnos\w*|\b(?:rplc|replac\w*|swap\w*|chang\w*|chng|install\w*|new)\b.{0,24}?\b(?:$PART)\b|\b(?:$PART)\b.{0,16}?\b(?:rplc|replac\w*|swap\w*|chang\w*|install\w*|repair\w*)""")
        /**
         * Blocks aren't a battery word here, unlike in BATT.
         */
        private val BATTERY_WORD_RX = Regex("""(?i)\bbatt\w*|\bjars?\b|\bcells?\b""")
        private val INDIVIDUAL_RX = Regex("""(?i)\bindividual(?:ly)?\b""")

        // A NAMED partial replacement: "replaced batts #8 & #9", "Replaced Batt #17,18",
        // "Jar 10" — numbers attached to each named battery.
        private val NAMED_RX = Regex("""(?i)\b(?:batt\w*|jars?)\s*(?:#|no\.|number|position|pos\.)\s*(\d+(?:\s*(?:,|&|and)\s*#?\s*\d+)*)""")
        private val JAR_NAMED_RX =
            Regex("""(?i)\bjars?\s+(\d+(?:\s*(?:,|&|and)\s*#?\s*\d+)*)\b(?!\s*(?:v|ah|w|vdc)\b)""")

        fun fromName(name: String, setSize: Int = 0): JobType? = fromName(name, setSize, true)

        /** The job read from a folder or file name. */
        private fun fromName(name: String, setSize: Int, repair: Boolean): JobType? {
            val t = fromText(name, setSize, repair) ?: return null
            // A new-battery job named alongside a PM isn't taken from the name.
            if (t.newBatteries && PM_NAME_RX.containsMatchIn(name)) return null
            return t
        }
        private val PM_NAME_RX = Regex("""(?i)\bpms?\b|\bprevent\w*""")

        /** The immediate parent folder of a POSIX path, or "". */
        fun folderName(path: String): String =
            path.trim().trimEnd('/').substringBeforeLast('/', "").substringAfterLast('/')

        fun of(jobSummary: String, workOrderPath: String = "", dropboxSourcePath: String = "", setSize: Int = 0): JobType =
            of(jobSummary, workOrderPath, dropboxSourcePath, setSize, true)

        private fun of(jobSummary: String, workOrderPath: String, dropboxSourcePath: String, setSize: Int, repair: Boolean): JobType =
            // The job summary first, then the work order's folder and name, then the
            // source folder and name; PM when none of them says.
            fromText(jobSummary, setSize, repair)
                ?: fromName(folderName(workOrderPath), setSize, repair)
                ?: fromName(workOrderPath.substringAfterLast('/'), setSize, repair)
                ?: fromName(folderName(dropboxSourcePath), setSize, repair)
                ?: fromName(dropboxSourcePath.substringAfterLast('/'), setSize, repair)
                ?: PM

        fun of(visit: Visit): JobType {
            // The set size is worked out once and used by both readings below.
            val setSize = batteryCount(visit.unit, visit.stringTests)
            val job = of(visit.jobSummary, visit.workOrderPath, visit.dropboxSourcePath, setSize)
            // A repair read from anything but the stock repair summary gives way when the
            // visit has PM notes and no repair recorded.
            if (job == REPAIR && !visit.jobSummary.trim().equals(REPAIR.summary, ignoreCase = true)) {
                return if (pmNotes(visit) && !RepairNotes.any(visit))
                    // This reads the job again with repairs left out. The summary isn't the stock
                    // repair summary here, so this reading can't come back REPAIR.
                    of(visit.jobSummary, visit.workOrderPath, visit.dropboxSourcePath, setSize, false) else job
            }
            return job
        }

        /** Unit stamps for a new-battery job, before the visit draft is built.
         *  A battery install date that's missing or over a month before the visit day
         *  becomes the visit day, a date code missing or over a year old is cleared,
         *  and a new unit's install date is stamped like the battery's.
         */
        fun prepareUnit(unit: UpsUnit, job: JobType, day: java.time.LocalDate): UpsUnit {
            // Jobs that didn't put batteries in leave the unit as it is.
            if (!job.newBatteries) return unit
            fun isOld(s: String, months: Long) =
                BatteryForecast.parseDate(s)?.let { !it.isBefore(day.minusMonths(months)) } != true
            val b = unit.battery
            return unit.copy(
                installedOn = if (job.newUnit && isOld(unit.installedOn, 1)) day.format(DAY) else unit.installedOn,
                battery = b.copy(
                    installedOn = if (isOld(b.installedOn, 1)) day.format(DAY) else b.installedOn,
                    dateCode = if (isOld(b.dateCode, 12)) "" else b.dateCode,
                ),
            )
        }

        /** Undo what [prepareUnit] stamped when the job changes away from it: install
         *  dates still exactly the visit day go back to the earlier values, and a blank
         *  date code gets the earlier one back.
         */
        fun restoreUnit(unit: UpsUnit, before: UpsUnit, day: java.time.LocalDate, from: JobType, to: JobType): UpsUnit {
            // Only a value that is exactly the visit day in the DAY pattern reverts. A date in
            // another day or another format stays as it is.
            fun kept(value: String, original: String) = if (value == day.format(DAY)) original else value
            return unit.copy(
                installedOn = if (from.newUnit && !to.newUnit) kept(unit.installedOn, before.installedOn) else unit.installedOn,
                battery = if (!from.newBatteries || to.newBatteries) unit.battery else unit.battery.copy(
                    installedOn = kept(unit.battery.installedOn, before.battery.installedOn),
                    dateCode = unit.battery.dateCode.ifBlank { before.battery.dateCode },
                ),
            )
        }

        /**
         * The stamps in prepareUnit and the comparison in restoreUnit both use this pattern, so
         * changing it leaves earlier stamps unrecognised.
         */
        private val DAY = java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy")

        /** The battery install date is within 3 months either side of the visit day. */
        fun installedAtVisit(v: Visit): Boolean {
            // startedAt must parse as an ISO local date-time; anything else gives false.
            val day = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull() ?: return false
            val installed = BatteryForecast.parseDate(v.unit.battery.installedOn) ?: return false
            return !installed.isBefore(day.minusMonths(3)) && !installed.isAfter(day.plusMonths(3))
        }

        /**
         * Whether any PM fill notes were written.
         */
        fun pmNotes(v: Visit): Boolean = v.serviceNotes.run {
            // The batteries note doesn't count here.
            inspection.isNotBlank() || measurements.isNotBlank() || checklist.isNotBlank()
        }

        // A recent install date or date code says the set is new.
        fun newSetOnRecord(v: Visit): Boolean = installedAtVisit(v) || dateCodeRecent(v) == true

        /** A date code from 12 months before to 3 months after the visit day; null when
         *  the visit day or the date code can't be read.
         */
        fun dateCodeRecent(v: Visit): Boolean? {
            val day = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull() ?: return null
            val code = BatteryForecast.parseDate(v.unit.battery.dateCode) ?: return null
            // The window is lopsided, 12 months back and 3 forward, with both ends included.
            return !code.isBefore(day.minusMonths(12)) && !code.isAfter(day.plusMonths(3))
        }

        /** An established battery set that was measured and left alone: the date code is
         *  clearly old and the job is ordinary PM. Missing dates are a different fact.
         */
        fun oldSetOnRecord(v: Visit): Boolean {
            if (newSetOnRecord(v)) return false
            val installed = BatteryForecast.parseDate(v.unit.battery.installedOn)
            // For a start-up, only a readable date code outside the window with no install date
            // counts as old. Otherwise an unreadable date code (null) isn't old, but any readable
            // install date is, since one within three months of the visit was ruled out above.
            return if (of(v) == STARTUP) installed == null && dateCodeRecent(v) == false
                   else dateCodeRecent(v) == false || installed != null
        }

        /**
         * What an entry DRAFTS. Equal to [of] except when an existing old set makes a
         * new-battery job the PM job.
         */
        fun forDraft(v: Visit): JobType {
            val job = of(v)
            return if (job.newBatteries && oldSetOnRecord(v)) PM else job
        }

        /**
         * The job the report files the visit under. Like [forDraft], and a new-battery
         * job with PM notes is PM too unless the record shows a new set.
         */
        fun forReport(v: Visit): JobType {
            val job = of(v)
            if (!job.newBatteries) return job
            if (oldSetOnRecord(v)) return PM
            // A start-up with an install date on record falls through to the normal
            // set-age/PM reading instead of forcing STARTUP.
            val startupSet = job == STARTUP && BatteryForecast.parseDate(v.unit.battery.installedOn) != null
            // PM notes turn a new-battery job into PM only when no recent date shows a new set.
            return if (pmNotes(v) && !newSetOnRecord(v) && !startupSet) PM else job
        }

        /** The Batteries note for a job that put batteries in: the typed note for a
         *  battery job, the new-set sentence when there are PM notes, otherwise the
         *  note as written.
         */
        fun positiveBatteriesNote(v: Visit, job: JobType): String =
            if (job.typedNotesOnly) typedNotes(v)
            else if (pmNotes(v)) Narrative.newSetSentence(v, job).trim()
            else v.serviceNotes.batteries
        fun typedNotes(v: Visit): String {
            val english = v.serviceNotes.batteries.trim()
            // A note marked as typed is kept, and a blank note stays blank.
            if (english.isBlank() || v.notesTyped.contains("batteries")) return english
            val field = v.notesWritten["batteries"]?.trim()
            // A note that's exactly the written one, or one on a visit with PM notes,
            // isn't taken as typed.
            if (field == english) return ""
            if (pmNotes(v)) return ""
            return english
        }
    }
}
