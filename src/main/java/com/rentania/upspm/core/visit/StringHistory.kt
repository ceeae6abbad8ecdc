package com.rentania.upspm.core.visit

/**
 * Join today's string tests to last visit's by label, using each test's
 * history label as the key into the previous visit.
 */
object StringHistory {

    /** Previous `label` → today's `label`, for the labels that carried over under a new name. */
    fun labelMap(today: List<StringTest>, previous: List<StringTest>): Map<String, String> {
        // No visit-to-visit data to key on → nothing can carry over.
        if (today.all { it.previousLabel.isBlank() }) return emptyMap()
        val prevLabels = previous.map(StringTest::label).toSet()
        val map = hashMapOf<String, String>()
        for (t in today) {
            // Rows whose history label equals their label need no entry; if two rows share a
            // history label, the later one wins.
            if (t.historyLabel in prevLabels && t.historyLabel != t.label) {
                map[t.historyLabel] = t.label
            }
        }
        // A previous label that no row today traces back to, but that a row today
        // reuses as its own label, is moved aside so the two aren't joined.
        val claimed = today.map(StringTest::historyLabel).toSet()
        for (p in prevLabels) {
            // Example: previous A and B, today a row B traced from A gives A→B and B→~B, so old B
            // isn't joined to today's B.
            if (p !in map && p !in claimed && today.any { it.label == p }) {
                map[p] = "~$p"
            }
        }
        return map
    }

    fun aligned(previous: Visit, today: Visit): Visit {
        val map = labelMap(today.stringTests, previous.stringTests)
        // Without renames the previous visit is returned unchanged.
        if (map.isEmpty()) return previous
        return previous.copy(stringTests = previous.stringTests.map {
            map[it.label]?.let { l -> it.copy(label = l) } ?: it
        })
    }

    /** The previous row a test continues from, or null if its previous label is "-" or none matches. */
    fun previousOf(t: StringTest, previous: List<StringTest>): StringTest? =
        if (t.previousLabel == "-") null
        else previous.firstOrNull { it.label == t.historyLabel }
}
