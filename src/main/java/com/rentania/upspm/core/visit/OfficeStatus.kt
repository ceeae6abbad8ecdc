package com.rentania.upspm.core.visit

import java.time.LocalDate

/**
 * Logic for the "Sent to Office" status shown next to every service and in the folder views.
 *
 * A visit is finished once completed; whether its report has reached the office is tracked
 * separately in [OfficeSent].
 */
object OfficeStatus {

    /** Visits before this date are out of scope for the status column. */
    val SINCE: LocalDate = LocalDate.of(2026, 9, 1)

    /** Leading job date in MM-DD-YY form, e.g. "12-22-25 …" -> 2025-12-22. */
    private val JobDate = Regex("""^(\d{2})-(\d{2})-(\d{2})\b""")

    /** Parse a leading job date from a folder/file name. Null when it doesn't start with a valid one. */
    fun folderDate(name: String): LocalDate? {
        // Trimmed first so leading spaces don't defeat the anchored pattern. The trailing \b
        // rejects names like "12-22-251".
        val m = JobDate.find(name.trim()) ?: return null
        val (mm, dd, yy) = m.destructured
        // Impossible dates such as "02-30-25" or month 13 throw, and become null here rather than
        // failing the caller.
        return runCatching {
            // Two-digit years always map into 2000–2099, so "99" gives 2099.
            LocalDate.of(2000 + yy.toInt(), mm.toInt(), dd.toInt())
        }.getOrNull()
    }

    /**
     * The dated job folder a path belongs to — the first segment that itself starts with a job date.
     * Segments without a leading date are skipped.
     */
    fun jobFolderOf(path: String): String? =
        path.split('/').firstOrNull { folderDate(it) != null }

    /**
     * The date that scopes a visit: its report folder, else its work-order folder, else the visit's
     * start day. Null when no path is dated and the timestamp is unparseable.
     */
    fun jobDate(reportPath: String, workOrderPath: String, startedAt: String): LocalDate? {
        // The report path is checked before the work-order path, and the first one with a dated
        // segment wins.
        for (p in listOf(reportPath, workOrderPath)) {
            val d = jobFolderOf(p)?.let { folderDate(it) }
            if (d != null) return d
        }
        // Reads the first ten characters as an ISO date, e.g. "2026-09-03T08:15:00Z" gives
        // 2026-09-03, with no time-zone shift.
        return runCatching { LocalDate.parse(startedAt.take(10)) }.getOrNull()
    }

    /** True when the visit's job date is known and on/after [SINCE]. */
    fun inScope(reportPath: String, workOrderPath: String, startedAt: String): Boolean =
        jobDate(reportPath, workOrderPath, startedAt)?.let { !it.isBefore(SINCE) } == true

    fun inScope(v: Visit): Boolean = inScope(v.dropboxReportPath, v.workOrderPath, v.startedAt)

    /** Three-step state of a visit: not finished -> finished -> sent to office. */
    enum class State { IN_PROGRESS, FINISHED, SENT }

    /**
     * Completion is checked first, so a visit that is not completed shows IN_PROGRESS even with a
     * sent record.
     */
    fun state(completed: Boolean, sent: OfficeSent?): State = when {
        !completed -> State.IN_PROGRESS
        // Only the report decides SENT; the checklist plays no part.
        reportSent(sent) -> State.SENT
        else -> State.FINISHED
    }

    /**
     * The tracking record with the report-path convention applied: when nothing is recorded but the
     * report path already sits in ".../Service Reports/...", it is treated as sent. A recorded value
     * always wins.
     */
    fun effective(sent: OfficeSent?, reportPath: String): OfficeSent? =
        sent ?: if (reportPath.contains("/Service Reports/", ignoreCase = true)) {
            // Built from the report path alone, so the checklist still counts as not sent.
            OfficeSent(reportPath = reportPath)
        } else null

    /** True once the report file itself has been recorded as in Service Reports. */
    fun reportSent(sent: OfficeSent?): Boolean = !sent?.reportPath.isNullOrBlank()

    fun checklistSent(sent: OfficeSent?): Boolean = !sent?.checklistPath.isNullOrBlank()

    /** What still has to be put into Service Reports, in fixed order. Empty only when both are in. */
    fun stillToSend(sent: OfficeSent?): List<String> = listOfNotNull(
        "report".takeUnless { reportSent(sent) },
        "checklist".takeUnless { checklistSent(sent) },
    )

    /**
     * Folder-overview line: empty once both are in; otherwise
     * "Still to send to Service Reports: …" naming only what is missing.
     */
    fun stillToSendLine(sent: OfficeSent?): String {
        val missing = stillToSend(sent)
        return if (missing.isEmpty()) "" else "$STILL_TO_SEND ${missing.joinToString(", ")}"
    }

    /** The file-level line inside a job folder: where the report currently is. */
    fun fileLine(sent: OfficeSent?): String =
        if (reportSent(sent)) IN_SERVICE_REPORTS else IN_APP_TEMP

    // Status wording shown to the user.
    const val IN_APP_TEMP = "In App Temp"
    const val IN_SERVICE_REPORTS = "In Service Reports"
    const val STILL_TO_SEND = "Still to send to Service Reports:"

    data class Folder(val total: Int, val sent: Int, val reportsLeft: Int, val checklistIn: Boolean) {
        /**
         * An empty folder (total 0) never counts as all sent.
         */
        val allSent: Boolean get() = total > 0 && sent == total && checklistIn

        val headline: String
            get() = if (allSent) "All in Service Reports" else "$sent of $total in Service Reports"

        /** Empty once nothing is missing. The report count is named only when reports are missing. */
        val missing: String
            get() = listOfNotNull(
                reportsLeft.takeIf { it > 0 }?.let { "$it report${if (it == 1) "" else "s"} still in App Temp" },
                "checklist not in Service Reports".takeIf { !checklistIn },
            ).joinToString(", ")
    }

    /** Counts for a job folder's overview; the checklist is in when any record has one. */
    fun folder(sent: List<OfficeSent>): Folder {
        val reports = sent.count(::reportSent)
        return Folder(
            total = sent.size,
            sent = reports,
            reportsLeft = sent.size - reports,
            checklistIn = sent.any(::checklistSent),
        )
    }

    /**
     * The correlation key for "is this report in the office folder yet?". The name is boiled down:
     * directory, extension, "(1)" copies and "revN" markers stripped, whitespace collapsed and
     * lowercased. Names differing only by revision correlate.
     */
    fun reportKey(name: String): String {
        var n = name.substringAfterLast('/').trim()
        n = EXTENSION.replace(n, "").trim()
        // Repeats until nothing changes, so stacked suffixes are all stripped: "Job Rev 2 (1).pdf"
        // gives "Job Rev 2", then "Job", and the key is "job".
        while (true) {
            val next = REVISION.replace(COPY.replace(n, ""), "").trim()
            if (next == n) break
            n = next
        }
        return SPACES.replace(n, " ").lowercase()
    }

    /**
     * Only .docx and .pdf are removed; any other extension stays in the key.
     */
    private val EXTENSION = Regex("""(?i)\.(docx|pdf)$""")
    private val COPY = Regex("""\s*\(\d+\)$""")
    private val REVISION = Regex("""(?i)\s*rev\s*\d+$""")
    private val SPACES = Regex("""\s+""")
}
