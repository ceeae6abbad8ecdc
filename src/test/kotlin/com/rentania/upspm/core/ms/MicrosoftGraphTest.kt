package com.rentania.upspm.core.ms

import com.rentania.upspm.FixedHosts
import msgraph.MsGraph
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import kotlin.concurrent.thread

/** MicrosoftGraph's sign-in and OneDrive calls against the stand-in, reached at the class's fixed hosts. */
class MicrosoftGraphTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ms = MsGraph(0, "client-1").start()
        .also { FixedHosts.route(it.port, "login.microsoftonline.com", "graph.microsoft.com") }
    private val tokenFile get() = File(tmp.root, "ms/refresh-token")

    @After fun stop() = ms.close()

    /** Signs in with a device code that the customer enters once the app has polled [pending] times. */
    private fun signIn(pending: Int = 0): String {
        val code = MicrosoftGraph.startDeviceCode("client-1", "contoso")
        assertTrue(code.message, code.userCode in code.message)
        val customer = thread { while (ms.polls.get() < pending) Thread.sleep(20); ms.signIn(code.userCode) }
        return MicrosoftGraph.waitForSignIn("client-1", "contoso", code).also { customer.join() }
    }

    @Test
    fun deviceCodeSignInThenTheRotatedRefreshTokenIsKeptInTheTokenFile() {
        val refresh = signIn(pending = 1)
        assertEquals(2, ms.polls.get())
        val g = MicrosoftGraph("client-1", "contoso", refresh, tokenFile)
        assertEquals("Office Drive (office@stand-in.invalid)", g.accountName())
        assertNotEquals(refresh, tokenFile.readText())
        // The one used up no longer signs in; a later start reads the kept one from the file.
        assertEquals(false, MicrosoftGraph("client-1", "contoso", refresh).healthy())
        assertTrue(MicrosoftGraph("client-1", "contoso", refresh, tokenFile).healthy())
    }

    @Test
    fun listFollowsTheNextLinksAndSkipsFoldersThenDeleteRemovesTheItem() {
        ms.put("Reports/a.pdf", ByteArray(3)); ms.put("Reports/b.pdf", ByteArray(4)); ms.put("Reports/Old/c.pdf", ByteArray(5))
        ms.pageSize = 1
        val g = MicrosoftGraph("client-1", "contoso", signIn())
        assertEquals(listOf("a.pdf" to 3L, "b.pdf" to 4L), g.listFolder("Reports").map { it.name to it.size })
        assertEquals(emptyList<MicrosoftGraph.Item>(), g.listFolder("Nothing"))
        g.deleteItem(ms.drive.getValue("Reports/a.pdf").id)
        assertEquals(listOf("b.pdf"), g.listFolder("Reports").map { it.name })
    }

    @Test
    fun anUploadArrivesButItsIdIsReadUnderTheEmptiedFieldName() {
        val g = MicrosoftGraph("client-1", "contoso", signIn())
        val f = File(tmp.root, "update.apk").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val e = assertThrows(MicrosoftGraph.GraphException::class.java) { g.uploadFile("Updates", "update.apk", f) }
        assertEquals(" in Microsoft's reply", e.message)
        assertArrayEquals(f.readBytes(), ms.drive.getValue("Updates/update.apk").bytes)
        // So a conversion stops after its upload too, before it asks for the PDF.
        assertThrows(MicrosoftGraph.GraphException::class.java) { g.docxToPdf(ByteArray(10), "report.docx") }
        assertEquals(1, ms.drive.values.count { it.path.endsWith("-.-d-o-c-x-") })
    }
}
