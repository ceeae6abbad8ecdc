/*
 * Drives the Photos tab. Pictures come in through the gallery, quick capture and FLIR pickers,
 * whose started intents are answered with files written to the cache. The pictures are then
 * classified, captioned, enhanced, filed to PDU sections, or recovered from files with no record.
 * Tests check both the view model's current visit and the saved visit v1, whose paths are relative
 * to the parent of the photos directory. Native graphics mode makes bitmaps really encode, decode
 * and draw, which the pixel checks depend on.
 */
package com.rentania.upspm.ui.tabs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.AppRun
import com.rentania.upspm.core.thermal.FlirJpeg
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Photos tab of a visit opened in the app; the pickers and the camera are answered as Android would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h2400dp")
class PhotosTabTest {
    @get:Rule val app = AppRun()
    /**
     * Created on each read. Stored paths such as photos/x.jpg resolve against its parent.
     */
    private val photos get() = app.vm.repo.photosDir("v1").apply { mkdirs() }
    private val vm get() = app.vm

    /** Opens [visit] as home does and shows its Photos tab. */
    private fun host(visit: Visit = Visit(id = "v1", unitId = "u1", unit = UpsUnit("u1"))) {
        app.saved(visit)
        app.open(visit.id)
        app.tab("Photos")
    }

    private fun saved() = vm.repo.loadVisit("v1")

    private fun until(done: () -> Boolean) = app.until("the photos", done)

