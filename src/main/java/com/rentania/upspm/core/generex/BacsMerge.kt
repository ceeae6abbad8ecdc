package com.rentania.upspm.core.generex

/*
 * Merges the reads of several screenshots into one page.
 */
object BacsMerge {

    const val MERGE = "merge"

    fun merge(reads: List<List<BacsShotRead>>): BacsPage {
        val flags = mutableListOf<BacsFlag>()
        fun flag(
            message: String,
            sheet: String? = null,
            battery: Int? = null,
            field: String? = null,
            block: Boolean = false,
        ) {
            // Every flag raised here carries MERGE as its source.
            flags += BacsFlag(message, sheet.orEmpty(), battery, field.orEmpty(), block, MERGE)
        }

        // Sheets in the reader's order of first appearance, numbering untouched.
        val sheetLabels = LinkedHashMap<String, String>()
        for (oneShot in reads) {
            for (read in oneShot) {
                for (sheet in read.strings) {
                    // getOrPut keeps the first spelling of a label for display. Later spellings
                    // with the same key merge into it.
                    sheetLabels.getOrPut(BacsReader.label(sheet.label)) { sheet.label }
                }
            }
        }

        val mergedStrings = sheetLabels.map { (key, shown) ->
            // Every read of this sheet, in order of appearance.
            val views = reads.flatMapIndexed { shotIndex, oneShot ->
                oneShot.mapIndexedNotNull { readIndex, read ->
                    read.strings.firstOrNull { BacsReader.label(it.label) == key }
                        ?.let { Triple(shotIndex, readIndex, it) }
                }
            }

            val batteryNumbers = views
                .flatMap { (_, _, sheet) -> sheet.rows.map { it.no } }
                .toSortedSet()

            val rows = batteryNumbers.map { battery ->
                val observations = views.mapNotNull { (shotIndex, readIndex, sheet) ->
                    sheet.rows.firstOrNull { it.no == battery }
                        ?.let { Triple(shotIndex, readIndex, it) }
                }

                // A row cropped in one shot should not beat the same row read
                // whole in another.
                val complete = observations.filter { it.third.complete }
                // When no read of this battery is complete, all of its reads are used anyway and
                // the battery is blocked.
                val trusted = complete.ifEmpty { observations }
                if (complete.isEmpty()) flag(
                    "Battery $battery is only partly in view on the screenshots.",
                    sheet = shown,
                    battery = battery,
                    block = true,
                )

                fun cell(field: String, pick: (BacsRow) -> String): BacsCell? {
                    val seen = trusted.mapNotNull { (shotIndex, readIndex, row) ->
                        pick(row).ifBlank { null }?.let { BacsSeen(shotIndex, readIndex, it) }
                    }
                    if (seen.isEmpty()) return null
                    val (value, problem, block) = decide(seen)
                    if (problem != null) flag(
                        "${fieldName(field)}: $problem",
                        sheet = shown,
                        battery = battery,
                        field = field,
                        block = block,
                    )
                    return BacsCell(value, seen)
                }

                BacsMergedRow(
                    no = battery,
                    volts = cell("volts") { it.volts },
                    temp = cell("temp") { it.temp },
                    ri = cell("ri") { it.ri },
                    charge = cell("charge") { it.charge },
                    shots = trusted.map { it.first }.distinct(),
                    look = look(trusted.map { it.third.look }),
                )
            }

            // An unsure digit is flagged once per battery that is on this page.
            for ((shotIndex, battery) in views
                .flatMap { (shotIndex, _, sheet) -> sheet.unsure.map { shotIndex to it } }
                .distinctBy { it.second }) {
                // distinctBy keeps the first screenshot that marked a battery unsure. A number
                // marked unsure with no row on this sheet is not flagged.
                if (battery in batteryNumbers) flag(
                    "Battery $battery: the reader was not sure of a digit on screenshot ${shotIndex + 1}.",
                    sheet = shown,
                    battery = battery,
                    block = true,
                )
            }

            // tempUnit takes the first unit read without a flag when the others differ, and
            // falls back to "F" only when no view has one. Bar colors that differ collapse to "".
            BacsMergedString(
                label = shown,
                rows = rows,
                sumVoltage = mergeFooter(views, ::flag, shown, "sum") { it.sumVoltage },
                targetVoltage = mergeFooter(views, ::flag, shown, "target") { it.targetVoltage },
                tempUnit = views.map { it.third.tempUnit }.firstOrNull { !it.isNullOrBlank() } ?: "F",
                barColor = agreed(views.map { it.third.barColor }) ?: "",
            )
        }

        // Page facts merge by their key, ignoring case and anything that is
        // not a letter or a digit.
        val factKeys = LinkedHashMap<String, String>()
        for (oneShot in reads) {
            for (read in oneShot) {
                for (fact in read.info) {
                    factKeys.getOrPut(fact.key.lowercase().filter { it.isLetterOrDigit() }) { fact.key }
                }
            }
        }

        val info = factKeys.mapNotNull { (key, shown) ->
            val observations = reads.flatMapIndexed { shotIndex, oneShot ->
                oneShot.mapIndexedNotNull { readIndex, read ->
                    read.info.entries
                        .firstOrNull { it.key.lowercase().filter(Char::isLetterOrDigit) == key }
                        ?.let { BacsSeen(shotIndex, readIndex, it.value.trim()) }
                }
            }
            if (observations.isEmpty()) return@mapNotNull null

            // Voting runs on normalized values, so "12 V" and "12  v" count as one. The winner is
            // normalized, so the display text is the first raw observation that normalizes to it,
            // and such an observation always exists.
            val (value, problem, block) = decide(observations.map { it.copy(value = norm(it.value)) })

            // Keep one real observation of the winning value as the display.
            val display = observations.first { norm(it.value) == value }.value

            // A disagreement only needs review when the fact is one the status
            // evaluation reads.
            val evaluated = BacsInfo.Key.entries.any { k ->
                k != BacsInfo.Key.MODULE_TYPE &&
                    k != BacsInfo.Key.RESISTANCE_MIN_MAX &&
                    k != BacsInfo.Key.LOCATION &&
                    k.match(key.filter { it in 'a'..'z' })
            }
            // Only the letters a–z of the normalized key are matched, so digits in a fact key are
            // ignored. Disagreements on the three excluded keys, or on facts matching no key, are
            // flagged but never block.
            if (problem != null) {
                // Reads are shown trimmed but not normalized, so each raw reading is visible.
                val split = observations.groupBy { it.shot }
                    .values.joinToString("; ") { "screenshot ${it[0].shot + 1} read as ${it.joinToString(", ") { it.value }}" }
                flag("$shown: $split", field = "info:$shown", block = block && evaluated)
            }
            shown to BacsCell(display, observations)
        }.toMap()

        // The image as a whole, not a row of the table, taken from the first
        // read that has any lines.
        val page = reads.flatten()
            .firstOrNull { it.lines.isNotEmpty() }
            ?.lines.orEmpty()

        return BacsPage(mergedStrings, info, flags, page)
    }

