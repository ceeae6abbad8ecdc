package com.rentania.upspm.core.generex

import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.visit.GenerexCapture
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.Serializable

/**
 * Reads, checks and reports the Generex BACS screenshots of a visit.
 */
object GenerexScreens {

    /** A review in memory, not yet on the visit. */
    @Serializable
    data class Review(
        val reads: List<List<BacsShotRead>>,
        val page: BacsPage,
        /** Whether the screenshots were read again. */
        val reread: Boolean = false,
        /** The expected count passed to the check, when known. */
        val expectedCount: Int? = null,
    ) {
        val ok: Boolean get() = page.ok
        val millis: Long get() = reads.sumOf { shots -> shots.sumOf { it.millis } }
        /**
         * This is null when no read reports a cost, so an unknown cost is kept apart from zero.
         */
        val costUsd: Double? get() = reads.flatten().mapNotNull { it.costUsd }.takeIf { it.isNotEmpty() }?.sum()
        /** Smallest row pitch (px) across the photos; 0 if unknown. */
        val rowPitchPx: Int get() = reads.mapNotNull { shots -> shots.firstOrNull()?.rowPitchPx?.takeIf { it > 0 } }.minOrNull() ?: 0
    }

    /** Strings put side by side in one table picture. */
    const val STRINGS_PER_PICTURE = 3

    /** Reads one screenshot at the given effort. */
    fun interface ReadOne {
        fun read(shot: BacsReader.Shot, effort: String): BacsShotRead
    }

    /** Reads through [OpenRouter] with [model]. */
    fun reader(client: OpenRouter, model: String = "google/gemini-4-argon"): ReadOne =
        ReadOne { shot, effort -> BacsReader.read(client, shot, model, effort) }

    /**
     * Reads each screenshot once at low effort and checks the result.
     */
    fun read(
        client: OpenRouter,
        shots: List<BacsReader.Shot>,
        expectedCount: Int? = null,
        model: String = "google/gemini-4-argon",
        progress: (done: Int, total: Int, reread: Boolean) -> Unit = { _, _, _ -> },
    ): Review = readWith(shots, expectedCount, progress, reader(client, model))

    /** As [read], with the reading itself. */
    fun readWith(
        shots: List<BacsReader.Shot>,
        expectedCount: Int?,
        progress: (done: Int, total: Int, reread: Boolean) -> Unit,
        one: ReadOne,
    ): Review {
        // An empty list throws IllegalArgumentException before any read.
        require(shots.isNotEmpty()) { "no screenshots" }

        // One read per screenshot.
        val first = shots.mapIndexed { i, shot ->
            progress(i, shots.size, false)
            // Each photo holds one read in its list, and later code uses the first.
            listOf(one.read(shot, "low"))
        }

        return check(first, expectedCount)
    }

    /** Reads a later batch of screenshots and folds it into [review]. */
    fun addWith(
        review: Review,
        shots: List<BacsReader.Shot>,
        progress: (done: Int, total: Int, reread: Boolean) -> Unit,
        one: ReadOne,
    ): Review {
        require(shots.isNotEmpty()) { "no screenshots" }
        val added = shots.mapIndexed { i, shot ->
            progress(i, shots.size, false)
            listOf(one.read(shot, "low"))
        }
        return combine(review, added)
    }