    /**
     * A 64×48 picture in one colour, encoded as JPEG at quality 90.
     */
    private fun jpeg(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Writes the bytes to the cache and returns a file Uri, as a picker would.
     */
    private fun picture(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(app.context.cacheDir, name).apply { writeBytes(bytes) })

    /** The picker or camera the tab started, once it is started. */
    private fun started(): Intent {
        val shadow = shadowOf(app.compose.activity)
        // Waits for the tab to start an activity, then takes it off the queue so the next call
        // sees the following one.
        until { shadow.peekNextStartedActivityForResult() != null }
        return shadow.nextStartedActivityForResult.intent
    }

    /**
     * Always answers RESULT_OK. data is null for the camera, which writes to its output Uri
     * instead.
     */
    private fun answer(request: Intent, data: Intent?) = shadowOf(app.compose.activity).receiveResult(request, Activity.RESULT_OK, data)

    @Test
    fun twoGalleryPicturesGetKindsAndCaptionsOneLeftOutOfTheReportTheOtherDeleted() {
        host()
        app.click("From gallery")
        val clip = ClipData.newRawUri(null, picture("a.jpg", jpeg(Color.RED)))
        clip.addItem(ClipData.Item(picture("b.jpg", jpeg(Color.BLUE))))
        // Both pictures come back in one ClipData, as with a multiple selection.
        answer(started(), Intent().apply { clipData = clip })
        until { vm.current.value!!.photos.size == 2 }
        // Photos keep the order they were picked in, so the red picture is kept and the blue one
        // is deleted.
        val (kept, gone) = vm.current.value!!.photos

        // Index 0 acts on the first photo's controls and index 1 on the second's, for kind,
        // caption, report inclusion and Delete alike.
        app.compose.onAllNodesWithText("Nameplate")[0].performClick()
        app.compose.onAllNodesWithText("Issue")[1].performClick()
        app.compose.onAllNodes(hasSetTextAction())[0].performTextInput("Rating plate")
        app.compose.onAllNodes(hasSetTextAction())[1].performTextInput("Cracked cover")
        app.compose.onAllNodesWithText("Include in report")[0].performClick()
        app.until("Left out of the report.")
        app.compose.onAllNodesWithText("Delete")[1].performClick()
        // The files go once the visit without the photo is saved.
        until { !File(photos.parentFile, gone.file).exists() }

        val v = saved()
        // The saved visit holds only the kept photo with its edits; the deleted photo remains only
        // as an id.
        assertEquals(listOf(kept.copy(kind = PhotoKind.NAMEPLATE, caption = "Rating plate", inReport = false)), v.photos)
        assertEquals(listOf(gone.id), v.deletedPhotoIds)
        assertTrue(File(photos.parentFile, kept.file).length() > 0)
    }

    @Test
    fun quickCaptureFilesTheCameraPictureAsAPhoto() {
        host()
        app.click("Quick capture")
        val shot = started()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // The stand-in camera writes its picture where the capture asks.
        val name = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.lastPathSegment!!
        File(photos, name).writeBytes(jpeg(Color.GREEN))
        answer(shot, null)
        app.until("1 photo taken")
        app.compose.onNodeWithContentDescription("Stop quick capture").performClick()
        until { saved().photos.size == 1 }
        // The stored path is photos/ followed by the file name the camera was told to write.
        assertEquals("photos/$name", saved().photos.single().file)
    }

    @Test
    fun aFlirPictureGetsItsTemperaturesInTheCaption() {
        host()
        app.click("FLIR images")
        answer(started(), Intent().setData(picture("flir.jpg", flirJpeg())))
        until { vm.current.value!!.photos.size == 1 }
        // The hottest and coldest of the four pixels are 67.1 and 5.2 °C. 67.1 × 1.8 + 32 =
        // 152.78, which is shown as 152.8 °F, and E8 comes from the camera record.
        app.until("Thermal image, max 67.1 °C (152.8 °F), min 5.2 °C, FLIR E8")
        assertEquals(PhotoKind.INFRARED, vm.current.value!!.photos.single().kind)
    }

    @Test
    fun enhancingAPhotoMakesAndShowsItsEnhancedCopy() {
        // A dark grey whose green channel the enhanced copy must raise by more than 20.
        val dim = jpeg(Color.rgb(40, 44, 60))
        // The file exists before the visit that refers to it is stored.
        File(photos, "p0000abcd.jpg").writeBytes(dim)
        host(Visit(id = "v1", unitId = "u1", unit = UpsUnit("u1"),
            photos = listOf(Photo("p0000abcd", PhotoKind.NAMEPLATE, "photos/p0000abcd.jpg", caption = "Rating plate"))))
        app.click("Enhance")
        until { saved().photos.single().enhancedFile != null }
        assertEquals("photos/p0000abcd-enhanced.jpg", saved().photos.single().enhancedFile)
        app.until("Enhanced")
        // Both pixels are read at the centre of the 64×48 picture, (32, 24).
        val before = BitmapFactory.decodeByteArray(dim, 0, dim.size).getPixel(32, 24)
        val after = BitmapFactory.decodeFile(File(photos, "p0000abcd-enhanced.jpg").path).getPixel(32, 24)
        assertTrue(Color.green(after) > Color.green(before) + 20)
        // The tile shows the enhanced picture too: the screen drawn, read at the tile's centre.
        val at = app.compose.onNodeWithContentDescription("Rating plate").fetchSemanticsNode().boundsInWindow.center
        until { Color.green(app.screen().getPixel(at.x.toInt(), at.y.toInt())) > Color.green(before) + 20 }
    }

    @Test
    fun thermalPhotosOfOneBatchGoToOnePduAndOneIsFiledToAnother() {
        host(Visit(id = "v1", unitId = "u1", unit = UpsUnit("u1", kind = "pdu"),
            pdus = listOf(PduSection("pdu1", "PDU 1"), PduSection("pdu2", "PDU 2"))))
        // Each call picks one FLIR picture and waits until the visit holds count photos.
        fun thermal(name: String, count: Int) {
            app.click("FLIR images")
            answer(started(), Intent().setData(picture(name, flirJpeg())))
            until { vm.current.value!!.photos.size == count }
        }
        thermal("a.jpg", 1)
        app.click("PDU 1")
        thermal("b.jpg", 2)
        // Both photos are filed to pdu1.
        assertEquals(listOf("pdu1", "pdu1"), vm.current.value!!.photos.map { it.pduId })
        // The second node reading PDU 2 is pressed, and only the second photo must move to pdu2.
        app.compose.onAllNodesWithText("PDU 2")[1].performClick()
        until { vm.current.value!!.photos.map { it.pduId } == listOf("pdu1", "pdu2") }
    }

    @Test
    fun aPhotoFileLeftWithoutARecordIsRecovered() {
        // A file with a photo-style name but no record in the visit, written before the visit is
        // opened.
        File(photos, "p1234abcd.jpg").writeBytes(jpeg(Color.GRAY))
        // The snackbar shows a message only briefly under the test clock: the messages are kept as they come.
        val said = mutableListOf<String>()
        // The collector runs on the view model's scope, launched from the UI thread, and records
        // every non-null message.
        app.compose.runOnUiThread { vm.viewModelScope.launch { vm.message.filterNotNull().collect { said += it } } }
        host()
        until { saved().photos.isNotEmpty() }
        // The recovered picture gets the Unsorted kind, shown as exactly one selected Unsorted
        // node.
        app.until("Unsorted photo") { app.compose.onAllNodes(hasText("Unsorted") and isSelected()).fetchSemanticsNodes().size == 1 }
        assertEquals(listOf("1 photo taken while the app was closed was added"), said)
        assertEquals("photos/p1234abcd.jpg", saved().photos.single().file)
    }

    /** A FLIR radiometric JPEG from an E8: a 2x2 raw frame whose hottest pixel reads 67.1 °C and
     *  coldest 5.2 °C, in the records and fields FlirJpeg reads. */
    private fun flirJpeg(): ByteArray {
        val (r1, r2, b, o) = listOf(21106.77, 0.012545258, 1501.0, -7340.0)
        // The constants FlirJpeg derives from a camera record holding only these and emissivity.
        val k = FlirJpeg.Constants(0.95, 0.0, 20.0, 20.0, 20.0, 1.0, 0.0, r1, r2, b, 1.0, o, 0.0, 0.0, 0.0, 0.0, 0.0)
        // Little-endian throughout. The raw frame record starts at 1152 and runs 40 bytes, ending
        // exactly at 1192.
        val fff = ByteBuffer.allocate(1192).order(ByteOrder.LITTLE_ENDIAN)
        fff.put("FFF".toByteArray()).putInt(20, 101).putInt(24, 64).putInt(28, 2)
        // Directory: the camera record (type 32) at 128, the raw frame (type 1) at 1152.
        fff.putShort(64, 32).putInt(76, 128).putInt(80, 1024)
        fff.putShort(96, 1).putInt(108, 1152).putInt(112, 40)
        // cam and raw repeat the offsets given in the directory entries.
        val cam = 128
        fff.putShort(cam, 2).putFloat(cam + 32, 0.95f).putFloat(cam + 88, r1.toFloat()).putFloat(cam + 92, b.toFloat())
            .putFloat(cam + 96, 1f).putInt(cam + 776, o.toInt()).putFloat(cam + 780, r2.toFloat())
        "E8".toByteArray().forEachIndexed { i, c -> fff.put(cam + 212 + i, c) }
        val raw = 1152
        // The frame is 2×2, and its four 16-bit pixels start 32 bytes in, so 32 + 4 × 2 = 40 bytes
        // in all.
        fff.putShort(raw, 2).putShort(raw + 2, 2).putShort(raw + 4, 2)
        // The pixels hold 67.1, 5.2, 20 and 30 °C, so the hottest is 67.1 and the coldest 5.2.
        listOf(67.1, 5.2, 20.0, 30.0).forEachIndexed { i, t -> fff.putShort(raw + 32 + 2 * i, k.rawFor(t).roundToInt().toShort()) }
        val payload = "FLIR".toByteArray() + byteArrayOf(0, 1, 0, 0) + fff.array()
        // A JPEG segment length counts its own two length bytes but not the marker.
        val len = payload.size + 2
        val body = jpeg(Color.DKGRAY)
        // The APP1 segment, with its length written high byte first, goes right after the two
        // start-of-image bytes, ahead of the rest of the picture.
        return body.copyOfRange(0, 2) + byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (len shr 8).toByte(), len.toByte()) +
            payload + body.copyOfRange(2, body.size)
    }
}
