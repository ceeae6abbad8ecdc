package com.rentania.upspm.core.report

/** Sort notable reads by jar number. */
internal class ReadJarComparator : Comparator<NotableChanges.Read> {
    /**
     * Reads with the same jar compare as equal, so a stable sort keeps their order.
     */
    override fun compare(a: NotableChanges.Read, b: NotableChanges.Read) = compareValues(a.jar, b.jar)
}
