package com.rentania.upspm.data

import com.rentania.upspm.core.visit.LaborHours
import com.rentania.upspm.core.visit.OfficeSent
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.VisitJson
import kotlinx.serialization.Serializable

/**
 * Skrót wizyty: pola do wyświetlenia (adres, urządzenie, godziny pracy, ścieżki zlecenia / raportu)
 * oraz znaczniki zamiast ciężkich danych — zmiana zdjęć albo pomiarów zmienia [hasPhotoFiles] /
 * [jarPrints], bez przenoszenia całej wizyty.
 */
@Serializable
data class VisitSummary(
    val id: String,
    val unitId: String,
    val jobNumber: String = "",
    val startedAt: String = "",
    val finishedAt: String = "",
    val completed: Boolean = false,
    val issuedAt: String = "",
    val site: Site = Site(),
    val unit: UpsUnit = UpsUnit(""),
    val dropboxSourcePath: String = "",
    val workOrderPath: String = "",
    val laborHours: List<LaborHours> = emptyList(),
    // wyznaczane przez VisitFactory.isWorkOrder.
    val workOrder: Boolean = false,
    val testedToday: Boolean = false,
    val hasPhotoFiles: Boolean = false,
    // kształt pomiarów (nie treść): jeden wpis na pomiar (odcisk jego jarów) — zmiana liczby
    // jarów/wartości lub dodanie/usunięcie pomiaru zmienia listę.
    val jarPrints: List<Long> = emptyList(),
    val reportPath: String = "",
    // wyznaczane przez VisitFactory.hasOwnWork.
    val ownWork: Boolean = false,
    val officeSent: OfficeSent? = null,
) {
    /** Zaimportowana dokumentacja (id z prefiksem „imp-"), nie przeprowadzona wizyta. */
    val isDoc: Boolean get() = id.startsWith("imp-")

    /** Nazwa biura z pierwszej rozpoznanej ścieżki: zlecenia, potem źródłowej. */
    val officeName: String? get() =
        listOf(workOrderPath, dropboxSourcePath).firstNotNullOfOrNull { VisitJson.officeNameOf(it) }

    /**
     * jarsPrint starts at 17 and folds in each jar's number and the bit patterns of its impedance
     * and voltage with a factor of 31. Overflow wraps silently, and a test with no jars always
     * gives 17. Equal prints do not prove equal measurements.
     */
    companion object {
        /**
         * Site and unit are rebuilt from selected fields only, so any other fields on the visit's
         * objects are not carried into the summary. jarPrints keeps one entry per string test, in
         * the same order. hasPhotoFiles is also true when only deleted photo ids remain, so
         * deleting photos changes the marker too.
         */
        fun of(v: Visit): VisitSummary = VisitSummary(
            id = v.id,
            unitId = v.unitId,
            jobNumber = v.jobNumber,
            startedAt = v.startedAt,
            finishedAt = v.finishedAt,
            completed = v.completed,
            issuedAt = v.issuedAt,
            site = Site(v.site.customerName, v.site.address, v.site.city, v.site.state),
            unit = UpsUnit(
                v.unit.id,
                v.unit.nickname,
                v.unit.make,
                v.unit.series,
                v.unit.model,
                v.unit.serialNumber,
            ),
            dropboxSourcePath = v.dropboxSourcePath,
            workOrderPath = v.workOrderPath,
            laborHours = v.laborHours,
            workOrder = VisitFactory.isWorkOrder(v),
            testedToday = v.stringTests.any {
                // Only the first ten characters are compared, which is the calendar date for
                // ISO-8601 timestamps. A test with no jars never counts.
                it.testedAt.take(10) == v.startedAt.take(10) && it.jars.isNotEmpty()
            },
            hasPhotoFiles = v.photos.isNotEmpty() ||
                v.deletedPhotoIds.isNotEmpty() ||
                v.generexCapture.files.isNotEmpty(),
            jarPrints = v.stringTests.map { jarsPrint(it) },
            reportPath = v.dropboxReportPath,
            ownWork = VisitFactory.hasOwnWork(v),
            officeSent = v.officeSent,
        )

        /** Tani odcisk pomiaru: zmienia się przy zmianie liczby jarów lub ich wartości. */
        fun jarsPrint(t: StringTest): Long =
            t.jars.fold(17L) { acc, j ->
                ((acc * 31L + j.jar) * 31L + j.impedanceMilliOhm.toBits()) * 31L + j.voltage.toBits()
            }
    }
}
