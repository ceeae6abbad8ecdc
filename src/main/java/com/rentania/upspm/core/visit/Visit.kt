package com.rentania.upspm.core.visit

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * In-progress work for one unit.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Visit(
    val id: String,
    val unitId: String,
    val jobNumber: String = "",
    val contractNumber: String = "",
    val jobSummary: String = "Preventative Maintenance",
    val startedAt: String = "",
    val finishedAt: String = "",
    val engineers: List<String> = emptyList(),
    /** Job manager. */
    val manager: String = "",

    /** Labor-hour rows. */
    val laborHours: List<LaborHours> = emptyList(),
    val site: Site = Site(),

    val unit: UpsUnit,
    val previousActionRequired: String = "",
    val serviceNotes: ServiceNotes = ServiceNotes(),

    val customerRecommendations: String = "No Recommendations",
    val actionRequired: String = "No Action Required",
    val estimatedRuntime: String = "",
    val runtimeSource: String = "",

    /** Working-area header flags. */
    val headerFlags: Map<String, String> = emptyMap(),
    /** Manual reading entries keyed by reading field key. */
    val parameters: Map<String, String> = emptyMap(),
    /** Manual reading labels keyed by field key. */
    val parameterLabels: Map<String, String> = emptyMap(),
    /** Manual reading metadata keyed by field key. */
    val parameterSources: Map<String, String> = emptyMap(),
    /** Header Not Tested text. */
    val notTested: String = "",
    /** Legacy parameter table XML. */
    val legacyParameterTableXml: String = "",
    /** Template XML parts for parameter tables. */
    val parameterTablesXml: List<String> = emptyList(),
    /** Engineer-confirmed automatic working-area content. */
    val notesAuto: Boolean = false,
    /** Section keys the engineer explicitly confirmed by typing. */
    val notesTyped: Set<String> = emptySet(),
    /** Working-area text written per section. */
    val notesWritten: Map<String, String> = emptyMap(),
    val completed: Boolean = false,
    val aiInstructions: String = "",
    val aiInstructionsSent: String = "",
    val aiInstructionsSentAt: String = "",
    val aiInstructionsResult: String = "",
    val aiChartSent: String = "",
    /** Noted issues text keyed by section id. */
    val sectionIssues: Map<String, String> = emptyMap(),

    // Generex capture. Empty string means not recorded.
    val generexPulledAt: String = "",
    val generexCapture: GenerexCapture = GenerexCapture(),
    val generexCheck: GenerexCheckRecord = GenerexCheckRecord(),

    /** Checklist rows. */
    val checklist: List<ChecklistEntry> = emptyList(),
    val stringTests: List<StringTest> = emptyList(),
    /** Written only when not empty. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val removedStrings: List<RemovedString> = emptyList(),
    val batteryTest: BatteryTestRecord = BatteryTestRecord(),

    /** IBEX image filenames. */
    val ibexImageFiles: List<String> = emptyList(),
    val dropboxSourcePath: String = "",
    val workOrderPath: String = "",
    val dropboxReportPath: String = "",

    // Empty string means not sent.
    val dropboxUploadedAt: String = "",
    val issuedAt: String = "",
    /** 0 for the first issued/exported report. */
    val revision: Int = 0,
    /** Engineer reason for a revision. */
    val revisionNote: String = "",
    val hoursSentKey: String = "",
    val hoursSentAt: String = "",
    val hoursSentPath: String = "",
    val hoursProblem: String = "",
    val reportFolder: String = "",
    /** Report file moves. */
    val reportMoves: List<ReportMove> = emptyList(),
    /** Office send record; null when not sent. */
    val officeSent: OfficeSent? = null,

    val photos: List<@Serializable(with = PhotoJson::class) Photo> = emptyList(),
    /** Ids of photos marked for deletion. */
    val deletedPhotoIds: List<String> = emptyList(),
    val findings: List<Finding> = emptyList(),

    val decibelLevel: String = "",
    /** Degrees C. */
    val roomTemperatureC: Double? = null,
    val memo: String = "",
    val trackChanges: Boolean = false,
    val outlookInReport: Boolean = false,
    val checklistAllNormal: Boolean = false,
    val signature: Signature = Signature(),
    val carriedOverFromVisitId: String = "",
    val carriedOverFromDate: String = "",

    val suggestions: List<Suggestion> = emptyList(),

    val stateOfHealth: Map<String, Double> = emptyMap(),
    /** AI review; written only when present. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val aiReview: AiReview? = null,

    /** PDU panel sections. */
    val pdus: List<PduSection> = emptyList(),
) {
    /** True when the unit is a PDU. */
    val isPdu: Boolean get() = unit.isPdu
}