    /** Collapse a sheet-level reading into one cell, with a battery-less flag. */
    private fun mergeFooter(
        views: List<Triple<Int, Int, BacsStringRead>>,
        flag: (String, String?, Int?, String?, Boolean) -> Unit,
        shown: String,
        field: String,
        pick: (BacsStringRead) -> String,
    ): BacsCell? {
        val seen = views.mapNotNull { (shotIndex, readIndex, sheet) ->
            pick(sheet).ifBlank { null }?.let { BacsSeen(shotIndex, readIndex, it) }
        }
        if (seen.isEmpty()) return null
        val (value, problem, block) = decide(seen)
        // Footer flags are sheet-level, so they carry no battery number.
        if (problem != null) flag("${fieldName(field)}: $problem", shown, null, field, block)
        return BacsCell(value, seen)
    }

    /** Case and runs of whitespace don't count. */
    private fun norm(value: String) = value.lowercase().replace(Regex("\\s+"), " ").trim()

    /**
     * The one value the non-null, non-empty observations agree on, or null
     * where they don't agree.
     */
    private fun <T> agreed(seen: List<T>): T? =
        seen.filter { it != null && it != "" }.distinct().singleOrNull()

    /**
     * The look of a row that was read more than once: what the reads agree on,
     * and nothing they don't.
     */
    internal fun look(looks: List<BacsLook>): BacsLook {
        // reduce throws on an empty list, hence the early return.
        if (looks.isEmpty()) return BacsLook()
        val red = looks.map { it.red.toSet() }
            .reduce { acc, fields -> acc intersect fields }
        // Only fields marked red in every read stay red, listed in this fixed order. In agreed,
        // empty strings count as missing, just like null.
        return BacsLook(
            status = agreed(looks.map { it.status }) ?: "",
            red = listOf("volts", "temp", "ri", "charge").filter { it in red },
            eqLit = agreed(looks.map { it.eqLit }),
            eqBars = agreed(looks.map { it.eqBars }),
            eqActive = agreed(looks.map { it.eqActive }),
            chargeColor = agreed(looks.map { it.chargeColor }) ?: "",
        )
    }