    /**
     * Fold a second batch into the reading already on the screen.
     *
     * The reads are concatenated, so the earlier screenshots keep their
     * numbers. A value typed by hand is kept, and a later screenshot that
     * disagrees with it is flagged.
     */
    fun combine(review: Review, added: List<List<BacsShotRead>>): Review {
        val before = review.reads.size
        val reads = review.reads + added
        // The merge reruns over old and new reads alike, so typed values must be put back over its
        // result.
        val merged = BacsMerge.merge(reads)
        val conflicts = mutableListOf<BacsFlag>()
        // Keys are normalized label, row number (null for sum and target) and field. The carry
        // calls below fill this set, so the flag filter must run after the strings are built.
        val typed = HashSet<Triple<String, Int?, String>>()

        val previous = review.page.strings.associateBy { BacsReader.label(it.label) }
        val strings = merged.strings.map { s ->
            val p = previous[BacsReader.label(s.label)] ?: return@map s
            val mine = p.rows.associateBy { it.no }
            val rows = s.rows.map { r ->
                val m = mine[r.no] ?: return@map r
                r.copy(
                    volts = carry(typed, conflicts, before, s.label, r.no, "volts", m.volts, r.volts),
                    temp = carry(typed, conflicts, before, s.label, r.no, "temp", m.temp, r.temp),
                    ri = carry(typed, conflicts, before, s.label, r.no, "ri", m.ri, r.ri),
                    charge = carry(typed, conflicts, before, s.label, r.no, "charge", m.charge, r.charge),
                )
            }
            // Rows missing from the new reading are kept when they hold typed values.
            val kept = p.rows.filter { m -> s.rows.none { it.no == m.no } && listOf(m.volts, m.temp, m.ri, m.charge).any { it?.typed == true } }
            for (m in kept) for ((field, cell) in listOf("volts" to m.volts, "temp" to m.temp, "ri" to m.ri, "charge" to m.charge))
                // Kept rows never pass through carry, so their typed cells are registered here.
                // Merge flags about them are then dropped too.
                if (cell?.typed == true) typed.add(Triple(BacsReader.label(s.label), m.no, field))
            s.copy(
                rows = (rows + kept).sortedBy { it.no },
                sumVoltage = carry(typed, conflicts, before, s.label, null, "sum", p.sumVoltage, s.sumVoltage),
                targetVoltage = carry(typed, conflicts, before, s.label, null, "target", p.targetVoltage, s.targetVoltage),
            )
        }
        val flags = merged.flags.filterNot {
            // A typed value settles the merge flags about the same cell, or about
            // the whole row when the flag names no field.
            it.kind == "merge" && (
                typed.contains(Triple(BacsReader.label(it.string), it.no, it.field)) ||
                it.field.isBlank() && it.no != null && typed.any { t -> t.first == BacsReader.label(it.string) && t.second == it.no }
            )
        }

        // Smallest positive pitch among the first read of each photo. Pitches 14, 0 and 12 give
        // 12. With none known it is 0.
        val pitch = reads.mapNotNull { shots -> shots.firstOrNull()?.rowPitchPx?.takeIf { it > 0 } }.minOrNull() ?: 0
        val page = BacsCheck.check(
            merged.copy(strings = strings, flags = flags + conflicts),
            review.expectedCount,
            pitch,
        )
        // Flags already accepted stay accepted.
        val settled = review.page.flags.filter { !it.review }.toSet()
        // A re-check raises flags with review set again. One equal to a flag already accepted,
        // apart from review, stays accepted.
        val accepted = page.flags.map { f -> if (f.review && f.copy(review = false) in settled) f.copy(review = false) else f }
        // The expected count carries over from the earlier review.
        return review.copy(reads = reads, page = page.copy(flags = accepted))
    }

    /** Whether two values are the same number, or the same text when not numbers. */
    private fun combineSame(a: String, b: String): Boolean {
        val x = a.trim().toDoubleOrNull()
        val y = b.trim().toDoubleOrNull()
        // Numbers compare within 1e-9, so "12" and "12.0 " agree. Anything else compares as
        // trimmed text.
        return if (x != null && y != null) kotlin.math.abs(x - y) < 1e-9 else a.trim() == b.trim()
    }

    /**
     * Keeps a typed value over the merged one, and flags the screenshots of
     * the new batch that show something else.
     */
    private fun carry(
        typed: HashSet<Triple<String, Int?, String>>,
        conflicts: MutableList<BacsFlag>,
        before: Int,
        label: String,
        no: Int?,
        field: String,
        mine: BacsCell?,
        merged: BacsCell?,
    ): BacsCell? {
        if (mine == null || !mine.typed) return merged
        typed.add(Triple(BacsReader.label(label), no, field))
        // Only screenshots from the new batch are compared. Reads are concatenated, so a batch
        // added after 3 earlier screenshots has shot indices 3 and 4, reported as screenshots 4
        // and 5.
        val disagrees = (merged?.seen ?: emptyList()).filter { it.shot >= before && !combineSame(it.value, mine.value) }
        if (disagrees.isNotEmpty()) {
            val who = disagrees.groupBy { it.shot }.entries.joinToString("; ") { (shot, s) ->
                "screenshot ${shot + 1}, added later, shows ${s.map { it.value }.distinct().joinToString(" or ")}"
            }
            conflicts.add(BacsFlag(review = true, kind = "merge", string = label, no = no, field = field,
                reason = "you typed ${mine.value}, but $who"))
        }
        // The typed text wins, but it takes the seen values of the fresh merge, so later checks
        // still see every screenshot's reading.
        return mine.copy(seen = merged?.seen ?: emptyList())
    }

