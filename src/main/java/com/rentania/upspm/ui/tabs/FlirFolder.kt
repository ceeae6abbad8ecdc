package com.rentania.upspm.ui.tabs

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.DocumentsContract

/** Finding the folder of the FLIR images, by folder and by drive. */
internal object FlirFolder {
    const val EXTERNAL = "com.android.externalstorage.documents"

    /**
     * getDocumentId throws for a URI that is not a document URI; that becomes null here.
     */
    private fun docId(uri: Uri): String? =
        runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()

    /** The folder a picked item sits in; for any other provider, the item itself. */
    fun parentOf(picked: Uri): Remembered? {
        val id = docId(picked) ?: return null
        val authority = picked.authority ?: return null
        if (authority == EXTERNAL && id.contains(':')) {
            val vol = id.substringBefore(':')
            // Trimming the trailing slash makes "DCIM/Flir/" give the parent "DCIM" rather than
            // "DCIM/Flir".
            val path = id.substringAfter(':').trimEnd('/')
            // A top-level item such as "primary:a.jpg" has parent "", so the folder becomes the
            // volume root "primary:"; "primary:DCIM/Flir/a.jpg" gives "DCIM/Flir".
            val parent = if ('/' in path) path.substringBeforeLast('/') else ""
            val name = parent.substringAfterLast('/')
                .ifBlank { if (vol == "primary") "the tablet's storage" else "the drive's top folder" }
            return Remembered(DocumentsContract.buildDocumentUri(EXTERNAL, "$vol:$parent"), name)
        }
        // Any other provider — use the item as handed back.
        return Remembered(
            DocumentsContract.buildDocumentUri(authority, id),
            "the last FLIR images' folder",
        )
    }

    /** The storage volume id a picked item lives on ("primary", "1A2B-…"), or null. */
    fun volumeOf(uri: Uri): String? {
        if (uri.authority != EXTERNAL) return null
        val id = docId(uri) ?: return null
        if (':' !in id) return null
        return id.substringBefore(':')
    }

    /** The DCIM folder of the volume with this uuid. */
    fun dcimOf(uuid: String): Uri = DocumentsContract.buildDocumentUri(EXTERNAL, "$uuid:DCIM")

    /**
     * Where to point the folder picker: the remembered folder when its volume is
     * unknown, internal, or still mounted; else the DCIM of the first mounted
     * removable volume; else the remembered folder (possibly null).
     */
    fun initialUri(remembered: Uri?, mounted: List<String>): Uri? {
        val recVol = remembered?.let { volumeOf(it) }
        if (remembered != null &&
            (recVol == null || recVol == "primary" || recVol == "home" || recVol in mounted)
        ) return remembered
        mounted.firstOrNull()?.let { return dcimOf(it) }
        return remembered
    }

    /** uuids of removable volumes that are actually mounted right now. */
    fun mountedRemovable(context: Context): List<String> {
        // Before Android 10 no volume counts as mounted, so initialUri keeps the remembered
        // folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        return runCatching {
            val sm = context.getSystemService(StorageManager::class.java) ?: return emptyList()
            sm.storageVolumes
                .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
                .mapNotNull { it.uuid }
        }.getOrDefault(emptyList())
    }

    data class Remembered(val uri: Uri, val name: String)
}
