package com.rentania.upspm.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapLayoutInfoProvider
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.tabs.BatteriesTab
import com.rentania.upspm.ui.tabs.ChecklistTab
import com.rentania.upspm.ui.tabs.NotesTab
import com.rentania.upspm.ui.tabs.OverviewTab
import com.rentania.upspm.ui.tabs.ParametersTab
import com.rentania.upspm.ui.tabs.PduReadingsTab
import com.rentania.upspm.ui.tabs.PdusTab
import com.rentania.upspm.ui.tabs.PhotosTab
import com.rentania.upspm.ui.tabs.ReportTab
import kotlin.math.abs
import kotlin.math.floor

/** Tab labels and icons for the header strip; the third tab depends on
 *  whether the unit is a PDU. */
private val TABS get() = tabsFor(pdu = false)

fun tabsFor(pdu: Boolean): List<Pair<String, ImageVector>> = listOf(
    "Visit" to OhmeeIcons.ArrowUpRight,
    "Photos" to OhmeeIcons.Camera,
    if (pdu) "" to OhmeeIcons.Zap else "Batteries" to OhmeeIcons.Battery,
    // Shows the PDU readings for a PDU and the parameters for a UPS.
    "Readings" to OhmeeIcons.AudioWaveform,
    "Checklist" to OhmeeIcons.ListChecks,
    "Notes" to OhmeeIcons.ClipboardList,
    "Report" to OhmeeIcons.FileChartColumn,
)

