/*
 * Checks rules of the Word report that no screen reaches: the tokens TemplateCheck finds a
 * template lacks, the track-changes switch a visit carries into settings.xml, and
 * TrackedChanges.redline marking an edit inside a hyperlink.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Word report's rules no screen reaches: a company template's tokens, and a visit kept with track changes. */
class WordReportTest {

    @Test
    fun templateCheckNamesATokenTheTemplateLacks() {
        val bundled = TemplateCheck.check(ReportGenerator.templateBytes())
        assertTrue(bundled.ok)
        // unused lists tokens the template lacks, so the bundled template, which holds
        // {{visit.contract}}, leaves it out.
        assertFalse("visit.contract" in bundled.unused)

        val pkg = OpcPackage.read(ReportGenerator.templateBytes())
        // Blanking the token in the document body is enough for check to report it.
        pkg.put("word/document.xml", pkg.text("word/document.xml").replace("{{visit.contract}}", ""))
        assertTrue("visit.contract" in TemplateCheck.check(pkg.toBytes()).unused)
    }

    @Test
    fun aVisitKeptWithTrackChangesKeepsWordTrackingThem() {
        val visit = Visit(id = "v1", unitId = "u1", startedAt = "2026-03-02T09:30", unit = UpsUnit("u1"))
        fun settings(v: Visit) = OpcPackage.read(ReportGenerator.default().generate(v)).text("word/settings.xml")
        assertTrue(settings(visit.copy(trackChanges = true)).contains("<w:trackRevisions/>"))
        assertFalse(settings(visit).contains("<w:trackRevisions/>"))
    }

    @Test
    fun aWordChangedInsideALinkIsMarkedWithinTheLink() {
        fun doc(text: String) = OpcPackage.read(ReportGenerator.templateBytes()).apply {
            put("word/document.xml", "<w:document><w:body><w:p><w:hyperlink r:id=\"x\"><w:r><w:t>Call $text</w:t></w:r></w:hyperlink></w:p></w:body></w:document>")
        }.toBytes()
        val xml = OpcPackage.read(TrackedChanges.redline(doc("555"), doc("556"))).text("word/document.xml")
        // Both the deletion of 555 and the insertion of 556 must sit inside the hyperlink element,
        // before it closes and the paragraph ends.
        assertTrue(Regex("<w:hyperlink r:id=\"x\">.*<w:del .*555.*<w:ins .*556.*</w:hyperlink></w:p>").containsMatchIn(xml))
    }
}
