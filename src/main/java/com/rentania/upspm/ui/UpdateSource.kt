package com.rentania.upspm.ui

/**
 * Where an update manifest comes from.
 *
 * Bases are tried in order and the first answer wins. The ordering is brand-specific.
 */
object UpdateSource {
    const val LEGACY = "https://legacy.updates.example/app/"
    const val OHMEE = "https://brand.updates.example/app/"
    const val RENTANIA = "https://primary.updates.example/app/"
    const val RENTANIA_VIA_OHMEE = "https://mirror.updates.example/app/"

    /**
     * "ohmee" and "lab" use OHMEE then LEGACY; every other brand id tries both RENTANIA bases
     * before LEGACY.
     */
    fun bases(brandId: String): List<String> =
        if (brandId == "ohmee" || brandId == "lab") listOf(OHMEE, LEGACY)
        else listOf(RENTANIA, RENTANIA_VIA_OHMEE, LEGACY)

    /**
     * The first base whose file fetches without throwing and to a non-null value, returned
     * together with that base; null when no base answers.
     *
     * Sequential and first-success: a valid answer from the first base ends the check at one request.
     */
    inline fun <T> firstAnswer(bases: List<String>, file: String, fetch: (String) -> T?): Pair<String, T>? {
        for (base in bases) {
            // A thrown exception and a null result both move on to the next base.
            val got = runCatching { fetch(base + file) }.getOrNull() ?: continue
            return base to got
        }
        // Also reached when the base list is empty.
        return null
    }
}
