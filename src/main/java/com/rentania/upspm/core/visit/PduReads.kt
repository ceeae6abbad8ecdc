package com.rentania.upspm.core.visit

import com.rentania.upspm.core.report.ParameterLayouts

/**
 * Maps values read from a PDU display onto the PDU table's reading ids and merges them into the
 * visit's PDU sections. A value is only written into an empty (or carried-over) cell; a different
 * value already in a cell is reported as a conflict, and values with no cell become a note.
 */
object PduReads {

  /** Prefix of the note line listing display values that were not filled into a reading cell. */
  const val ALSO_SHOWED = "Display also showed:"

  /** Per-phase base ids, mapped to the table's base id; the phase letter is appended. */
  private val PHASED = mapOf(
    "out_vll" to "out_vll", "out_vln" to "out_vln",
    "in_vll" to "in_vll", "in_vln" to "in_vln",
    "out_amps" to "out_i", "out_i" to "out_i", "out_current" to "out_i",
    "out_load_percent" to "out_ipct", "out_load" to "out_ipct", "out_ipct" to "out_ipct",
    "out_thdv" to "out_thdv", "out_thdi" to "out_thdi", "in_thdv" to "in_thdv",
    "out_vpct" to "out_vpct", "in_vpct" to "in_vpct",
  )

  /** Ids that have a single cell regardless of phase. */
  private val SINGLE = mapOf(
    "out_kva" to "out_kva", "out_kw" to "out_kw", "out_pf" to "out_pf",
    "out_hz" to "out_hz", "in_hz" to "in_hz", "out_kwh" to "out_kwh",
  )

  /** Splits a phased id into (base id, phase letter). */
  private val PHASE = Regex("^(.+)_([abc])$")
  /** A bare number without a unit. */
  private val BARE = Regex("^-?\\d+(?:[.,]\\d+)?$")

  internal fun target(id: String, label: String, phasesRead: Set<String>): String? {
    // An id the table already holds is used as is.
    if (id in PduTable.allIds) return id
    // The phase must be a, b or c, so out_i_n has no phase and keeps out_i_n as its base.
    val m = PHASE.find(id)
    val base = m?.groupValues?.get(1) ?: id
    val ph = m?.groupValues?.get(2)
    // A phased base always maps with its phase, e.g. out_amps_b becomes out_i_b; an unphased one
    // falls through to the single cells and the label rules.
    PHASED[base]?.let { if (ph != null) return "${it}_$ph" }
    // A display that reads a single phase has one set of values, so the value lands in the single
    // cell whatever phase it is labelled with.
    SINGLE[base]?.let { return if (ph == null || ph == "a" || phasesRead.size == 1) it else null }
    // Otherwise the label decides; anything ambiguous gets no cell.
    val l = label.lowercase()
    val input = "input" in l || id.startsWith("in_")
    return when {
      // Energy has one cell; a value under a phase other than `a` gets none.
      "\\bkwh\\b|energy".toRegex().containsMatchIn(l) || base.endsWith("kwh") ->
        if (ph == null || ph == "a") "out_kwh" else null
      // Frequency is not per-phase; a value under a phase other than `a` gets no cell.
      "\\bhz\\b|frequency".toRegex().containsMatchIn(l) || base.endsWith("_hz") ->
        (if (input) "in_hz" else "out_hz").takeIf { ph == null || ph == "a" }
      // THD cells are per phase, so only a phased THD maps.
      "thd" in l && ph != null ->
        (if (input) "in_thdv" else if ("\\bi\\b|current".toRegex().containsMatchIn(l)) "out_thdi" else "out_thdv") + "_$ph"
      "neutral" in l && ("current" in l || "amp" in l) -> "out_i_n"
      "ground" in l && ("current" in l || "amp" in l) -> "out_i_g"
      else -> null
    }
  }

  data class Mapped(val readings: Map<String, String>, val extras: List<String>)

  /**
   * When two values land on one cell, the first in iteration order wins and the rest become
   * extras.
   */
  fun map(values: Map<String, String>, labels: Map<String, String> = emptyMap(), layoutKey: String = "generic"): Mapped {
    // Phases read per base id, so a single-phase display can be recognised.
    val phasesByBase = values.keys.mapNotNull { PHASE.find(it)?.groupValues }
      .groupBy({ it[1] }) { it[2] }.mapValues { it.value.toSet() }
    val readings = mutableMapOf<String, String>()
    val extras = mutableListOf<String>()
    for ((id, raw) in values) {
      // A blank value is dropped entirely and does not become a note.
      val v = raw.trim(); if (v.isBlank()) continue
      val label = labels[id]?.takeIf { it.isNotBlank() }
        // Fall back to the layout's label, or the id itself if that fails.
        ?: runCatching { ParameterLayouts.label(layoutKey, id, labels) }.getOrDefault(id)
      val base = PHASE.find(id)?.groupValues?.get(1) ?: id
      // An id without a phase gets an empty set, so it never counts as single-phase.
      val key = target(id, label, phasesByBase[base].orEmpty())
      // A value with no cell, or a second value for a cell already taken, becomes a note line.
      if (key == null || key in readings) {
        extras += "${label.trim()} $v"
      } else {
        readings[key] = v
      }
    }
    return Mapped(readings, extras)
  }

