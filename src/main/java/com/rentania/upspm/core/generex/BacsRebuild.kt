package com.rentania.upspm.core.generex

import com.rentania.upspm.core.visit.GenerexCapture
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import kotlin.math.abs

/**
 * Rebuilds the page of an accepted BACS capture from a review of its shots.
 *
 * It only decides: the rebuilt capture is returned and the caller writes it.
 */
object BacsRebuild {

    /**
     * Whether the capture was accepted with shots but has no page yet.
     */
    fun needed(v: Visit): Boolean {
        val c = v.generexCapture
        return c.page == null && c.acceptedAt.isNotBlank() && c.shots.isNotEmpty()
    }

    /**
     * The rebuilt capture, or null when it is not needed, [review] is missing,
     * [reviewShots] are not the capture's own shots, the page holds no rows, or
     * the page does not agree with the visit's string tests.
     */
    fun fromAccepted(
        v: Visit,
        review: GenerexScreens.Review?,
        reviewShots: List<String>,
    ): GenerexCapture? {
        if (!needed(v) || review == null) return null
        val c = v.generexCapture
        // List equality: the review must cover exactly the capture's shots, in the same order.
        if (reviewShots != c.shots) return null

        val page = review.page
        // Also true when the page has no strings at all.
        if (page.strings.all { it.rows.isEmpty() }) return null
        if (!agrees(v, page)) return null

        // The first non-blank page title among the reads.
        val title = review.reads.flatten().firstNotNullOfOrNull { it.page.trim().ifBlank { null } }
            ?: ""
        return c.copy(
            page = GenerexScreens.printable(page),
            title = c.title.ifBlank { title },
        )
    }

    /**
     * Whether every string on the page matches the visit's string test for its
     * bank (101 + index): same jar count, and per jar the same number, voltage
     * and impedance.
     */
    internal fun agrees(v: Visit, page: BacsPage): Boolean {
        page.strings.forEachIndexed { i, s ->
            val t = v.stringTests.firstOrNull { it.testerBank == 101 + i } ?: return false
            // Only the rows are sorted, so the test's jars must already be in ascending order:
            // jars 1,2,3 pair with rows read as 3,1,2.
            val rows = s.rows.sortedBy { it.no }
            if (t.jars.size != rows.size) return false
            val agreed = t.jars.zip(rows).all { (j, r) ->
                j.jar == r.no &&
                    same(j.voltage, r.volts?.number ?: 0.0) &&
                    same(j.impedanceMilliOhm, r.ri?.number ?: 0.0)
            }
            if (!agreed) return false
        }
        return true
    }

    /**
     * The tolerance absorbs only floating-point rounding, so 12.5 and 12.501 disagree.
     */
    private fun same(a: Double, b: Double) = abs(a - b) < 1e-9
}
