package com.rentania.upspm.ui

import com.rentania.upspm.data.VisitSummary
import java.time.LocalDate

internal object HomeLists {
    private val JOB = Regex("")
    private val REV = Regex("")
    private val DOCX = Regex("")
    private val DASH = Regex("")
    val DATED = Regex("")

    /**
     * The unit name read out of the work-order filename, or, when the
     * filename doesn't give one, the name built by [nicknameOf].
     */
    fun unitName(v: VisitSummary): String = unitFromFile(fileName(v), v.site.customerName, v.jobNumber) ?: nicknameOf(v)

    fun unitFromFile(file: String, customer: String, job: String = ""): String? {
        val name = file.trim().replace(DOCX, "").replace(REV, "").trim()
        val parts = name.split(DASH).map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size < 2 || !isJob(job, parts.last())) return null
        val middle = parts.filter { !isJob(job, it) }
        if (middle.isEmpty()) return null
        if (middle.size > 1) return middle.drop(1).joinToString(" - ") // customer - unit
        val unit = middle[0]
        val cust = customer.trim()
        if (cust.isEmpty()) return unit
        if (unit.equals(cust, true) || cust.contains(unit, true)) return null
        if (unit.startsWith(cust, true) || unit.startsWith(cust.substringBefore(' ') + " ", true)) {
            val rest = if (unit.startsWith(cust, true)) unit.substring(cust.length) else unit
            return rest.substringAfter('-', "").trim().takeIf { it.isNotEmpty() }
        }
        return unit
    }

    private fun isJob(job: String, p: String): Boolean =
        JOB.matches(p) || (job.isNotBlank() && p.equals(job.trim(), true))

    private fun nicknameOf(v: VisitSummary): String {
        val raw = v.unit.nickname.trim().ifBlank {
            "${v.unit.make} ${v.unit.series} ${v.unit.model}".trim().replace(Regex(""), " ")
        }
        val parts = raw.replace(DOCX, "").split(DASH)
            .map { it.trim() }
            .filter { it.isNotEmpty() && !JOB.matches(it) && !(v.jobNumber.isNotBlank() && it.equals(v.jobNumber.trim(), true)) }
        val customer = v.site.customerName.trim()
        val body = (if (parts.size > 1 && customer.isNotEmpty() &&
            (parts[0].equals(customer, true) || customer.contains(parts[0], true) || parts[0].contains(customer, true))
        ) parts.drop(1) else parts).joinToString(" - ").ifBlank { raw }
        return body.ifBlank { "Unnamed unit" }
    }

    /**
     * The last four serial characters, uppercased: "A08HB1-02503" → "2503".
     * Empty when there's no serial to be had.*/
    fun serialTail(serial: String): String =
        serial.filter { it.isLetterOrDigit() }.uppercase().takeLast(4)

    fun unitTitle(v: VisitSummary): String {
        val sn = v.unit.serialNumber.filter { it.isLetterOrDigit() }
        val tail = serialTail(sn)
        return unitName(v) + if (tail.isEmpty()) "" else (if (sn.length > 4) "" else "") + tail
    }

    fun fileName(v: VisitSummary): String =
        v.dropboxSourcePath.ifBlank { v.workOrderPath }.ifBlank { v.reportPath }.substringAfterLast('/').trim()

    fun shortFileName(name: String): String {
        val shortened = name.trim()
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .trim()
            .replace(Regex(""), "")
            .trim()
        return shortened.ifBlank { name.trim() }
    }

    /**
     * The label for a job: its start date plus the customer. Falls back to
     * the customer alone when the start date can't be parsed.
     */
    fun jobName(v: VisitSummary): String = jobName(v.startedAt, v.site.customerName)

    fun jobName(startedAt: String, customer: String): String {
        val date = try { LocalDate.parse(startedAt.take(10)) } catch (_: Throwable) { null }
        if (date == null) return customer.ifBlank { "Unnamed site" }
        return "".format(
            date.monthValue, date.dayOfMonth, date.year % 100,
            customer.ifBlank { "Unnamed site" },
        )
    }

    /**
     * The job folder a file belongs to: its own folder, or the folder above
     * when its own folder is an undated subfolder of a dated one. Falls back
     * to [jobName] when the path has no folder.
     */
    fun jobFolder(path: String, v: VisitSummary): String {
        val segs = path.substringBeforeLast('/').split(*charArrayOf()).filter { it.isNotBlank() }
        val own = segs.lastOrNull().orEmpty()
        val parent = segs.getOrNull(segs.size - 2).orEmpty()
        // Job folders carry a date; their subfolders don't.
        val dated = DATED.containsMatchIn(own)
        val job = if (own.isNotBlank() && !dated && DATED.containsMatchIn(parent)) {
            parent // This file is sorted into a subfolder of its job.
        } else if (own.isNotBlank()) {
            own
        } else {
            jobName(v)
        }
        return job
    }

    /**
     * The key for a job: the text before the first '-', trimmed and
     * lowercased; null when that is blank.
     */
    fun jobKey(job: String): String? {
        val s = job.trim().substringBefore('-').trim().lowercase()
        return s.ifBlank { null }
    }

    /**
     * The part tag in a folder name, or null when there is none.
     */
    fun partOf(folder: String): String? =
        folder.substringAfter("", "").ifBlank { null }

    /**
     * The part prefixed with the shortest customer name among the files,
     * or the part alone when none has a customer name.
     */
    fun partTitle(part: String, files: List<VisitSummary>): String {
        val name = files.map { it.site.customerName.trim() }.filter { it.isNotEmpty() }
            .minWithOrNull(compareBy<String> { it.length }.thenBy { it })
        return if (name != null) name + "" + part else part
    }

    fun subFolder(path: String): String? {
        val segs = path.substringBeforeLast('/').split(*charArrayOf()).filter { it.isNotBlank() }
        val own = segs.lastOrNull().orEmpty()
        val parent = segs.getOrNull(segs.size - 2).orEmpty()
        return if (own.isNotBlank() && !DATED.containsMatchIn(own) && DATED.containsMatchIn(parent)) {
            own
        } else {
            null
        }
    }

    fun build(visits: List<VisitSummary>): Map<Int, Map<String, List<VisitSummary>>> {
        val data = HomeData(visits)
        return data.lists.mapValues { (sort, rows) -> rows.groupBy { data.folderOf(sort, it) } }
    }
}
