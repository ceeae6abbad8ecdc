package com.rentania.upspm.core.visit

import kotlinx.serialization.json.Json

/**
 * Shared JSON format for visits.
 */
object VisitJson {
    /** Office filename form: "Office Name - 12345-ABC1" → "Office Name". */
    private val OFFICE_NAME = Regex("""^(.+?)\s*-\s*\d{4,6}-[A-Za-z0-9]+$""")

    val format: Json = Json {
        prettyPrint = true
        // Decoding tolerates keys that this Visit class doesn't declare, so JSON with extra fields
        // still loads.
        ignoreUnknownKeys = true
        // Every field is written even at its default, so VisitMerge sees the same key set on both
        // sides.
        encodeDefaults = true
    }

    fun encode(visit: Visit): String = format.encodeToString(Visit.serializer(), visit)

    fun decode(text: String): Visit = format.decodeFromString(Visit.serializer(), text)

    /**
     * The office's name for this visit, parsed from the work order's filename, else from the
     * dispatch source path, else null.
     */
    fun officeName(visit: Visit): String? =
        listOf(visit.workOrderPath, visit.dropboxSourcePath)
            .firstNotNullOfOrNull { officeNameOf(it) }

    /** The office prefix of one filename: "Office Name - 12345-ABC1.docx" → "Office Name". */
    fun officeNameOf(path: String): String? =
        OFFICE_NAME.find(path.substringAfterLast('/').replace(Regex("""(?i)\.docx$"""), ""))
            ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * The report filename for this visit: "{office}[ SN{serial}] - {job}-{contract}", where
     * {office} is [officeName] or else "{customer}-{unit}". [withSerial] appends " SN{serial}"
     * after the office name. Characters unsafe in filenames become spaces.
     */
    fun reportBaseName(visit: Visit, withSerial: Boolean = false): String {
        val unsafe = Regex("""[\\/:*?"<>|]""")
        val customer = unsafe.replace(visit.site.customerName, " ").trim()
        // A blank nickname falls back to the model.
        val unit = visit.unit.nickname.ifBlank { visit.unit.model }.trim()
        val head = officeName(visit) ?: "$customer-$unit"
        val serial = if (withSerial && visit.unit.serialNumber.isNotBlank()) {
            " SN" + visit.unit.serialNumber.trim()
        } else {
            ""
        }
        // Unsafe characters are replaced again over the whole name, because office, unit, serial,
        // job and contract were not cleaned. A job of "12/3" becomes "12 3".
        return unsafe.replace("$head$serial - ${visit.jobNumber}-${visit.contractNumber}", " ").trim()
    }
}
