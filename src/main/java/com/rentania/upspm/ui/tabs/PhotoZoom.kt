package com.rentania.upspm.ui.tabs

import android.graphics.Bitmap
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.rentania.upspm.ui.ZoomViewport
import com.rentania.upspm.ui.zoomPanGestures
import com.rentania.upspm.util.Images
import com.rentania.upspm.util.PerfLog
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

// Hard zoom ceiling for the photograph itself.
internal const val PHOTO_MAX_ZOOM = 6f

// Zoom level a double-tap jumps to on a photograph.
internal const val PHOTO_DOUBLE_TAP_ZOOM = 3f

// Quiet time a zoom/pan change must last before the on-screen photograph is
// swapped for a sharply cut one. A pinch or fling would otherwise queue a
// decode for every frame it passes through.
private const val PHOTO_SETTLE_MS = 120L

internal val PhotoZoomScale = SemanticsPropertyKey<Float>("PhotoZoomScale")
private var SemanticsPropertyReceiver.photoZoomScale by PhotoZoomScale

// A cut-out of the photograph at the zoom it is now shown at.
private class PhotoTile(val image: ImageBitmap, val rect: Rect)

/**
 * The rectangle the whole photograph occupies when fitted (`ContentScale.Fit`)
 * into [viewW] x [viewH]: centered, aspect preserved.
 */
internal fun fitRect(viewW: Float, viewH: Float, w: Int, h: Int): Rect {
    /**
     * A missing size gives the whole view instead of dividing by zero.
     */
    if (w <= 0 || h <= 0 || viewW <= 0f || viewH <= 0f) return Rect(0f, 0f, viewW, viewH)
    /**
     * The smaller ratio fits both sides. A 1080x1920 view with a 4000x3000 photo gives k 0.27, a
     * 1080x810 rect, and a top edge at 555.
     */
    val k = min(viewW / w, viewH / h)
    val fw = w * k
    val fh = h * k
    return Rect((viewW - fw) / 2f, (viewH - fh) / 2f, (viewW + fw) / 2f, (viewH + fh) / 2f)
}

/**
 * A photograph you can pinch, pan, and double-tap to zoom and pan — an
 * inspection photo with no pins or drawing.
 *
 * The gesture math is the shared [ZoomViewport]; the photograph is drawn at the
 * viewport's transform.
 *
 * Sharpness: once zoom settles, the visible part of the photograph is re-cut from
 * the ORIGINAL file at the zoom it is now shown at and drawn over the stretched
 * [base]. The cut covers the part of the photograph that is on screen.
 *
 * @param inSheet passed on to [zoomPanGestures] for photographs shown in a sheet.
 * @param onTap called on a single tap.
 */