@Composable
fun VisitEditorScreen(vm: AppViewModel, snackbar: SnackbarHostState) {
    val visit by vm.current.collectAsState()
    val webPage by vm.webPage.collectAsState()
    val previewOpen by vm.previewOpen.collectAsState()
    val askOpen by vm.askOpen.collectAsState()
    var tab by rememberSaveable { mutableIntStateOf(0) }

    // A tab requested elsewhere is shown once, then acknowledged.
    val requested by vm.requestedTab.collectAsState()
    LaunchedEffect(requested) {
        if (requested >= 0) {
            tab = requested
            vm.tabShown()
        }
    }
    val v = visit ?: return

    // Back saves and sends the visit, then goes home. Enabled only on the base
    // tab view; child surfaces keep their own back handling.
    BackHandler(
        enabled = !previewOpen && !askOpen && webPage == null &&
            !vm.generexShots.open.collectAsState().value
    ) {
        vm.saveAndSend(); vm.goHome()
    }

    // Ask about this visit takes over the editor, scoped to this visit's
    // site and unit.
    if (askOpen) {
        BackHandler { vm.closeAsk() }
        AskScreen(
            vm = vm,
            scope = listOf(v.site.customerName, v.unit.nickname)
                .filter { it.isNotBlank() }.joinToString(""),
            onClose = { vm.closeAsk() },
        )
        return
    }

    // The preview takes over the editor. Back closes the preview and returns
    // to the visit.
    if (previewOpen) {
        BackHandler { vm.closePreview() }
        // The open preview may be the previous report rather than this
        // visit's own draft, so the title has to follow what is on screen.
        val previewFor by vm.previewFor.collectAsState()
        val previous by vm.previous.collectAsState()
        val prev = previous
        val onPrevious = prev != null && previewFor == prev.id && previewFor != v.id
        // The preview may be the filed copy of this visit's report.
        val onFiled = previewFor == vm.filedPreviewId(v.id)
        // The preview may be the report generated on another tablet.
        val onElsewhere = previewFor == vm.elsewherePreviewId(v.id)
        val title = when {
            onPrevious -> "Previous report  ·  ${ReportTokens.formatDate(prev!!.startedAt)}"
            onFiled -> "Sent to App Temp  ·  ${v.site.customerName.ifBlank { "Report" }}"
            onElsewhere -> "Generated on another tablet  ·  ${v.site.customerName.ifBlank { "Report" }}"
            else -> v.site.customerName.ifBlank { "Report preview" }
        }
        ReportPreviewScreen(
            vm = vm,
            title = title,
            onClose = { vm.closePreview() },
            previousReport = onPrevious,
            unit = v.unit.nickname,
            filedReport = onFiled,
            elsewhereReport = onElsewhere,
        )
        return
    }

    // Reviewing the Generex captures stands in for the editor the way the
    // report preview does, and is closed the same way.
    val generexOpen by vm.generexShots.open.collectAsState()
    if (generexOpen) {
        BackHandler { vm.generexShots.closeReview() }
        GenerexReviewScreen(vm, v)
        return
    }

    // The Generex card page replaces the editor the way the preview does.
    webPage?.let { url ->
        // Back returns to the visit rather than leaving it for home.
        BackHandler { vm.closeWebPage() }
        DisposableEffect(Unit) { onDispose { vm.setNavigating(false) } }
        val tag = when {
            "/bacs/" in url -> "Generex BACS battery status"
            "" in url -> "Generex UPS status"
            else -> "Generex card"
        }
        WebCaptureScreen(
            url = url,
            caption = tag,
            onCapture = { vm.saveWebCapture(it, tag) },
            onClose = { vm.closeWebPage() },
            badge = { DemoPill(vm) },
            factsFor = vm::webPageFacts,
        )
        return
    }

    // Offers Undo for the last string edit.
    val stringUndo by vm.stringUndo.collectAsState()
    LaunchedEffect(stringUndo) {
        val u = stringUndo ?: return@LaunchedEffect
        val result = snackbar.showSnackbar(
            message = u.message,
            actionLabel = "Undo",
            duration = SnackbarDuration.Long,
        )
        // Dismissed or timed out: clear the undo unless a newer one replaced it.
        if (result == SnackbarResult.ActionPerformed) vm.undoStringEdit()
        else if (vm.stringUndo.value == u) vm.dismissStringUndo()
    }

    val tabs = tabsFor(v.isPdu)
    Scaffold(
        topBar = { VisitHeader(vm, v) },
        snackbarHost = { AppSnackbar(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // It switches to a horizontally-scrolling row only when the tabs
            // plus their 16 dp gaps and margins can't fit at their 53 dp minimum.
            val s = ohmeeColors()
            val labelStyle = tabLabelStyle()
            // Each tab is selectable with the Tab role so accessibility
            // services announce it as a tab along with its selected state.
            val tabItem: @Composable (Int, Modifier) -> Unit = { i, modifier ->
                val (label, icon) = tabs[i]
                val selected = tab == i
                val tint = if (selected) s.cyan else s.textMuted
                Column(
                    modifier.height(67.dp)
                        .selectable(selected, role = Role.Tab) { tab = i }
                        .padding(horizontal = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    Icon(icon, label, Modifier.size(20.dp), tint = tint)
                    Spacer(Modifier.height(5.dp))
                    Column(
                        Modifier.width(IntrinsicSize.Max).widthIn(min = 53.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(label, color = tint, maxLines = 1, style = labelStyle)
                        Spacer(Modifier.height(10.dp))
                        Box(
                            Modifier.fillMaxWidth().height(2.dp)
                                .background(if (selected) s.cyan else Color.Transparent)
                        )
                    }
                }
            }
            // The full-width rule running beneath the tab row, behind the 2-dp
            // active indicator, both layouts.
            val rule: @Composable () -> Unit = {
                HorizontalDivider(thickness = 1.dp, color = s.tabRowRule)
            }

            BoxWithConstraints {
                val measurer = rememberTextMeasurer()
                val density = LocalDensity.current
                val needed = remember(labelStyle, density, tabs) {
                    var sum = 0
                    tabs.forEach { (label, _) ->
                        val text = measurer.measure(label, labelStyle, maxLines = 1).size.width
                        sum += maxOf(text, density.roundToPx(53.dp)) +
                            density.roundToPx(16.dp)
                    }
                    sum + density.roundToPx(32.dp)
                }
                if (density.roundToPx(maxWidth) < needed) {
                    PhoneTabStrip(tab, tabs.size, maxWidth, labelStyle, rule, tabItem)
                } else {
                    // Wide enough: the tabs spread across the row with the
                    // rule beneath.
                    Column(Modifier.fillMaxWidth().background(s.tabRow)) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp).selectableGroup(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            tabs.indices.forEach { i -> tabItem(i, Modifier) }
                        }
                        rule()
                    }
                }
            }

            // The visit's next step, one line; tapping it opens the tab it is done on.
            val next by vm.nextStep.collectAsState()
            next?.let { (what, at) ->
                Text(what, Modifier.fillMaxWidth().clickable { at?.let { tab = it } }.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = s.textMuted, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            }

            Crossfade(
                targetState = tab,
                modifier = Modifier.fillMaxSize(),
                animationSpec = tween(180),
                label = "tab",
            ) { t ->
                VisitTabContent(t, vm, v)
            }
        }
    }
}

/** A length in whole pixels at this density. */
private fun Density.roundToPx(dp: Dp): Int = dp.roundToPx()

/** The tab label style, shared by the strip's width-measuring pass and the
 *  label text. */
@Composable
private fun tabLabelStyle(): TextStyle = MaterialTheme.typography.labelMedium
    .copy(fontSize = 13.sp, lineHeight = 16.sp)

/** The visit's top bar: back, the site and unit lines, the demo pill and the
 *  Ask button. */
@Composable
private fun VisitHeader(vm: AppViewModel, v: Visit) {
    val s = ohmeeColors()
    val light = DesignTokens.Dark.text
    val muted = DesignTokens.Dark.textMuted
    Row(Modifier.testTag("visit-top-bar").fillMaxWidth().background(s.visitTopBar)
        .statusBarsPadding()
        // A minimum height, so the bar can grow with its content.
        .heightIn(min = 80.dp)
        .padding(start = 12.dp, top = 8.dp, end = 19.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { vm.saveAndSend(); vm.goHome() }) {
            Icon(OhmeeIcons.ArrowLeft, "Back", tint = light)
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(v.site.customerName.ifBlank { "Visit" }, color = light,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1, style = MaterialTheme.typography.titleMedium
                    .copy(fontSize = 20.sp, lineHeight = 24.sp))
            val unitLine = listOf(
                v.unit.nickname,
                // Make, series and model together, not just the series.
                fullModel(v.unit.make, v.unit.series, v.unit.model),
            ).filter { it.isNotBlank() }.joinToString("")
            if (unitLine.isNotBlank()) Text(unitLine, color = muted,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
                style = MaterialTheme.typography.bodySmall
                    .copy(fontSize = 13.sp, lineHeight = 17.sp))
            // Under the site and unit lines, on every tab.
            OfficeLineView(vm)
        }
        DemoPill(vm)
        Spacer(Modifier.width(4.dp))
        Box(Modifier.size(48.dp).clip(CircleShape)
            .clickable(role = Role.Button, onClick = { vm.openAsk() }),
            contentAlignment = Alignment.Center) {
            Box(Modifier.size(38.dp).border(1.5.dp, s.cyan, CircleShape),
                contentAlignment = Alignment.Center) {
                Icon(OhmeeIcons.MessageSquare, "Ask about this visit",
                    modifier = Modifier.size(20.dp), tint = s.cyan)
            }
        }
    }
}

/** Full product model from make, series and model, each part trimmed and
 *  kept once, compared ignoring case. */
fun fullModel(make: String, series: String, model: String): String {
    val seen = mutableListOf<String>()
    for (part in (make.split(*charArrayOf()) + series.split(*charArrayOf()) + model.split(*charArrayOf())).map { it.trim() }) {
        if (part.isEmpty()) continue
        if (seen.none { it.equals(part, ignoreCase = true) }) seen.add(part)
    }
    return seen.joinToString(" ")
}

/**
 * The phone fallback: swipeable tabs that settle on boundaries, never a cut tab.
 */
@Composable
private fun PhoneTabStrip(
    selected: Int,
    count: Int,
    viewWidth: Dp,
    labelStyle: TextStyle,
    divider: @Composable () -> Unit,
    tab: @Composable (Int, Modifier) -> Unit,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val widest = remember(labelStyle, density) {
        TABS.maxOf { (label, _) ->
            maxOf(measurer.measure(label, labelStyle, maxLines = 1).size.width, density.roundToPx(53.dp))
        }
    }
    val viewPx = density.roundToPx(viewWidth)
    val k = (viewPx / (widest + density.roundToPx(32.dp)).coerceAtLeast(1)).coerceIn(1, count)
    val tabPx = viewPx / k
    val tabW = density.run { tabPx.toDp() }
    fun startOf(i: Int) = (i - 1).coerceIn(0, count - k)

    val scroll = rememberScrollState(startOf(selected) * tabPx)
    LaunchedEffect(selected, tabPx) { scroll.animateScrollTo(startOf(selected) * tabPx) }

    // Flings settle on a tab boundary: a slow release snaps to the nearer
    // one, a fast one moves a whole tab in its direction.
    val snap = remember(scroll, tabPx) {
        object : SnapLayoutInfoProvider {
            override fun calculateSnapOffset(velocity: Float): Float {
                val at = scroll.value.toFloat()
                val below = floor(at / tabPx) * tabPx
                val target = when {
                    abs(velocity) < 300f ->
                        if (at - below < tabPx / 2f) below else below + tabPx
                    velocity > 0f -> below + tabPx
                    else -> below
                }
                return target.coerceIn(0f, scroll.maxValue.toFloat()) - at
            }
            override fun calculateApproachOffset(velocity: Float, decayOffset: Float): Float = 0f
        }
    }

    // The fade sits over the strip's own background, so it recedes into it
    // instead of lighting up the edges of the content.
    val surface = ohmeeColors().tabRow
    val clear = Color.Transparent
    val fadeWidth = 16.dp
    Column(Modifier.fillMaxWidth().background(surface)) {
        Row(
            // Edge fades show there is more to scroll on that side.
            Modifier
                .fillMaxWidth()
                .drawWithContent {
                    drawContent()
                    val fadePx = fadeWidth.toPx()
                    if (scroll.value > 0) {
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(surface, clear), startX = 0f, endX = fadePx,
                            ),
                            size = Size(fadePx, size.height),
                        )
                    }
                    if (scroll.value < scroll.maxValue) {
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(clear, surface),
                                startX = size.width - fadePx, endX = size.width,
                            ),
                            topLeft = Offset(size.width - fadePx, 0f),
                            size = Size(fadePx, size.height),
                        )
                    }
                }
                .horizontalScroll(scroll, flingBehavior = rememberSnapFlingBehavior(snap))
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            repeat(count) { i -> Box(Modifier.width(tabW)) { tab(i, Modifier.fillMaxWidth()) } }
        }
        divider()
    }
}

/** Each tab's body, reported to PerfScreen under the tab's name. */
@Composable
private fun VisitTabContent(tab: Int, vm: AppViewModel, v: Visit) {
    val name = tabsFor(v.isPdu).getOrNull(tab)?.first ?: "tab $tab"
    PerfScreen("Visit, $name")
    when (tab) {
        0 -> OverviewTab(vm, v)
        1 -> PhotosTab(vm, v)
        2 -> if (v.isPdu) PdusTab(vm, v) else BatteriesTab(vm, v)
        3 -> if (v.isPdu) PduReadingsTab(vm, v) else ParametersTab(vm, v)
        4 -> ChecklistTab(vm, v)
        5 -> NotesTab(vm, v)
        6 -> ReportTab(vm, v)
    }
}
