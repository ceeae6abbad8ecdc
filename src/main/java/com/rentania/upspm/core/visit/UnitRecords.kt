package com.rentania.upspm.core.visit

/**
 * The single rule by which one unit's pieces of information are combined into
 * one current record.
 *
 * One unit can come into the system from more than one record: a technician's
 * visit from the field, or an imported document for the same unit.
 *
 * Everything here is a pure function over plain data.
 */
object UnitRecords {

    /**
     * Imported document rows carry an id starting with "imp-", so the id says
     * where the row came from.
     */
    fun isDocument(v: Visit) = v.id.startsWith("imp-")

    /**
     * Whitespace-only text counts as blank, the same as an empty string.
     */
    private fun String.orDefault(default: String) = ifBlank { default }

    /**
     * Fill the blank fields of [primary] from [other] — but only ever fill:
     * anything [primary] already states wins.
     *
     * This is a union, not a choice between the two records.
     */
    fun fillBlanks(primary: UpsUnit, other: UpsUnit): UpsUnit {
        // Zero counts as missing for counts, and null for kva, kw and ampHours. monitor is an OR,
        // so true is never lost. A "generic" layout yields to any layout from other.
        val a = primary
        val o = other
        val batt = a.battery
        val obatt = o.battery
        // Network entries are merged key by key: a non-blank value from primary overrides other's,
        // and a blank one leaves other's value for that key. A key that is blank in primary and
        // absent from other is dropped.
        return a.copy(
            nickname = a.nickname.orDefault(o.nickname),
            make = a.make.orDefault(o.make),
            series = a.series.orDefault(o.series),
            model = a.model.orDefault(o.model),
            serialNumber = a.serialNumber.orDefault(o.serialNumber),
            kva = a.kva ?: o.kva,
            kw = a.kw ?: o.kw,
            inputVoltage = a.inputVoltage.orDefault(o.inputVoltage),
            outputVoltage = a.outputVoltage.orDefault(o.outputVoltage),
            phases = a.phases.takeIf { it > 0 } ?: o.phases,
            configuration = a.configuration.orDefault(o.configuration),
            manufacturedOn = a.manufacturedOn.orDefault(o.manufacturedOn),
            installedOn = a.installedOn.orDefault(o.installedOn),
            locationInSite = a.locationInSite.orDefault(o.locationInSite),
            battery = batt.copy(
                make = batt.make.orDefault(obatt.make),
                model = batt.model.orDefault(obatt.model),
                strings = batt.strings.takeIf { it > 0 } ?: obatt.strings,
                jarsPerString = batt.jarsPerString.takeIf { it > 0 } ?: obatt.jarsPerString,
                totalQuantity = batt.totalQuantity.takeIf { it > 0 } ?: obatt.totalQuantity,
                dateCode = batt.dateCode.orDefault(obatt.dateCode),
                installedOn = batt.installedOn.orDefault(obatt.installedOn),
                connectionType = batt.connectionType.orDefault(obatt.connectionType),
                monitor = batt.monitor || obatt.monitor,
                jumpers = batt.jumpers.orDefault(obatt.jumpers),
                referenceImpedanceMilliOhm =
                    batt.referenceImpedanceMilliOhm.ifEmpty { obatt.referenceImpedanceMilliOhm },
                ampHours = batt.ampHours ?: obatt.ampHours,
                chemistry = batt.chemistry.orDefault(obatt.chemistry),
                location = batt.location.orDefault(obatt.location),
            ),
            airFilterSize = a.airFilterSize.orDefault(o.airFilterSize),
            airFilterQuantity = a.airFilterQuantity.takeIf { it > 0 } ?: o.airFilterQuantity,
            notes = a.notes.orDefault(o.notes),
            parameterLayout =
                a.parameterLayout.takeIf { it.isNotBlank() && it != "generic" }
                    ?: o.parameterLayout.orDefault(a.parameterLayout),
            network = o.network + a.network.filterValues { it.isNotBlank() },
            batteriesPerChart = a.batteriesPerChart.takeIf { it > 0 } ?: o.batteriesPerChart,
        )
    }

