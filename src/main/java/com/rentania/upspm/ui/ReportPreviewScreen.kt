package com.rentania.upspm.ui

import android.content.Context
import android.content.Intent
import android.os.ParcelFileDescriptor
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.horizontalScrollAxisRange
import androidx.compose.ui.semantics.scrollBy
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.verticalScrollAxisRange
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.rentania.upspm.TcColors
import com.rentania.upspm.ui.tabs.reportCheckSendQuestion
import com.rentania.upspm.ui.tabs.ReportCheckSendDialog
import com.rentania.upspm.util.PerfLog

import java.io.File

import kotlin.math.ceil
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/** Largest width, in pixels, a whole page bitmap is rendered at. */
internal const val PREVIEW_MAX_PAGE_PX = 2200

/** Highest zoom the preview allows. */
const val PREVIEW_MAX_ZOOM = 4f

/** Zoom a double tap steps to. */
internal const val PREVIEW_DOUBLE_TAP_ZOOM = 2f

/** Zoom from which sharp crops are rendered over the base page. */
internal const val PREVIEW_SHARP_FROM = 1.15f

/** Settle window after the last zoom change. */
private const val SETTLE_MS = 120L

private const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

/** Test seam: called with the page index each time a page composes. */
internal var previewPageComposedForTests: ((Int) -> Unit)? = null

/** Test seam: provide a virtual page source without writing a real PDF. */
internal var previewPagesForTests: (() -> PageSource?)? = null

/** Which file Share sends: the PDF when this tablet prints Ohmee and the report has its HTML,
 * otherwise the Word document. */
fun mainShareOf(vm: AppViewModel, done: ReportState.Done): ReportShare.Share =
    ReportShare.mainShare(vm.printsOhmee() && done.html != null)

fun shareReport(context: Context, vm: AppViewModel, done: ReportState.Done) {
    // The PDF goes through the view model's sharePdf. The Word file is sent directly.
    when (mainShareOf(vm, done)) {
        ReportShare.Share.PDF -> vm.sharePdf { sendFile(context, vm, it, "application/pdf", done.file.nameWithoutExtension, "Send report") }
        ReportShare.Share.WORD -> shareWord(context, vm, done.file)
    }
}

fun shareWord(context: Context, vm: AppViewModel, docx: File) =
    sendFile(context, vm, docx, DOCX, docx.nameWithoutExtension, "Send report")