@Composable
internal fun ZoomablePhoto(
    file: File,
    base: Bitmap,
    description: String,
    modifier: Modifier = Modifier,
    inSheet: Boolean = false,
    onTap: (() -> Unit)? = null,
) {
    // A new photograph (or a new file revision) gets a fresh viewport, so the previous
    // photo's zoom and pan do not carry over. Keyed to the file, with its modification
    // time folded in so a photo saved again under the same path re-frames too.
    val revision = remember(file.path, base) { file.lastModified() }
    // The viewport is keyed to the revision as well as the path, so saving the photo again resets
    // zoom and pan.
    val viewport = remember(file.path, revision) {
        ZoomViewport(PHOTO_MAX_ZOOM, true)
    }
    val imageBitmap = remember(base) { base.asImageBitmap() }

    val scope = rememberCoroutineScope()
    val decay = rememberSplineBasedDecay<Offset>()

    // Freshest callback for the tap gesture.
    val toggle by rememberUpdatedState(onTap)

    // The bitmap cut to the part of the photograph on screen, at the zoom it is
    // shown at, together with where it sits in the photograph's frame.
    var tile by remember(viewport) { mutableStateOf<PhotoTile?>(null) }
    // A new base restarts the collector, because the threshold above depends on its width.
    LaunchedEffect(viewport, base) {
        // Emitting null while a gesture is moving also cancels any decode still pending from the
        // last settled state.
        snapshotFlow {
            // While a gesture is in flight, nothing is cut.
            if (viewport.moving) null else Triple(viewport.scale, viewport.x, viewport.y) to viewport.content
        }.collectLatest { at ->
            at ?: return@collectLatest
            val content = at.second
            val scale = at.first.first
            // Not zoomed past what the base already shows: no sharper cut is needed.
            if (content.width < 1f || content.width * scale <= base.width * 1.1f) {
                tile = null
                return@collectLatest
            }
            // collectLatest cancels this block on every new emission, so only a state that holds
            // for the whole delay reaches the decode.
            delay(PHOTO_SETTLE_MS)
            // Clipped to the photograph so that the empty bands beside a fitted photo are never
            // requested, and the fractions below stay within 0..1.
            val visible = viewport.visible().intersect(content)
            if (visible.width < 1f || visible.height < 1f) return@collectLatest
            // The cut is sized to the pixels it covers on screen. A visible width of 200 at scale
            // 3 gives a 600 px cut.
            val wPx = ceil(visible.width * scale).toInt()
            val hPx = ceil(visible.height * scale).toInt()
            val cut = try {
                withContext(Dispatchers.IO) {
                    val started = System.nanoTime()
                    try {
                        // Edges are given as fractions of the photograph. With content left 100
                        // and width 800, a visible left of 300 becomes 0.25.
                        Images.loadRegion(
                            file,
                            (visible.left - content.left) / content.width,
                            (visible.top - content.top) / content.height,
                            (visible.right - content.left) / content.width,
                            (visible.bottom - content.top) / content.height,
                            wPx,
                            hPx,
                        )
                    } finally {
                        // Runs in finally, so failed and cancelled decodes are timed too.
                        PerfLog.record("Photo zoom, sharp part", (System.nanoTime() - started) / 1e6)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by collectLatest is not treated as a failed
                // decode. Any other failure gives a null cut, and only the stretched base is
                // drawn.
                throw e
            } catch (e: Throwable) {
                null
            }
            // The tile rect is in the layer's unscaled frame, the same frame as viewport.content,
            // so the graphicsLayer moves the tile together with the base.
            tile = cut?.let { PhotoTile(it.asImageBitmap(), visible) }
        }
    }

    // The zoomed layer would otherwise draw outside this box.
    BoxWithConstraints(modifier.clipToBounds()) {
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()
        val fit = remember(cw, ch, base.width, base.height) {
            fitRect(cw, ch, base.width, base.height)
        }
        // The photograph sits at fit-scale, centered — the shared viewport picks up
        // from there.
        SideEffect { viewport.setContent(cw, ch, fit) }

        val drag = Modifier
            .fillMaxSize()
            .zoomPanGestures(
                viewport,
                scope,
                decay,
                PHOTO_DOUBLE_TAP_ZOOM,
                inSheet,
                onTap?.let { { toggle?.invoke(); Unit } },
            )
            .testTag("photo-zoom")

        // The scale rides a graphicsLayer with its transform origin at the
        // top-left, so scale-then-translate keeps the drawn picture locked to the
        // gesture state. The sharp region is drawn inside the same layer, so it
        // stays on the base it sits on.
        val shape = drag
            .semantics {
                contentDescription = description
                // Exposes the current zoom through PhotoZoomScale so that it can be read from
                // semantics.
                photoZoomScale = viewport.scale
            }
            .graphicsLayer {
                transformOrigin = TransformOrigin(0f, 0f)
                scaleX = viewport.scale
                scaleY = viewport.scale
                translationX = viewport.x
                translationY = viewport.y
            }
        Box(
            modifier = shape.drawBehind {
                // Both are drawn in the layer's own frame, which the graphicsLayer
                // scales and translates.
                drawFitted(imageBitmap, viewport.content)
                // Drawn after the base so that the sharp cut covers its stretched pixels.
                tile?.let { drawFitted(it.image, it.rect) }
            },
        )
    }
}

/** Draw [img] scaled to fill exactly [at], in the enclosing scope's coordinates. */
private fun DrawScope.drawFitted(img: ImageBitmap, at: Rect) {
    // An empty rect would make the scale above zero.
    if (at.width <= 0f || at.height <= 0f) return
    translate(at.left, at.top) {
        // The scale maps bitmap pixels onto the rect. A 600 px cut into a 200-wide rect gives 1/3.
        withTransform({ scale(at.width / img.width, at.height / img.height, Offset.Zero) }) {
            drawImage(img)
        }
    }
}

/**
 * A compact graphite floating button that hands a photograph to a full-screen
 * view. It sits over the photograph, so it reads as an overlay.
 *
 * Pass [modifier] to place it.
 */
@Composable
internal fun FullScreenButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(
        onClick = onClick,
        modifier = modifier
            .padding(6.dp)
            .size(44.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f)),
    ) {
        Icon(Icons.Outlined.Fullscreen, contentDescription = "View full screen")
    }
}

/**
 * A full-screen host for a pinch/zoomable photograph, opened as a dialog.
 *
 * A close button, the title and a zoom hint sit over the photograph on a black
 * background. The close button and dismissing the dialog both call [onClose].
 */
@Composable
internal fun PhotoFullScreen(
    file: File,
    base: Bitmap,
    description: String,
    title: String,
    onClose: () -> Unit,
) {
    // The dialog fills the screen and draws under the system bars, so the overlay controls pad
    // themselves by the bar insets.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("photo-full-screen"),
        ) {
            ZoomablePhoto(file = file, base = base, description = description, modifier = Modifier.fillMaxSize())
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(8.dp),
            ) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f)),
                ) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Close")
                }
            }
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(start = 72.dp, top = 20.dp, end = 72.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Pinch or double-tap to zoom",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(16.dp),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