    /**
     * Fills the blanks of [doc] from [kept], then lets [kept] win on its battery
     * make, layout, monitor, jumpers, reference impedance, capacity, nominal
     * voltage and chemistry, and on the batteries per chart.
     */
    fun keepTabletFields(
        doc: UpsUnit,
        kept: UpsUnit,
    ): UpsUnit {
        // fillBlanks runs first so the document wins everywhere by default. The fields below are
        // then overridden from kept. nominalVolts is copied from kept as it stands, with no blank
        // check.
        val merged = fillBlanks(doc, kept)
        val batt = merged.battery
        val keptBatt = kept.battery
        return merged.copy(
            battery = batt.copy(
                make = keptBatt.make.orDefault(batt.make),
                strings = keptBatt.strings.takeIf { it > 0 } ?: batt.strings,
                jarsPerString = keptBatt.jarsPerString.takeIf { it > 0 } ?: batt.jarsPerString,
                monitor = keptBatt.monitor || batt.monitor,
                jumpers = keptBatt.jumpers.orDefault(batt.jumpers),
                referenceImpedanceMilliOhm =
                    keptBatt.referenceImpedanceMilliOhm.ifEmpty { batt.referenceImpedanceMilliOhm },
                ampHours = keptBatt.ampHours ?: batt.ampHours,
                nominalVolts = keptBatt.nominalVolts,
                chemistry = keptBatt.chemistry.orDefault(batt.chemistry),
            ),
            parameterLayout =
                doc.parameterLayout.takeIf { it.isNotBlank() && it != "generic" }
                    ?: kept.parameterLayout.orDefault(doc.parameterLayout),
            batteriesPerChart = kept.batteriesPerChart.takeIf { it > 0 }
                ?: doc.batteriesPerChart,
        )
    }

    fun fillSite(primary: Site, other: Site): Site {
        // Contacts come from [other] only when every contact of [primary] is blank.
        val carryContacts = primary.contacts.all {
            // all() is true on an empty list, so a primary with no contacts takes other's
            // contacts.
            it.name.isBlank() && it.phone.isBlank() && it.email.isBlank()
        }
        return primary.copy(
            customerName = primary.customerName.orDefault(other.customerName),
            address = primary.address.orDefault(other.address),
            city = primary.city.orDefault(other.city),
            state = primary.state.orDefault(other.state),
            zip = primary.zip.orDefault(other.zip),
            contacts = if (carryContacts && other.contacts.isNotEmpty()) other.contacts else primary.contacts,
            accessNotes = primary.accessNotes.orDefault(other.accessNotes),
        )
    }

    /**
     * The unit's current record, given the latest one and a source that has
     * re-read it. Null means there is nothing new: either the re-read lost to
     * the latest record, or it carried no new fact at all.
     */
    fun next(existing: UnitSnapshot?, v: Visit, tabletVisitOfJob: () -> Boolean): UnitSnapshot? {
        val visitSnap = UnitSnapshot(v.unit, v.site, v.startedAt)
        // With no record yet, the source becomes the record as it is, even a document without a
        // start time.
        if (existing == null) return visitSnap
        if (!isDocument(v)) {
            // A visit counts when it is not older than the record, or falls on the same day.
            val current = existing.asOf <= v.startedAt ||
                (v.startedAt.length >= 10 && existing.asOf.take(10) == v.startedAt.take(10))
            if (!current) return null
            // maxOf keeps asOf from moving backwards when an earlier same-day visit is accepted.
            val fromVisit = UnitSnapshot(v.unit, v.site, maxOf(existing.asOf, v.startedAt))
            if (fromVisit == existing) return null
            return fromVisit
        }
        // tabletVisitOfJob is only called once the document has a start time, is not older than
        // the record, and has a job number, because && and || stop early.
        val merged = if (
            v.startedAt.isNotBlank() &&
            existing.asOf <= v.startedAt &&
            // A document does not take over a job that already has a tablet visit.
            (
                v.jobNumber.isBlank() ||
                    !tabletVisitOfJob()
                )
        ) {
            val fromVisit =
                UnitSnapshot(
                    unit = keepTabletFields(v.unit, existing.unit)
                        // The unit keeps the id it was saved under.
                        .copy(
                            id = existing.unit.id,
                        ),
                    site = fillSite(v.site, existing.site).let {
                        // The saved record's access notes win over the document's. The document's
                        // notes only fill a blank.
                        it.copy(
                            accessNotes = existing.site.accessNotes.orDefault(v.site.accessNotes),
                        )
                    },
                    asOf = v.startedAt,
                )
            fromVisit
        } else {
            // An older document only fills the blanks of the current record.
            val fromCurrent =
                UnitSnapshot(
                    unit = fillBlanks(existing.unit, v.unit),
                    site = fillSite(existing.site, v.site),
                    asOf = existing.asOf,
                )
            fromCurrent
        }
        // Returning null when nothing changed lets callers skip the save.
        if (merged == existing) return null
        return merged
    }
}
