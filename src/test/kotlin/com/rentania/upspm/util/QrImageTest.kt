/*
 * Draws a QR code into a large white PNG in the cache folder, passes its file URI to
 * QrImage.decode, and expects the encoded link back. A blank picture of the same size must decode
 * to null. Native graphics mode makes Bitmap pixels real.
 */
package com.rentania.upspm.util

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrImageTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun picture(name: String, draw: (Bitmap) -> Unit): Uri {
        val bmp = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        draw(bmp)
        val file = File(context.cacheDir, name)
        // Quality 100 PNG is lossless, so the modules keep their exact black and white.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun decodesTheSetupCodeFromALargePhotoAndNothingFromABlankOne() {
        val link = "upspm://setup?server=http%3A%2F%2F127.0.0.1%3A8080&token=abc"
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 900, 900)
        val photo = picture("qr.png") { bmp ->
            for (x in 0 until 900) for (y in 0 until 900) {
                // The 900-pixel code sits off-centre at (700, 400), wholly inside the 2400 × 1800
                // photo.
                if (matrix[x, y]) bmp.setPixel(700 + x, 400 + y, Color.BLACK)
            }
        }
        assertEquals(link, QrImage.decode(context, photo))
        assertNull(QrImage.decode(context, picture("blank.png") {}))
    }
}
