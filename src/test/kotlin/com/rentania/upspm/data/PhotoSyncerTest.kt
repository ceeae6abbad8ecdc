package com.rentania.upspm.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.PhotoSync
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFiles
import officeserver.OfficeServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A visit's photos synced through [ServerClient] with the stand-in office server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class PhotoSyncerTest {
    private val server = OfficeServer(0, "token").start()
    private val client = ServerClient(server.url, "token")
    private val repo = VisitRepository(ApplicationProvider.getApplicationContext<Context>())
    private val syncer = PhotoSyncer(repo, { client }, { null }, { id, change -> repo.saveVisit(change(repo.loadVisit(id))); true })

    @After fun stop() = server.stop()

    @Test fun photosGoUpAndAnotherTabletsPhotoComesDown() {
        val mine = byteArrayOf(1, 2, 3)
        repo.saveVisit(Visit("v1", "u1", unit = UpsUnit("u1"), photos = listOf(Photo("p1", PhotoKind.DISPLAY, "photos/p1.jpg"))))
        File(repo.visitDir("v1"), "photos").mkdirs()
        File(repo.visitDir("v1"), "photos/p1.jpg").writeBytes(mine)

        // The office does not know the visit yet: it goes up, then its photo file.
        assertEquals(1, syncer.syncVisit("v1").sent)
        assertEquals(listOf("photos/p1.jpg" to VisitFiles.sha256(mine)), client.files("v1").map { it.path to it.sha256 })

        // Another tablet adds a photo with its file.
        val theirs = byteArrayOf(9, 8, 7, 6)
        val other = Photo("p2", PhotoKind.ISSUE, "photos/p2.jpg", device = "tablet-b")
        client.photoSync("v1", PhotoSync.State(photos = client.visit("v1").photos + other))
        client.putFile("v1", "photos/p2.jpg", theirs)

        val back = syncer.syncVisit("v1")
        assertEquals(1, back.received)
        assertEquals(listOf("p1", "p2"), repo.loadVisit("v1").photos.map { it.id })
        assertArrayEquals(theirs, File(repo.visitDir("v1"), "photos/p2.jpg").readBytes())
        assertEquals("", back.error)
    }
}
