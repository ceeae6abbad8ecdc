package com.rentania.upspm.core.visit

/**
 * Photo files that look like this app's own photos but are not in [Visit.photos],
 * are not among the visit's deleted photo ids and are not Generex capture files.
 */
object StrayPhotos {

    /** Our file-name shape: `p` followed by an 8-digit hex photo id. */
    private val OWN_NAME = Regex("^p[0-9a-f]{8}[.]jpg$")

    /**
     * @param v     record as loaded; photos are matched by id and by file base name
     * @param names candidate `.jpg` file names
     * @return the stray names, generex files excluded, distinct and sorted
     */
    fun find(v: Visit, names: Collection<String>): List<String> {
        // A photo counts as on the visit if its id or its file base name matches, so
        // "dir/p0000abcd.jpg" contributes "p0000abcd".
        val onVisit = v.photos.map { it.id }.toSet() +
            v.photos.map { it.file.substringAfterLast('/').substringBeforeLast('.') }
        val gone = v.deletedPhotoIds.toSet()
        // Generex files are compared by bare name with extension, the same form as the candidates.
        val generex = v.generexCapture.files.map { it.substringAfterLast('/') }.toSet()
        return names
            .filter(OWN_NAME::matches)
            .filter { it !in generex }
            .filter { it.removeSuffix(".jpg") !in onVisit && it.removeSuffix(".jpg") !in gone }
            .distinct()
            .sorted()
    }

    /**
     * Zero takes the plural form.
     */
    fun message(n: Int) = if (n == 1) "1 photo taken while the app was closed was added"
    else "$n photos taken while the app was closed were added"
}
