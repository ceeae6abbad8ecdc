/*
 * Checks the Dropbox client against a local HTTP server that answers its API: paged and recursive
 * listing, folder search, content hashes, upload with rename or overwrite, download, move, delete,
 * and the error text of a failed token call or a missing file. JUnit makes a fresh instance for
 * each test, so every test gets its own server and client, and the server is shut after it.
 */
package com.rentania.upspm.core.dropbox

import com.rentania.upspm.FixedHosts
import dropboxapi.DropboxApi
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Dropbox's calls against the stand-in of its HTTP API, reached at the client's own fixed hosts. */
class DropboxTest {
    /**
     * Port 0 lets the server take a free port. FixedHosts.route then sends both Dropbox host names
     * to that port, and this must happen before the client makes its first call.
     */
    private val api = DropboxApi(0, "app-key", "refresh-1", "secret").start()
        .also { FixedHosts.route(it.port, "api.dropboxapi.com", "content.dropboxapi.com") }
    /**
     * The client holds the same key, refresh token and secret that the server was started with, so
     * its token call succeeds.
     */
    private val box = Dropbox("app-key", "refresh-1", "secret")

    @After fun stop() = api.close()

    @Test
    fun listPagesAndSearchFoldersWithOneRefreshedToken() {
        api.put("/Service Reports/Acme North/2025-03 PM.docx", "march".toByteArray())
        api.put("/Service Reports/Acme North/Photos/p1.jpg", ByteArray(3))
        api.put("/Service Reports/Birch Clinic/2025-01 PM.docx", "jan".toByteArray())
        // At two entries a page, the six entries under "/Service Reports" take three pages, so the
        // cursor path runs.
        api.pageSize = 2
        var page = box.listFolder("/Service Reports", recursive = true)
        val all = page.entries.toMutableList()
        // Keep asking with the last cursor until the server reports no more; entries are appended
        // in page order.
        while (page.hasMore) { page = box.listFolderContinue(page.cursor); all += page.entries }
        assertEquals(listOf("Acme North/", "Acme North/2025-03 PM.docx", "Acme North/Photos/", "Acme North/Photos/p1.jpg",
            "Birch Clinic/", "Birch Clinic/2025-01 PM.docx"),
            all.map { it.pathDisplay.removePrefix("/Service Reports/") + if (it.isFolder) "/" else "" })
        assertEquals(box.contentHash("march".toByteArray()), all[1].contentHash)
        // An empty file has no blocks: its hash is SHA-256 of nothing.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", box.contentHash(ByteArray(0)))
        assertEquals(listOf("Acme North", "Birch Clinic"), box.listFolder("/Service Reports", recursive = false).entries.map { it.name })
        assertEquals(listOf("/Service Reports/Acme North"), box.searchFolders("acme", "/Service Reports").map { it.pathDisplay })
        assertEquals("Office Dropbox, office@stand-in.invalid", box.accountName())
        // Listing, continuing, searching and the account call all ran on one token, so the client
        // reuses it rather than refreshing on each call.
        assertEquals(1, api.tokens.size)
    }

    @Test
    fun uploadDownloadMoveAndDelete() {
        // A second upload to a taken path without overwrite is kept under a numbered name, "pm
        // (1).docx".
        val added = box.upload("/Reports/pm.docx", "one".toByteArray())
        val renamed = box.upload("/Reports/pm.docx", "two".toByteArray())
        assertEquals("/Reports/pm (1).docx", renamed.pathDisplay)
        // With overwrite, the third upload replaces the first file in place, so the first file's
        // path now downloads "three".
        box.upload("/Reports/pm.docx", "three".toByteArray(), overwrite = true)
        assertArrayEquals("three".toByteArray(), box.download(added.pathDisplay))
        assertEquals("/Reports/Filed/pm.docx", box.move("/Reports/pm (1).docx", "/Reports/Filed/pm.docx").pathDisplay)
        assertNull(box.metadata("/Reports/pm (1).docx"))
        assertArrayEquals("two".toByteArray(), box.download("/Reports/Filed/pm.docx"))
        assertEquals("pm.docx", box.delete("/Reports/pm.docx").name)
        assertEquals(listOf("/reports/filed", "/reports/filed/pm.docx"), box.listFolder("/Reports", true).entries.map { it.pathLower })
        assertEquals("/Reports/Café Ø.docx", box.upload("/Reports/Café Ø.docx", "four".toByteArray()).pathDisplay)
        assertArrayEquals("four".toByteArray(), box.download("/Reports/Café Ø.docx"))
    }

    @Test
    fun aWrongRefreshTokenOrAMissingFileFailsWithTheReply() {
        // A client with another refresh token and no secret fails at its first call, when it asks
        // for a token.
        val e = assertThrows(Dropbox.DropboxException::class.java) { Dropbox("app-key", "revoked").listFolder("", false) }
        assertEquals("Dropbox token call failed (400): {\"error\":\"invalid_grant\"}", e.message)
        val missing = assertThrows(Dropbox.DropboxException::class.java) { box.download("/nowhere.docx") }
        assertEquals("Dropbox download failed (409): path/not_found/", missing.message)
    }
}
