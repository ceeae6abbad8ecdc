/*
 * Matches report field labels to known facts by reducing each label to lowercase letters and
 * testing it with that fact's predicate, so "Number of Blocks:" and "numberOfBlocks" both find
 * NUMBER_OF_BLOCKS.
 */
package com.rentania.upspm.core.generex

/**
 * The identification facts a BACS report carries.
 */
object BacsInfo {
    enum class Key(val match: (String) -> Boolean) {
        NUMBER_OF_BLOCKS({ it == "numberofblocks" }),
        NUMBER_OF_STRINGS({ it == "numberofstrings" }),
        MANUFACTURER({ it == "manufacturer" }),
        TYPE({ it == "type" || it == "batterytype" }),
        CAPACITY({ it.startsWith("capacity") }),
        INSTALLATION_DATE({ it.startsWith("installationdate") || it == "installed" }),
        LOCATION({ it == "location" }),
        RESISTANCE_MIN_MAX({ it.startsWith("resistanceminmax") }),
        MODULE_TYPE({ it == "moduletype" })
    }

    /**
     * Digits, spaces, punctuation and non-ASCII letters are dropped, so "Capacity (Ah)" becomes
     * capacityah and passes CAPACITY's prefix test.
     */
    private fun letters(s: String) = s.lowercase().filter { it in 'a'..'z' }

    /** First field whose key matches, trimmed; empty if none. */
    fun find(fields: Map<String, String>, key: Key): String =
        fields.entries.firstOrNull { key.match(letters(it.key)) }?.value?.trim() ?: ""
}