  /**
   * Fill what is empty ([conflicts] holds what was already there under a different value); notes
   * are rewritten rather than appended to, so re-reading a face cannot stack the same line twice.
   */
  fun apply(section: PduSection, mapped: Mapped): Pair<PduSection, Map<String, String>> {
    val conflicts = mutableMapOf<String, String>()
    val out = section.readings.toMutableMap()
    // A carried-over value may be replaced; its source mark is dropped once it is.
    val srcs = section.sources.toMutableMap()
    for ((k, v) in mapped.readings) {
      val have = out[k].orEmpty().trim()
      when {
        // A carried-over cell is overwritten even by an equal value, which also drops its source
        // mark.
        have.isBlank() || srcs[k] == "carried" -> { out[k] = v; srcs.remove(k) }
        // The conflict records the newly read value; the cell keeps what it had. An equal value,
        // after trimming, is neither written nor reported.
        have != v.trim() -> conflicts[k] = v
      }
    }
    // Notes is text, so a line already contained anywhere in it is skipped; distinct drops repeats
    // within this batch.
    val fresh = mapped.extras.filter { it !in section.notes }.distinct()
    // When the existing notes are blank, the empty first entry is filtered out, so the note does
    // not start with a blank line.
    val notes = if (fresh.isEmpty()) section.notes else listOf(section.notes.trim(), "$ALSO_SHOWED ${fresh.joinToString(", ")}.").filter { it.isNotBlank() }.joinToString("\n")
    return section.copy(readings = out, notes = notes, sources = srcs) to conflicts
  }

  /** The PDU a photo feeds: its linked PDU, else the sole PDU. */
  fun sectionFor(v: Visit, photoId: String): PduSection? =
    (v.pdus.firstOrNull { it.id == v.photos.firstOrNull { p -> p.id == photoId }?.pduId && it.id.isNotBlank() })
      ?: v.pdus.singleOrNull()

  /**
   * Merges the readings suggestions from [photoId] into the photo's PDU section, after re-mapping
   * the values that photo already put into the visit. Disagreements stay behind as one suggestion
   * carrying the conflicts. Only touches suggestions from [photoId].
   */
  fun applyPhoto(v: Visit, photoId: String): Visit {
    if (!v.isPdu) return v
    val section = sectionFor(v, photoId) ?: return v
    val sg = v.suggestions.filter { it.kind == "readings" && it.source == photoId }
    // Values this photo already filled are mapped onto the section first, so they go through the
    // same placement rules as the pending readings.
    val earlier = v.parameters.filterValues { it.isNotBlank() }
      .filterKeys { (v.parameterSources[it] ?: "").startsWith("photo:$photoId@") }
    if (sg.isEmpty() && earlier.isEmpty()) return v
    // toMap keeps the last pair, so suggestion labels override the visit's stored labels.
    val lb = (v.parameterLabels + sg.flatMap { it.labels.toList() }).toMap()
    // The conflicts of this pass are discarded; only the pending readings below can raise one.
    val revised = apply(section, map(earlier, lb, v.unit.parameterLayout)).first
    // All pending readings of the photo are mapped together.
    val merged = LinkedHashMap<String, String>().apply { sg.forEach { putAll(it.values) } }
    val (next, conflicts) = apply(revised, map(merged, lb, v.unit.parameterLayout))
    // Only the first suggestion survives, as the carrier of every conflict; the rest are removed
    // below.
    val batch = sg.firstOrNull()?.let {
      if (conflicts.isEmpty()) null
      // Keep only the conflicting values, each pointed at its table field.
      else it.copy(conflicts = conflicts, values = emptyMap(), fieldIds = conflicts.mapValues { (id, _) ->
        PduTable.of(section, v.unit).fields.firstOrNull { f -> f.first == id }?.second ?: id
      })
    }
    return v.copy(
      pdus = v.pdus.map { if (it.id == section.id) next else it },
      suggestions = v.suggestions.filterNot { it.kind == "readings" && it.source == photoId } + listOfNotNull(batch),
    )
  }

  /** Re-run [applyPhoto] for every photo the visit holds readings from. */
  fun applyAll(v: Visit): Visit {
    if (!v.isPdu || v.pdus.isEmpty()) return v
    // The fold threads the visit through, so each photo sees the sections as already changed by
    // earlier photos.
    return v.suggestions.filter { it.kind == "readings" }.map { it.source }.distinct()
      .fold(v) { acc, p -> applyPhoto(acc, p) }
  }

  fun unitOf(id: String): String = when {
    // Free text, not numbers with a unit appended.
    id in RppLayout.textIds || id in InventoryLayout.textIds -> ""
    id == "inv_in_v" -> "V"
    id == "inv_in_a" || id == "inv_out_a" -> "A"
    // Crest factors are unitless.
    id.startsWith("rpp_crest") -> ""
    id == "out_kva_t" -> "kVA"
    id.endsWith("_pf") || id.endsWith("_brks") -> ""
    // Matched before the "_kw" suffix so energy ids don't fall into the power branch.
    id.contains("kwh") || id.endsWith("_kwht") -> "kWh"
    id.endsWith("_kva") -> "kVA"
    id.endsWith("_kw") -> "kW"
    id.endsWith("_hz") -> "Hz"
    // Checked before "_v" and "_i", so ids such as out_vpct_a or out_thdi_b get "%" rather than V
    // or A.
    id.contains("pct") || id.contains("thd") || id.endsWith("_load") -> "%"
    // An id containing both "_v" and "_i" is given V.
    id.contains("_v") || id.endsWith("maxv") -> "V"
    id.contains("_i") || id.endsWith("imax") || id.endsWith("maxi") -> "A"
    else -> ""
  }

  /** Appends the id's unit to a bare number; any other text is returned trimmed. */
  fun withUnit(id: String, text: String): String {
    val v = text.trim()
    // Already carries a unit, or is not a bare number.
    if (!BARE.matches(v)) return v
    return when (val u = unitOf(id)) {
      "" -> v
      "%" -> "$v%"
      else -> "$v $u"
    }
  }
}