    /** Merges the reads and checks the page. */
    fun check(reads: List<List<BacsShotRead>>, expectedCount: Int? = null): Review {
        val merged = BacsMerge.merge(reads)
        val pitch = reads.mapNotNull { shots -> shots.firstOrNull()?.rowPitchPx?.takeIf { it > 0 } }.minOrNull() ?: 0
        return Review(reads = reads, page = BacsCheck.check(merged, expectedCount, pitch), expectedCount = expectedCount)
    }

    /**
     * Correct one cell by hand.
     */
    fun edit(review: Review, string: String, no: Int?, field: String, value: String): Review {
        val clean = value.trim()
        val page = review.page
        val key = BacsReader.label(string)
        val strings = page.strings.map { s ->
            if (BacsReader.label(s.label) != key) return@map s
            // With no row number, only "sum" and "target" apply. Any other field leaves the string
            // unchanged.
            if (no == null) return@map when (field) {
                "sum" -> s.copy(sumVoltage = BacsCell(clean, s.sumVoltage?.seen ?: emptyList(), typed = true))
                "target" -> s.copy(targetVoltage = BacsCell(clean, s.targetVoltage?.seen ?: emptyList(), typed = true))
                else -> s
            }
            // A row the reading missed is added.
            val rows = if (s.rows.any { it.no == no }) s.rows else s.rows + BacsMergedRow(no = no)
            s.copy(rows = rows.map { r ->
                if (r.no != no) return@map r
                // The typed cell keeps the old seen values, so the check can still compare them.
                fun t(c: BacsCell?) = BacsCell(clean, c?.seen ?: emptyList(), typed = true)
                when (field) {
                    "volts" -> r.copy(volts = t(r.volts))
                    "temp" -> r.copy(temp = t(r.temp))
                    "ri" -> r.copy(ri = t(r.ri))
                    "charge" -> r.copy(charge = t(r.charge))
                    else -> r
                }
            }.sortedBy { it.no })
        }
        val flags = page.flags.filterNot {
            // Correcting something settles a merge flag about it, on a row as
            // well as on a string that carries the field itself.
            it.kind == "merge" && BacsReader.label(it.string) == key && it.no == no &&
                (it.field == field || it.field.isBlank())
        }
        // This pitch is the same one check and combine compute from the reads.
        val corrected = BacsCheck.check(page.copy(strings = strings, flags = flags), review.expectedCount, review.rowPitchPx)
        // Flags already accepted stay accepted.
        val settled = page.flags.filter { !it.review }.toSet()
        // Same rule as in combine: a re-check must not reopen a flag the user already accepted.
        val kept = corrected.flags.map { f -> if (f.review && f.copy(review = false) in settled) f.copy(review = false) else f }
        return review.copy(page = corrected.copy(flags = kept))
    }

    /**
     * Accept a flag without changing anything.
     */
    fun dismiss(review: Review, flag: BacsFlag): Review {
        val page = review.page
        // Every flag equal to this one is accepted, not just the first.
        val flags = page.flags.map { if (it == flag) it.copy(review = false) else it }
        return review.copy(page = page.copy(flags = flags))
    }

    /**
     * The table pictures and the info table for the report, with the problems
     * and seams found while stitching.
     */
    class Pictures(
        val tables: List<ArgbImage>,
        val info: ArgbImage?,
        val problems: List<String>,
        val seams: List<BacsImage.Seam> = emptyList(),
    )

