package com.rentania.upspm.core.ibex

import java.time.LocalDateTime
import kotlin.math.abs

/**
 * Decoder for the tester's memory image: a 104-byte header (starting with the
 * magic "pqmJ"), four alarm profiles, ten battery banks (48 slots each) and one
 * 6-byte reading record per slot.
 * Multi-byte numbers are little-endian. Text fields are fixed-width ASCII with
 * trailing whitespace trimmed.
 */
object IbexDump {
    const val ALARM_COUNT = 4
    const val ALARM_OFFSET = 104
    const val ALARM_STRIDE = 30
    const val BANK_COUNT = 10
    const val BANK_FIELD_LENGTH = 10
    const val BANK_OFFSET = 224
    const val BANK_STRIDE = 90
    const val BANK_TEXT_LENGTH = 70
    /** Size of a complete image; [parse] only needs the bytes up to the end of the record area. */
    const val EXPECTED_SIZE = 4100
    const val MAX_BLOCK_VOLTS = 20.0
    const val MAX_PLAUSIBLE_MILLIOHM = 1000.0
    const val MAX_PLAUSIBLE_VOLTS = 40.0
    const val MIN_MODULE_READINGS = 3
    const val MODULE_SPREAD = 0.15
    const val RECORD_OFFSET = 1124
    const val RECORD_SIZE = 6
    const val SIGNATURE = "pqmJ"
    const val SLOTS_PER_BANK = 48
    const val TEMP_NONE = 199

    class FormatException(message: String) : IllegalArgumentException(message)

    fun parse(bytes: ByteArray): IbexDataset {
        /**
         * The image must reach the end of the record area: 1124 + 10 × 48 × 6 = 4004 bytes.
         * Anything after that, up to the full 4100, is not read here.
         */
        if (bytes.size < RECORD_OFFSET + BANK_COUNT * SLOTS_PER_BANK * RECORD_SIZE) {
            throw FormatException("Dump too short: ${bytes.size} bytes (expected $EXPECTED_SIZE)")
        }
        val sig = String(bytes, 0, 4, Charsets.US_ASCII)
        if (sig != SIGNATURE) {
            throw FormatException("Bad signature '$sig' (expected '$SIGNATURE')")
        }

        /**
         * Four 30-byte profiles starting at 104 end at 224, which is where the banks begin.
         */
        val alarms = (0 until ALARM_COUNT).map { parseAlarm(bytes, ALARM_OFFSET + it * ALARM_STRIDE) }
        val banks = (0 until BANK_COUNT).map { parseBank(bytes, it) }

        return IbexDataset(version = null, alarms = alarms, banks = banks)
    }

    /**
     * Plausibility audit of an image: checks its size, start mark, text fields
     * and the readings of every bank.
     *
     * Returns one line per problem found; an empty list means the image looks intact.
     */
    fun damage(bytes: ByteArray): List<String> {
        val reasons = ArrayList<String>()

        // A wrong size is reported, but the other checks still run.
        if (bytes.size != EXPECTED_SIZE) {
            reasons += "it is ${bytes.size} bytes, not $EXPECTED_SIZE"
        }

        // Text fields hold printable ASCII, NUL or 0xFF fill; any other byte means
        // the data is not laid out as expected.
        fun printable(at: Int, len: Int): Boolean =
            (at until at + len).all { val c = u8(bytes, it); c in 0x20..0x7E || c == 0 || c == 0xFF }

        if (bytes.size < 4 || String(bytes, 0, 4, Charsets.US_ASCII) != SIGNATURE) {
            reasons += "it does not start with the tester's mark"
            return reasons // nothing below means anything without a valid frame
        }
        if (bytes.size < RECORD_OFFSET + BANK_COUNT * SLOTS_PER_BANK * RECORD_SIZE) {
            return reasons // too short to even carry the record area
        }

        // The start mark appearing a second time means two transfers are mixed.
        val sig = SIGNATURE.toByteArray(Charsets.US_ASCII)
        // The search starts after the first mark and stops where a whole mark still fits.
        val again = (4..bytes.size - sig.size).firstOrNull { i ->
            sig.indices.all { bytes[i + it] == sig[it] }
        }
        if (again != null) {
            reasons += "the start mark comes again at byte $again, so two transfers are mixed"
        }

        // Alarm and bank names are padded ASCII.
        val bankNames = (0 until BANK_COUNT).filter {
            !printable(BANK_OFFSET + it * BANK_STRIDE, BANK_TEXT_LENGTH)
        }
        val alarmNames = (0 until ALARM_COUNT).filter {
            !printable(ALARM_OFFSET + it * ALARM_STRIDE, 10)
        }
        if (bankNames.isNotEmpty() || alarmNames.isNotEmpty()) {
            reasons += "the name fields hold binary bytes, so the image is out of step"
        }

        // Decode every bank's records and check that the readings are physically
        // possible and that the module voltages agree with each other.
        for (bank in 0 until BANK_COUNT) {
            val baseV = RECORD_OFFSET + bank * SLOTS_PER_BANK * RECORD_SIZE
            var good = 0
            var offScale = 0
            var bad = 0
            val volts = ArrayList<Double>()
            for (slot in 0 until SLOTS_PER_BANK) {
                val v = baseV + slot * RECORD_SIZE
                // A slot is empty when its 24-bit resistance field is all 0xFF.
                if (u8(bytes, v) == 0xFF && u8(bytes, v + 1) == 0xFF && u8(bytes, v + 2) == 0xFF) continue // empty
                good++
                val ohms = u24(bytes, v) / 10_000.0
                val mv = u16(bytes, v + 3) / 1000.0
                val status = u8(bytes, v + 5)
                // A reading with 0xFF status or more than 40 V counts as bad and skips the checks
                // below.
                if (status == 0xFF || mv > MAX_PLAUSIBLE_VOLTS) { bad++; continue }
                // Only in-scale readings above 20 V take part in the agreement check; lower
                // voltages are never compared.
                if (ohms > MAX_PLAUSIBLE_MILLIOHM) offScale++ else if (mv > MAX_BLOCK_VOLTS) volts += mv
            }
            if (volts.isNotEmpty()) {
                val sorted = volts.sorted()
                // With an even count this takes the upper of the two middle values.
                val median = sorted[sorted.size / 2]
                // The readings agree only if there are at least 3 of them, they cover at least
                // half the used slots, and each lies within 15% of the median. For a 24.0 V median
                // that means 20.4 to 27.6 V. If they fail, every one of them counts as bad.
                val consistent = volts.size >= MIN_MODULE_READINGS &&
                    volts.size * 2 >= good && volts.all { abs(it - median) <= median * MODULE_SPREAD }
                if (!consistent) bad += volts.size
            }
            // Any impossible voltage or status marks the bank; off-scale resistance
            // only does so when at least two and at least half of the used slots have it.
            if (bad > 0 || offScale >= 2 && offScale * 2 >= good) {
                reasons += "bank ${bank + 1} decodes to impossible readings " +
                    "(${bad + offScale} of $good slots), so the image is out of step"
            }
        }

        return reasons
    }

