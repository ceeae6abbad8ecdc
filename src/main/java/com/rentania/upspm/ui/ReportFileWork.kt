package com.rentania.upspm.ui

import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.report.GenerexSection
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.visit.PhotoEnhance
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.data.DemoWorld
import com.rentania.upspm.util.Images
import java.io.File

/** Build and save the Word report for a visit. */
internal class ReportFileWork(
    private val viewModel: AppViewModel,
    private val visit: Visit,
    private val id: String,
) {
    /**
     * Any failure in generating, writing or recording propagates; only the outlook chart and the
     * report check are caught.
     */
    suspend operator fun invoke(): File {
        val dir = viewModel.repo.visitDir(visit.id)
        // Only photos ticked for the print sheet whose print file exists and could be encoded.
        val photos = visit.photos
            .filter { it.printed }
            .mapNotNull { photo ->
                val f = PhotoEnhance.printFile(dir, photo)?.takeIf { it.exists() } ?: return@mapNotNull null
                val (bytes, dims) = Images.forReport(f) ?: return@mapNotNull null
                // Keys are photo ids, and the same key set is passed to the check as photoIds, so
                // the check sees only photos actually embedded.
                photo.id to ReportGenerator.ReportImage(bytes, dims.width, dims.height, "image/jpeg")
            }.toMap()
        // Earlier visits of the same unit.
        val history = viewModel.repo.visitsOfUnit(visit.unitId)
        // Demo mode uses the demo world's report generator.
        val generator = if (viewModel.settings.demoMode) {
            DemoWorld.wordReport()
        } else {
            ReportGenerator(viewModel.companyTemplate(), viewModel.settings.company.creator)
        }
        val bytes = generator.generate(
            visit, photos,
            generex = GenerexSection.load(dir, visit),
            chemistry = BatteryChemistry.detect(visit, history),
            // The outlook chart is optional; a failure leaves it out.
            outlook = runCatching {
                com.rentania.upspm.core.report.OutlookChart.data(
                    visit, history, profile = viewModel.settings.profile,
                )
            }.getOrNull(),
            history = history,
        )
        // The name comes from reportBaseName, so regenerating the report overwrites the earlier
        // .docx in the visit folder.
        val out = File(dir, VisitJson.reportBaseName(visit) + ".docx")
        // The file is written before the stamp and generated record are saved; if writing throws,
        // neither is recorded.
        out.writeBytes(bytes)
        // Record the report stamp and the generated file.
        viewModel.repo.saveReportStamp(visit)
        viewModel.repo.saveGenerated(visit, out)
        // Grade the written report; a failed check yields no result.
        val check = runCatching {
            // The check grades the in-memory bytes, not a re-read of the saved file.
            com.rentania.upspm.core.report.ReportCheck.check(
                visit,
                bytes,
                history,
                profile = viewModel.settings.profile,
                photoIds = photos.keys,
                now = com.rentania.upspm.core.time.Stamps.utcNow(viewModel.clock),
            )
        }.getOrNull()
        // Only publish the check while this visit is still the open one.
        if (viewModel.isOpen(id)) viewModel._reportCheck.value = check
        // The file is returned even when the check failed or was not published.
        return out
    }
}