    /**
     * Crop a table for every string, stitch each across the photos it spans,
     * and put [STRINGS_PER_PICTURE] strings side by side in each picture.
     */
    fun pictures(
        review: Review,
        shots: List<BacsReader.Shot>,
    ): Pictures {
        val problems = mutableListOf<String>()
        val seams = mutableListOf<BacsImage.Seam>()
        val crops = review.page.strings.mapNotNull { s ->
            val label = BacsReader.label(s.label)
            val pieces = shots.indices.mapNotNull { i ->
                val shot = shots[i].image
                // Reads are indexed like shots. A shot without a read gives no piece.
                val read = review.reads.getOrNull(i)?.firstOrNull() ?: return@mapNotNull null
                // The string's box on this screenshot sets the grid.
                val own = read.strings.firstOrNull { BacsReader.label(it.label) == label } ?: return@mapNotNull null
                val box = own.box ?: return@mapNotNull null
                // The pitch never drops below 6 px.
                val pitch = BacsReader.pitchPx(own, shot.height).coerceAtLeast(6)
                val grid = BacsImage.tightenGrid(shot, box.toPx(shot.width, shot.height), pitch)
                BacsImage.Piece(
                    shot = i,
                    image = shot,
                    grid = grid,
                    rows = own.rows.mapNotNull { r ->
                        if (r.y0 == null || r.y1 == null) null
                        else r.no to IntRange((shot.height * r.y0).toInt(), (shot.height * r.y1).toInt())
                    }.toMap(),
                    complete = own.rows.filter { it.complete }.map { it.no }.toSet(),
                    covered = read.overlays.map { it.toPx(shot.width, shot.height) },
                )
            }
            if (pieces.isEmpty()) {
                problems.add("No screenshot shows where ${s.label} is, so its table could not be cropped.")
                return@mapNotNull null
            }
            // The piece with the lowest complete row leads.
            val lead = pieces.minBy { piece -> piece.complete.minOrNull() ?: Int.MAX_VALUE }
            // The other pieces take the lead's columns and are tightened to their own last row.
            val aligned = pieces.map { piece ->
                if (piece === lead) return@map piece
                // The rough box sits 1 px inside the lead's columns and this piece's own top and
                // bottom.
                val rough = PxRect(lead.grid.left + 1, piece.grid.top + 1, lead.grid.right - 1, piece.grid.bottom - 1)
                // Median row height of this piece, taking the upper middle when the count is even.
                // Heights 10, 12, 14 and 16 give 14. With no rows it is 12.
                val pitch = piece.rows.values.map { it.last - it.first + 1 }.sorted().let { if (it.isEmpty()) 12 else it[it.size / 2] }
                val bottom = BacsImage.tightenGrid(piece.image, rough, pitch).bottom
                BacsImage.Piece(piece.shot, piece.image, PxRect(lead.grid.left, piece.grid.top, lead.grid.right, bottom), piece.rows, piece.complete, piece.covered)
            }
            val stitched = BacsImage.stitch(aligned)
            problems.addAll(stitched.problems)
            seams.addAll(stitched.seams)
            val table = stitched.image
            // Scaled by a whole factor of at most 4. Width 100 becomes 400, but width 60 only
            // reaches 240.
            if (table.width < 320) BacsImage.scale(table, kotlin.math.ceil(320.0 / table.width).coerceAtMost(4.0)) else table
        }
        /**
         * Seven strings give pictures of 3, 3 and 1.
         */
        val tables = crops.chunked(STRINGS_PER_PICTURE).map { BacsImage.sideBySide(it) }

        // The info table is cropped from the first screenshot that shows it whole.
        var info: ArgbImage? = null
        for (i in shots.indices) {
            val shot = shots[i].image
            val box = review.reads.getOrNull(i)?.firstOrNull()?.infoBox ?: continue
            val px = box.toPx(shot.width, shot.height)
            // A box under an overlay or touching either edge of the screenshot may be cut off.
            val overlaid = review.reads[i].firstOrNull()?.overlays?.any { it.toPx(shot.width, shot.height).intersects(px) } == true
            // "Touching" means within 2 px of the bottom or 1 px of the top.
            val edge = px.bottom >= shot.height - 2 || px.top <= 1
            if (review.reads[i].firstOrNull()?.infoComplete == true && !overlaid && !edge) {
                val pitch = review.reads[i].firstOrNull()?.rowPitchPx?.takeIf { it > 0 } ?: 12
                val grid = BacsImage.tightenTable(shot, px, kotlin.math.max(6, pitch))
                val table = BacsImage.crop(shot, grid)
                // Scaled by a whole factor of at most 3. Width 400 becomes 1200, and width 200
                // becomes 600.
                info = if (table.width < 900) BacsImage.scale(table, kotlin.math.ceil(900.0 / table.width).coerceAtMost(3.0)) else table
                break
            }
        }
        // A screenshot showed the info table, but none showed it whole.
        val infoSeen = review.reads.any { it.firstOrNull()?.infoBox != null }
        /**
         * The message appears only if some read found an info box. With none found, the table is
         * left out silently.
         */
        if (info == null && infoSeen) problems.add(
            "No screenshot shows the whole information table clear of the screenshot toolbar; the report leaves it out. Take one more screenshot of it to include it."
        )
        /**
         * Stitching can report the same problem for several strings.
         */
        return Pictures(tables, info, problems.distinct(), seams)
    }