    /**
     * Decides one value from its observations. A screenshot whose reads agree
     * confirms its value. A single confirmed value wins, with a note on any
     * screenshot whose reads disagreed. Confirmed values that differ go to the
     * most common one and need review. With nothing confirmed, the first read
     * is kept and needs review.
     */
    internal fun decide(seen: List<BacsSeen>): Triple<String, String?, Boolean> {
        // Reads are grouped per screenshot, and a screenshot confirms a value only when all of its
        // reads give the same string. For example, shot 0 reads "3.31","3.31" and shot 1 reads
        // "3.31","3.13": perShot is [(0,"3.31")] and shot 1 is internal, so 3.31 wins with a note
        // and no block.
        val shots = seen.groupBy { it.shot }
        val perShot = shots.mapNotNull { (shot, observations) ->
            observations.map { it.value }.distinct().singleOrNull()?.let { shot to it }
        }
        val internal = shots.filter { it.value.map { it.value }.distinct().size > 1 }
        val agreedValues = perShot.map { it.second }.distinct()

        // The else branch is reached only when no screenshot agrees with itself. seen.first()
        // throws on an empty list, so every caller returns early when nothing was seen.
        return when {
            agreedValues.size == 1 && internal.isEmpty() -> Triple(agreedValues[0], null, false)

            agreedValues.size == 1 -> Triple(
                agreedValues[0],
                internal.entries.joinToString("; ") { (shot, observations) ->
                    "screenshot ${shot + 1} was read as ${observations.decideList()}; ${agreedValues[0]} is confirmed on screenshot " +
                        perShot.joinToString(", ") { "${it.first + 1}" }
                },
                false,
            )

            // Two or more agreed values mean perShot is non-empty, so the maximum exists.
            // eachCount keeps first-appearance order and maxByOrNull returns the first maximum, so
            // a tie goes to the value from the earliest screenshot.
            agreedValues.size > 1 -> Triple(
                perShot.groupingBy { it.second }.eachCount().maxByOrNull { it.value }!!.key,
                "screenshots disagree: " +
                    perShot.joinToString(", ") { (shot, value) -> "$value on screenshot ${shot + 1}" },
                true,
            )

            else -> Triple(
                seen.first().value,
                internal.entries.joinToString("; ") { (shot, observations) ->
                    "two reads of screenshot ${shot + 1} disagree (${observations.decideList()})"
                },
                true,
            )
        }
    }

    private fun List<BacsSeen>.decideList() =
        joinToString(", ") { it.value }

    private fun fieldName(field: String) = when (field) {
        "volts" -> "Voltage"
        "temp" -> "Temperature"
        "ri" -> "Ri"
        "charge" -> "Charge"
        "sum" -> "Σ Voltage"
        "target" -> "Target Voltage"
        else -> field
    }
}