    private fun u8(b: ByteArray, at: Int) = b[at].toInt() and 0xFF
    private fun u16(b: ByteArray, at: Int) = u8(b, at) or (u8(b, at + 1) shl 8)
    private fun u24(b: ByteArray, at: Int) = u16(b, at) or (u8(b, at + 2) shl 16)
    private fun text(b: ByteArray, at: Int, len: Int) =
        String(b, at, len, Charsets.US_ASCII).trimEnd()

    private fun parseAlarmBinary(name: String, b: ByteArray, at: Int): AlarmProfile? =
        if (u8(b, at) == 0xFF && u8(b, at + 1) == 0xFF) {
            null
        } else {
            AlarmProfile(
                name = name,
                baseOhms = u16(b, at),
                mohmHigh = u8(b, at + 2),
                mohmLow = u8(b, at + 3),
                voltHigh = u8(b, at + 4),
                voltLow = u8(b, at + 5),
                tempWarn = u8(b, at + 6),
            )
        }

    private fun parseAlarm(b: ByteArray, at: Int): AlarmProfile {
        val name = text(b, at, 10)
        // A blank profile (0xFF fill) reads as all-zero values under its name.
        return parseAlarmBinary(name, b, at + 10) ?: AlarmProfile(name, 0, 0, 0, 0, 0, 0)
    }

    private fun parseBank(b: ByteArray, bankIndex: Int): Bank {
        // Each 90-byte bank holds seven 10-byte text fields (70 bytes), then a 10-byte alarm block
        // at +70 and a 6-byte timestamp at +80. Bank 9 starts at 224 + 9 × 90 = 1034 and ends
        // exactly at RECORD_OFFSET.
        val at = BANK_OFFSET + bankIndex * BANK_STRIDE
        val binary = at + BANK_TEXT_LENGTH
        // Unlike the named profiles, a blank alarm block here stays null rather than reading as
        // zeros.
        val alarm = parseAlarmBinary("", b, binary)
        val tested = parseTimestamp(b, binary + 10)

        val readings = ArrayList<JarReading>(SLOTS_PER_BANK)
        val recBase = RECORD_OFFSET + bankIndex * SLOTS_PER_BANK * RECORD_SIZE
        for (slot in 0 until SLOTS_PER_BANK) {
            val r = recBase + slot * RECORD_SIZE
            if (u8(b, r) == 0xFF && u8(b, r + 1) == 0xFF && u8(b, r + 2) == 0xFF) continue // empty
            readings += JarReading(
                index = slot + 1,
                impedanceMilliOhm = u24(b, r) / 10_000.0,
                voltage = u16(b, r + 3) / 1000.0,
            )
        }
        return Bank(
            number = bankIndex + 1,
            manufacturer = parseBankField(b, at, 0),
            model = parseBankField(b, at, 1),
            nominalRating = parseBankField(b, at, 2),
            measuredRating = parseBankField(b, at, 3),
            type = parseBankField(b, at, 4),
            color = parseBankField(b, at, 5),
            vendor = parseBankField(b, at, 6),
            alarm = alarm,
            testedAt = tested,
            readings = readings,
        )
    }

    // field order: 0 MANUF, 1 MODEL, 2 NOMINAL, 3 MEASURED, 4 TYPE, 5 COLOR, 6 VENDOR
    private fun parseBankField(b: ByteArray, at: Int, n: Int) =
        text(b, at + n * BANK_FIELD_LENGTH, BANK_FIELD_LENGTH)

    private fun parseTimestamp(b: ByteArray, at: Int): LocalDateTime? {
        val year = u8(b, at); val month = u8(b, at + 1); val day = u8(b, at + 2)
        val hour = u8(b, at + 3); val minute = u8(b, at + 4); val second = u8(b, at + 5)
        // Year is an offset from 2000, and 0xFF marks an unset stamp. An impossible date such as
        // day 31 in a 30-day month throws in LocalDateTime.of, which turns into null here.
        if (year == 0xFF || month !in 1..12 || day !in 1..31 || hour > 23 || minute > 59) return null
        return runCatching {
            LocalDateTime.of(2000 + year, month, day, hour, minute, if (second in 0..59) second else 0)
        }.getOrNull()
    }
}
