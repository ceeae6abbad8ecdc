package com.rentania.upspm.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * A PDF file's pages drawn with Android's [PdfRenderer]. The renderer holds one page open at a
 * time, so pages are drawn one after another; closing the document closes [pfd].
 */
internal class PdfDoc(pfd: ParcelFileDescriptor) : PageSource {
    private val renderer = PdfRenderer(pfd)
    private val lock = Mutex()
    private var closed = false

    override val pageCount: Int = renderer.pageCount

    /** Height over width of each page, in points. */
    override val aspects: List<Float> =
        (0 until pageCount).map { i -> renderer.openPage(i).use { it.height.toFloat() / it.width } }

    override suspend fun page(index: Int, width: Int): Bitmap =
        draw(index, width, (width * aspects[index]).toInt().coerceAtLeast(1)) { p ->
            Matrix().apply { setScale(width.toFloat() / p.width, width.toFloat() / p.width) }
        }

    /** [src] is a fraction of the page; it is scaled to fill [w] × [h]. */
    override suspend fun region(index: Int, src: Rect, w: Int, h: Int): Bitmap =
        draw(index, w, h) { p ->
            Matrix().apply {
                setTranslate(-src.left * p.width, -src.top * p.height)
                postScale(w / (src.width * p.width), h / (src.height * p.height))
            }
        }

    private suspend fun draw(index: Int, w: Int, h: Int, place: (PdfRenderer.Page) -> Matrix): Bitmap =
        withContext(Dispatchers.Default) {
            lock.withLock {
                if (closed) throw CancellationException("Document closed")
                renderer.openPage(index).use { p ->
                    // Pages without a background of their own print on white.
                    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                        eraseColor(Color.WHITE)
                        p.render(this, null, place(p), PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }

    override fun close() = runBlocking { lock.withLock { closed = true; renderer.close() } }
}
