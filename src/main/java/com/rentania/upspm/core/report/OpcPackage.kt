package com.rentania.upspm.core.report

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * An OOXML package (.docx, .xlsx): the parts of its zip by name, in the order they were stored,
 * edited in memory and written back with [toBytes].
 */
class OpcPackage(
    /** Part name (zip entry name, no leading slash) to bytes. New parts go at the end. */
    val parts: MutableMap<String, ByteArray> = LinkedHashMap(),
) {
    /** True when the package holds [name]. */
    fun has(name: String): Boolean = name in parts

    /** The bytes of [name]; throws when the package has no such part. */
    fun part(name: String): ByteArray =
        parts[name] ?: throw IllegalArgumentException("Part $name is missing from the package")

    /** The part [name] as UTF-8 text. */
    fun text(name: String): String = part(name).toString(Charsets.UTF_8)

    /** Adds or replaces [name] with [text], written as UTF-8. */
    fun put(name: String, text: String) = put(name, text.toByteArray(Charsets.UTF_8))

    /** Adds or replaces [name] with [bytes]. */
    fun put(name: String, bytes: ByteArray) {
        parts[name] = bytes
    }

    /** The package as zip bytes, its parts in [parts] order. */
    fun toBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in parts) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    companion object {
        /** Reads the zip [bytes]; folder entries are skipped. */
        fun read(bytes: ByteArray): OpcPackage {
            val pkg = OpcPackage()
            ZipInputStream(bytes.inputStream()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory) pkg.parts[entry.name] = zip.readBytes()
                }
            }
            return pkg
        }
    }
}