private fun sendFile(context: Context, vm: AppViewModel, file: File, type: String, subject: String, chooser: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        this.type = type
        putExtra(Intent.EXTRA_STREAM, vm.shareUri(file))
        putExtra(Intent.EXTRA_SUBJECT, subject)
        // Lets the receiving app read the content URI from shareUri.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Always offers a chooser rather than a default handler.
    context.startActivity(Intent.createChooser(intent, chooser))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportPreviewScreen(
    vm: AppViewModel, title: String, onClose: () -> Unit,
    previousReport: Boolean = false, unit: String = "",
    filedReport: Boolean = false, elsewhereReport: Boolean = false
) {
    PerfScreen("Report preview")
    val preview by vm.preview.collectAsState()
    val report by vm.report.collectAsState()
    val ctx = LocalContext.current
    val docx = (report as? ReportState.Done)?.file
    val check by vm.reportCheck.collectAsState()
    val current by vm.current.collectAsState()
    // The check is shown only while it concerns the current visit and a finished report.
    val shownCheck = check?.takeIf { it.visitId == current?.id && report is ReportState.Done }
    // A send held back for confirmation because the check has red findings.
    var holdSend by remember { mutableStateOf<(() -> Unit)?>(null) }

    var page by remember { mutableIntStateOf(0) }
    // The title block's laid-out height, used to size the top bar.
    var titleHeight by remember { mutableIntStateOf(0) }
    Scaffold(
        topBar = {
            TopAppBar(
                expandedHeight = topBarHeight(titleHeight),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                title = {
                    // Ready: "unit  ·  Page N of M" (blank parts dropped); otherwise a caption for the route.
                    val status = when (val p = preview) {
                        is PreviewState.Ready -> listOf(
                            unit, "Page ${page.coerceIn(0, (p.pages - 1).coerceAtLeast(0)) + 1} of ${p.pages}"
                        ).filter { it.isNotBlank() }.joinToString("  ·  ")
                        else -> when {
                            previousReport -> "The last report on file for this unit"
                            filedReport -> "The report as sent to App Temp"
                            elsewhereReport -> "The report generated on another tablet"
                            else -> "Report preview"
                        }
                    }
                    Column(
                        Modifier.onSizeChanged { titleHeight = it.height },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(status, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                },
                navigationIcon = { IconButton(onClick = onClose, content = ReportPreviewLabels.backIcon) },
                actions = { DemoPill(vm) },
            )
        },
        // Only a freshly generated report can be sent from here.
        bottomBar = {
            if (!previousReport && !filedReport && !elsewhereReport) {
                // The file exists only once the report is Done.
                val canSend = docx != null
                Column(
                    Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val shareNote by vm.shareNote.collectAsState()
                    // "Preparing..." notes are not shown.
                    if (shareNote.isNotBlank() && !shareNote.startsWith("Preparing")) {
                        Text(
                            shareNote,
                            style = MaterialTheme.typography.labelSmall,
                            color = TcColors.amber,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    GlowButton(
                        onClick = {
                            (report as? ReportState.Done)?.let { done ->
                                val go = { shareReport(ctx, vm, done) }
                                // Red findings hold the send for confirmation instead of sending.
                                if (shownCheck?.red?.isNotEmpty() == true) {
                                    holdSend = go
                                } else {
                                    go()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canSend,
                        content = ReportPreviewLabels.shareReport,
                    )
                }
            }
            // Confirmation for a held send; confirming clears the hold and sends.
            holdSend?.let { go ->
                val question = shownCheck?.let { reportCheckSendQuestion(it) }.orEmpty()
                // Dismissing drops the held send. Confirming clears it before sending, so the
                // dialog closes.
                ReportCheckSendDialog(question, onConfirm = { holdSend = null; go() }, onDismiss = { holdSend = null })
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
            when (val st = preview) {
                // Idle shows the same progress as Working.
                PreviewState.Idle, PreviewState.Working -> Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = TcColors.blue, strokeWidth = 2.dp)
                    Text(
                        if (!filedReport && !elsewhereReport) "Building the preview on the office server..."
                        else "Getting the report from the office server...",
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                }
                // Retry repeats the route the preview was opened from.
                is PreviewState.Unavailable -> Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        st.reason, style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    // Each route reloads through its own view model call.
                    TcOutlinedButton({ if (previousReport) vm.openPreviousReport() else if (filedReport) vm.openFiledReport() else if (elsewhereReport) vm.openGeneratedElsewhere() else vm.previewReport() }, content = ReportPreviewLabels.tryAgain)
                }
                is PreviewState.Ready -> PdfPages(st, onPage = { page = it })
            }
        }
    }
}

/**
 * The Ready state's viewer: a zoomable, pannable column of pages.  Pages near the view are
 * rendered as bitmaps and the rest released; sharp tiles are drawn over them when zoomed in.
 */
@Composable
private fun PdfPages(ready: PreviewState.Ready, onPage: (Int) -> Unit) {
    // The file's modification time keys the open, so new content at the same path is reopened.
    val stamp = remember(ready) { ready.file.lastModified() }
    // Opened off the main thread; the document is closed when the key changes or the screen leaves.
    val opened by produceState<Opened?>(null, ready.file.path to stamp) {
        // NonCancellable lets the open finish even if the key changes or the screen leaves
        // mid-open. The document is stored inside the try, so the finally closes it
        // instead of dropping it unclosed.
        var doc: PageSource? = null
        try {
            withContext(Dispatchers.IO + NonCancellable) { doc = openPreviewPdf(ready) }
            // Opened wraps the result so a null state means "still opening", while Opened(null)
            // means the open failed.
            value = Opened(doc)
            awaitCancellation()
        } finally {
            // Runs when the key changes or the screen leaves, because awaitCancellation only ends
            // by cancellation.
            doc?.close()
        }
    }
    val result = opened
    // Still opening.
    if (result == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            CircularProgressIndicator(Modifier.size(28.dp).align(Alignment.Center), color = TcColors.blue, strokeWidth = 2.dp)
        }
        return
    }
    val doc = result.doc
    // A document with no pages gets the same message as one that could not be opened.
    if (doc == null || doc.pageCount == 0) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Text(
                "The preview file could not be opened. Try again from the Report tab.",
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                textAlign = TextAlign.Center,
            )
        }
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val viewW = constraints.maxWidth
        val viewH = constraints.maxHeight
        val gap = with(LocalDensity.current) { 8.dp.roundToPx() }
        // The layout depends on width and gap, so either change rebuilds the column.
        val column = remember(doc, viewW, gap) { PageColumn(doc.aspects, viewW, gap) }
        // Keyed on the document only, so zoom and pan survive a resize but reset for new content.
        val view = remember(doc) { ZoomViewport() }
        // Pushes the current sizes after every composition, so the viewport works against the
        // measured view and column height.
        SideEffect { view.setSize(viewW.toFloat(), viewH.toFloat(), column.height.toFloat()) }
        // trackVisiblePage runs for as long as view and column stay the same. Reading the callback
        // through this state picks up a new onPage without restarting it.
        val onPageState = rememberUpdatedState(onPage)
        // Keyed on the column too, because a new fit width makes every cached bitmap the wrong
        // size.
        val bitmaps = remember(doc, column) { mutableStateMapOf<Int, ImageBitmap>() }
        // Recomputed only when the band of pages near the view changes.
        val neededBand by remember(view, column) {
            // view.visible() changes on every pan frame. derivedStateOf only passes on a new band,
            // so the render effect below restarts only when the set of pages changes.
            derivedStateOf { previewBand(column, view.visible()) }
        }
        val band = neededBand
        val tiles = remember(doc, column) { mutableStateMapOf<Int, Tile>() }

        LaunchedEffect(view, column) { trackVisiblePage(view, column, onPageState) }
        // Release pages outside the band, render the missing ones inside it.
        LaunchedEffect(doc, column, band) { loadBand(bitmaps, band, doc, column) }
        // Keyed only on document and column; updateTiles reads the viewport itself as it changes.
        LaunchedEffect(doc, column) { updateTiles(view, tiles, column, doc) }

        val scope = rememberCoroutineScope()
        val fling = rememberSplineBasedDecay<Offset>()
        Box(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .zoomPanGestures(view, scope, fling)
                // Accessibility scrolling pans the viewport.
                .semantics {
                    // view.x and view.y are content translations, so scrolling forward moves them
                    // the opposite way.
                    scrollBy { dx, dy -> view.panBy(-dx, -dy); true }
                    // view.y is zero or negative when scrolled down, so its negation is the scroll
                    // offset. For example, contentH 3000 at scale 2 in an 1800 px view gives a
                    // maximum of 4200.
                    verticalScrollAxisRange = ScrollAxisRange(
                        value = { (-view.y) },
                        maxValue = { max(0f, view.contentH * view.scale - view.viewH) },
                        reverseScrolling = false,
                    )
                    // The column is as wide as the view, so horizontal range exists only when
                    // zoomed. For example, viewW 1080 at scale 2 gives a maximum of 1080.
                    horizontalScrollAxisRange = ScrollAxisRange(
                        value = { (-view.x) },
                        maxValue = { max(0f, view.viewW * view.scale - view.viewW) },
                        reverseScrolling = false,
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Layout(
                content = {
                    for (i in 0 until column.count)
                        PdfPage(index = i, base = bitmaps[i], tile = tiles[i], at = column.rect(i))
                },
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // Scaling from the top-left corner makes screen = content × scale + (x, y).
                    // The semantics ranges and the viewport math assume this.
                    transformOrigin = TransformOrigin(0f, 0f)
                    scaleX = view.scale
                    scaleY = view.scale
                    translationX = view.x
                    translationY = view.y
                },
                remember(column) { PageColumnPolicy(column) },
            )
        }
    }
}

/** Opens [file] as a page source; null when it cannot be opened.  The descriptor is closed if
 *  the document cannot be created from it. */
internal fun openPdf(file: File): PageSource? {
    // A missing or unreadable file yields null rather than an exception.
    val pfd = runCatching { ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) }
        .getOrNull() ?: return null
    var doc: PageSource? = null
    try {
        val start = System.nanoTime()
        // The finally records the open time even when PdfDoc throws.
        doc = try { PdfDoc(pfd) } finally {
            PerfLog.record("Report preview, open the PDF", (System.nanoTime() - start) / 1_000_000.0)
        }
    } catch (e: Exception) {
        // The descriptor is closed only when no document was made from it; on success it stays
        // open for the document.
        runCatching { pfd.close() }
    }
    return doc
}

/** ARGB8888 bytes of a bitmap of the given size. */
internal fun bitmapBytes(w: Int, h: Int): Long = w.toLong() * h * 4

/** Pages kept rendered above and below the view. */
private const val CACHE_PAGES = 2

/** The pages to keep rendered: the visible area grown by a quarter of its height on each side. */
fun previewBand(column: PageColumn, visible: Rect): IntRange =
    column.pagesIn(visible.top - visible.height / 4f, visible.bottom + visible.height / 4f)

/**
 * The visible part of each page in [visible], with that part as a fraction of the page and its
 * pixel size at [scale].  Parts under a pixel in either direction are skipped.
 */
fun sharpRegions(column: PageColumn, visible: Rect, scale: Float): List<SharpRegion> = buildList {
    // Only pages overlapping the visible area itself, without the band's extra quarter.
    for (i in column.pagesIn(visible.top, visible.bottom)) {
        val rect = column.rect(i)
        val part = rect.intersect(visible)
        // A sliver under one pixel would produce an empty tile.
        if (part.width < 1f || part.height < 1f) continue
        // Fractions of the page, from 0 to 1. For example, a page with top 1000 and height 1500,
        // seen from 1300 to 1900, gives top 0.2 and bottom 0.6.
        val ofPage = Rect(
            (part.left - rect.left) / rect.width,
            (part.top - rect.top) / rect.height,
            (part.right - rect.left) / rect.width,
            (part.bottom - rect.top) / rect.height,
        )
        // Rounded up so the tile covers the whole part. For example, 500.3 px at scale 2 gives
        // 1001.
        val w = ceil(part.width * scale).toInt().coerceAtLeast(1)
        val h = ceil(part.height * scale).toInt().coerceAtLeast(1)
        add(SharpRegion(i, part, ofPage, w, h))
    }
}

@Composable
private fun PdfPage(index: Int, base: ImageBitmap?, tile: Tile?, at: Rect) {
    // Lets tests count page compositions.
    previewPageComposedForTests?.invoke(index)
    Box(
        Modifier
            .border(1.dp, TcColors.outline)
            .drawBehind {
                // The base bitmap stretched over the page, then the sharp tile at its place on it.
                base?.let { bitmap ->
                    scale(size.width / bitmap.width, size.height / bitmap.height, pivot = Offset.Zero) {
                        // The base bitmap is at most PREVIEW_MAX_PAGE_PX wide, so the scale around
                        // it stretches it to the page's laid-out size.
                        drawImage(bitmap)
                    }
                }
                tile?.let {
                    // A tile's rect is in column coordinates; subtracting the page's origin places
                    // it within this page.
                    translate(it.rect.left - at.left, it.rect.top - at.top) {
                        // The tile image is rendered at zoomed pixel size. It is shrunk to its
                        // column-unit rect here, and the layer's scale enlarges it back, so it
                        // shows at full sharpness.
                        scale(it.rect.width / it.image.width, it.rect.height / it.image.height, pivot = Offset.Zero) {
                            drawImage(it.image)
                        }
                    }
                }
            }
            .semantics(mergeDescendants = false) { contentDescription = "Page ${index + 1}" },
        contentAlignment = Alignment.TopStart,
    ) {
        // The spinner shows until this page's base bitmap arrives.
        if (base == null) {
            CircularProgressIndicator(
                Modifier.size(22.dp).align(Alignment.Center), color = TcColors.blue, strokeWidth = 2.dp,
            )
        }
    }
}
