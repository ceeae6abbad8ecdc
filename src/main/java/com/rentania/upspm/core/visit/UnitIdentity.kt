package com.rentania.upspm.core.visit

/**
 * Whether visits are of the same UPS. A usable serial decides alone; without one, the office
 * that files the unit's documents and the unit's nickname at the site do.
 */
object UnitIdentity {

    /** A unit on file with the visits known for it; [record] is null for a bare group of visits. */
    data class Known(val id: String, val record: UnitSnapshot?, val visits: List<Visit>)

    /** The unit a visit matched, and why. */
    data class Match(val unit: Known, val why: String)

    /** Upper-case letters and digits of a serial: "sn 12-ab/3" gives "SN12AB3". */
    fun normSerial(serial: String): String = serial.uppercase().filter { it.isLetterOrDigit() }

    /** Lower-case letters and digits of a name or address. */
    fun normName(name: String): String = name.lowercase().filter { it.isLetterOrDigit() }

    /**
     * The serial as an identity: the normalized serial when it has at least six characters and
     * a digit that is not zero, else "" (placeholders such as "N/A", "0000" or "123").
     */
    fun idSerial(serial: String): String =
        normSerial(serial).takeIf { s -> s.length >= 6 && s.any { it in '1'..'9' } }.orEmpty()

    /** The office that files the visit's documents, normalized; "" when no file name gives one. */
    fun officeOf(v: Visit): String = normName(VisitJson.officeName(v).orEmpty())

    /** Units worth matching [v] against: the same id serial, or the same customer. */
    fun candidates(v: Visit, units: List<UnitSnapshot>): List<UnitSnapshot> {
        val serial = idSerial(v.unit.serialNumber)
        val customer = normName(v.site.customerName)
        return units.filter {
            serial.isNotEmpty() && idSerial(it.unit.serialNumber) == serial ||
                customer.isNotEmpty() && normName(it.site.customerName) == customer
        }
    }

    /**
     * The first of [known] that [v] is a visit of: the same id serial; else, where neither
     * serials nor offices disagree, the office document of [v]'s job filed there, the same
     * office and nickname, or the same customer and nickname (a blank nickname matches a blank one).
     */
    fun match(v: Visit, known: List<Known>, officeDocsOfJob: (String) -> List<Visit> = { emptyList() }): Match? {
        val serial = idSerial(v.unit.serialNumber)
        val office = officeOf(v)
        val nick = normName(v.unit.nickname)
        val customer = normName(v.site.customerName)
        val docs = officeDocsOfJob(v.jobNumber).map { it.id }.toSet()
        fun visitsOf(k: Known) = k.visits + listOfNotNull(k.record?.let { Visit(id = "", unitId = k.id, site = it.site, unit = it.unit) })
        if (serial.isNotEmpty()) known.firstOrNull { k -> visitsOf(k).any { idSerial(it.unit.serialNumber) == serial } }
            ?.let { return Match(it, "same serial $serial") }
        for (k in known) {
            val vs = visitsOf(k)
            if (serial.isNotEmpty() && vs.any { idSerial(it.unit.serialNumber).let { s -> s.isNotEmpty() && s != serial } }) continue
            if (office.isNotEmpty() && vs.any { officeOf(it).let { o -> o.isNotEmpty() && o != office } }) continue
            val why = when {
                vs.any { it.id in docs } -> "the office document of job ${v.jobNumber.trim()} is filed there"
                office.isNotEmpty() && vs.any { officeOf(it) == office && normName(it.unit.nickname) == nick } ->
                    "same office and nickname"
                customer.isNotEmpty() && vs.any { normName(it.site.customerName) == customer && normName(it.unit.nickname) == nick } ->
                    "same customer and nickname"
                else -> null
            }
            if (why != null) return Match(k, why)
        }
        return null
    }

    /** [v]'s unit id when [taken] doesn't hold it, else the first free "<id>-2", "<id>-3", …. */
    fun newUnitId(v: Visit, taken: (String) -> Boolean): String {
        val base = v.unit.id.ifBlank { "u" }
        return generateSequence(2) { it + 1 }.map { "$base-$it" }
            .let { sequenceOf(base) + it }.first { !taken(it) }
    }

    /**
     * The visits of one site, to tell its units apart: where an office files documents under
     * more than one nickname, a different nickname means a different unit.
     */
    class Siblings(visits: List<Visit>) {
        private val nicknames = visits.groupBy { officeOf(it) }
            .mapValues { (_, vs) -> vs.map { normName(it.unit.nickname) }.filter { it.isNotEmpty() }.toSet() }

        /** [a] and [b] are visits of different units: their serials, offices or sibling nicknames differ. */
        fun apart(a: Visit, b: Visit): Boolean {
            val sa = idSerial(a.unit.serialNumber)
            val sb = idSerial(b.unit.serialNumber)
            if (sa.isNotEmpty() && sb.isNotEmpty()) return sa != sb
            val oa = officeOf(a)
            val ob = officeOf(b)
            if (oa.isNotEmpty() && ob.isNotEmpty() && oa != ob) return true
            val na = normName(a.unit.nickname)
            val nb = normName(b.unit.nickname)
            return na.isNotEmpty() && nb.isNotEmpty() && na != nb && (nicknames[oa.ifEmpty { ob }]?.size ?: 0) > 1
        }
    }
}
