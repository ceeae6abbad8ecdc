package com.rentania.upspm.core.legacy

/** Orders pairs by where their label appears in the header's label row. */
internal class LabelOrderComparator(
    private val header: List<List<String>>, private val labelRow: Int
) : Comparator<Pair<IndexedValue<List<List<String>>>, String>> {
    /**
     * indexOfFirst gives -1 for a label missing from the row, so unmatched pairs sort before all
     * matched ones.
     */
    override fun compare(
        a: Pair<IndexedValue<List<List<String>>>, String>,
        b: Pair<IndexedValue<List<List<String>>>, String>
    ): Int = compareValues(
        header[labelRow].indexOfFirst { ReportImporter.norm(it) == ReportImporter.norm(a.second) },
        header[labelRow].indexOfFirst { ReportImporter.norm(it) == ReportImporter.norm(b.second) }
    )
}