    /**
     * Apply the reviewed page to [visit] and write the report.
     *
     * Photos listed in [fromPhotos], other than page captures, are marked as
     * not new.
     */
    fun accept(
        visit: Visit,
        review: Review,
        capture: GenerexCapture,
        previous: Visit?,
        now: String,
        fromPhotos: Collection<String> = emptyList(),
    ): Visit {
        val page = review.page
        // Open flags read "S1 battery 4: reason", or just the reason when neither string nor row
        // is named.
        val open = page.flags.filter { it.review }.map {
            val what = listOfNotNull(it.string.takeIf(String::isNotBlank), it.no?.let { n -> "battery $n" }).joinToString(" ")
            if (what.isBlank()) it.reason else "$what: ${it.reason}"
        }
        val done = BacsToStrings.apply(
            visit,
            page,
            previous,
            now,
            capture.copy(
                acceptedAt = now,
                openFlags = open,
                page = printable(page),
                title = review.reads.flatten().map { it.page.trim() }.firstOrNull { it.isNotBlank() }.orEmpty(),
            ),
        )
        val photos = done.photos.map {
            // Page captures stay new (unread) even when listed in fromPhotos; the rest count as
            // read, so the display reader leaves them alone.
            if (it.id in fromPhotos && !isPageCapture(it)) it.copy(aiReadAt = now) else it
        }
        return done.copy(photos = photos)
    }

    /**
     * Whether a photo is a capture of a Generex page, told by its kind and caption.
     */
    fun isPageCapture(p: Photo): Boolean =
        p.kind == PhotoKind.OTHER && p.caption in PAGE_CAPTIONS

    /** The captions of Generex page captures. */
    val PAGE_CAPTIONS: Set<String> = setOf(
        "Generex BACS battery status",
        "Generex UPS status",
        "Generex card",
    )

    /**
     * The page as printed: the cells lose their seen values and the flags are
     * left out.
     */
    fun printable(page: BacsPage): BacsPage {
        // A missing cell stays null.
        fun plain(c: BacsCell?) = c?.copy(seen = emptyList())
        return BacsPage(
            strings = page.strings.map { s ->
                s.copy(
                    rows = s.rows.map { r ->
                        r.copy(volts = plain(r.volts), temp = plain(r.temp), ri = plain(r.ri), charge = plain(r.charge), shots = emptyList())
                    },
                    sumVoltage = plain(s.sumVoltage),
                    targetVoltage = plain(s.targetVoltage),
                )
            },
            info = page.info.mapValues { (_, c) -> c.copy(seen = emptyList()) },
            lines = page.lines,
        )
    }

    /** The table as plain text. */
    fun text(page: BacsPage): String = buildString {
        for (s in page.strings) {
            appendLine("${s.label}  (${s.rows.size} batteries)")
            appendLine("%4s %8s %8s %8s %6s".format("No.", "V", "Temp ${s.tempUnit}", "Ri mΩ", "Chg %"))
            for (r in s.rows) {
                appendLine("%4d %8s %8s %8s %6s".format(
                    r.no, r.volts?.value ?: "-", r.temp?.value ?: "-", r.ri?.value ?: "-", r.charge?.value ?: "-"))
            }
            appendLine("  Σ Voltage ${s.sumVoltage?.value ?: "-"} V, target ${s.targetVoltage?.value ?: "-"} V")
        }
        if (page.info.isNotEmpty()) {
            appendLine("Info:")
            for ((k, v) in page.info) appendLine("  $k: ${v.value}")
        }
        // "All passed" only when there are no flags at all. Otherwise page.ok picks the wording.
        if (page.flags.isEmpty()) appendLine("Checks: all passed")
        else {
            appendLine("Checks: ${if (page.ok) "passed, with notes" else "needs review"}")
            for (f in page.flags) {
                val level = if (f.review) "review" else "note"
                appendLine("  [$level] ${listOfNotNull(f.string.takeIf(String::isNotBlank), f.no?.let { "battery $it" }).joinToString(" ").let { if (it.isBlank()) "" else "$it: " }}${f.reason}")
            }
        }
    }
}
