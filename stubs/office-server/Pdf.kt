// Part of the office server stand-in (see OfficeServer.kt): its plain text PDF renderer.
package officeserver

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream

/**
 * The stand-in's renderer: the text of a document (a .docx's paragraphs, or plain text) set as a
 * plain PDF, A4, Helvetica. It keeps no layout, tables or pictures; the real office server's
 * renderer does that work.
 */
object Pdf {
    /** The paragraphs of a .docx, or the lines of any other file read as text. */
    fun textOf(doc: ByteArray): List<String> {
        ZipInputStream(ByteArrayInputStream(doc)).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                if (e.name != "word/document.xml") continue
                val xml = String(zip.readBytes())
                return xml.split("</w:p>").map { p ->
                    Regex("<w:t(?: [^>]*)?>([^<]*)</w:t>|<w:tab/>").findAll(p)
                        .joinToString("") { if (it.value == "<w:tab/>") " " else unescape(it.groupValues[1]) }
                }.dropLastWhile { it.isBlank() }
            }
        }
        return String(doc).lines().dropLastWhile { it.isBlank() }
    }

    /** A valid PDF of [lines], wrapped at 95 characters, 52 lines a page. */
    fun of(lines: List<String>): ByteArray {
        val pages = lines.flatMap { wrap(it) }.ifEmpty { listOf("") }.chunked(52)
        val objs = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        )
        pages.forEachIndexed { i, page ->
            val stream = "BT /F1 10 Tf 14 TL 50 790 Td\n" + page.joinToString("\n") { "(${esc(it)}) Tj T*" } + "\nET"
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            objs += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
        }
        val out = ByteArrayOutputStream()
        fun put(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        put("%PDF-1.4\n")
        val at = objs.mapIndexed { i, o -> out.size().also { put("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        put("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        at.forEach { put("%010d 00000 n \n".format(it)) }
        put("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    private fun wrap(line: String): List<String> {
        if (line.length <= 95) return listOf(line)
        val cut = line.lastIndexOf(' ', 95).takeIf { it > 0 } ?: 95
        return listOf(line.substring(0, cut)) + wrap(line.substring(cut).trimStart())
    }

    /** Latin-1 only (the font's encoding); other characters print as '?'. */
    private fun esc(s: String) = s.map { if (it.code in 32..255) it else '?' }.joinToString("")
        .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
