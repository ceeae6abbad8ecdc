/*
 * Renders a visit's checklist as a scrolling list of item cards, with a summary header, a
 * mark-all-normal switch card and a report-note card. Counts come from the visit's entries matched
 * by item id to the unit's item list. The switch's preview comes from Checklist.markAllNormal with
 * the view model's earlier answers, and markAllWords turns these counts into the card's note.
 * Edits go through vm.update, and the switch only writes vm.markAllNormal. One LazyListState
 * drives the list, the phone-only fill-rest bar that appears once the mark-all card scrolls away,
 * and the wide-screen side rail, whose offset is read from the list's layout.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.ChecklistItem
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.ChipStyle
import com.rentania.upspm.ui.ChoiceChip
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.ui.OhmeeField
import com.rentania.upspm.ui.OhmeeIcons
import com.rentania.upspm.ui.PageTitle
import com.rentania.upspm.ui.ohmeeColors
import com.rentania.upspm.ui.ohmeePagePadding

/** Title of the mark-all card. */
const val TITLE = "There are no items requiring attention."

/**
 * Checklist tab - one card per report checklist item with a comment field and a
 * flag-for-attention toggle, with a summary header and the mark-all-normal card.
 */
@Composable
fun ChecklistTab(vm: AppViewModel, v: Visit) {
    // Only items in the unit's list are counted, so entries for other ids never affect the header.
    // A comment of only spaces counts as blank. For example, 10 items with 7 commented gives
    // completed = 7 and blank = 3.
    val checkItems = Checklist.itemsFor(v.unit)
    val byId = v.checklist.associateBy { it.itemId }
    val completed = checkItems.count { !byId[it.id]?.comment.isNullOrBlank() }
    val flagged = checkItems.count { byId[it.id]?.flagged == true }
    val blank = checkItems.size - completed

    // Earlier answers only count while they belong to this visit.
    val earlier by vm.checklistEarlier.collectAsState()
    // Earlier answers arrive as a pair of visit id and answers. A null pair, or one for another
    // visit, falls back to an empty Earlier so answers never carry across visits.
    val held = earlier?.takeIf { it.first == v.id }?.second ?: Checklist.Earlier()
    // Preview of what turning the switch on would fill; its count, blank and carried parts feed
    // the note and the fill-rest bar.
    val onNormal = Checklist.markAllNormal(v.checklist, v.unit, held)
    // Entries holding a beforeNormal value are the ones the switch has already written; that value
    // is what turning it off restores.
    val savedToday = v.checklist.filter { it.beforeNormal != null }
    // True when the preview has nothing left to fill.
    val verb = onNormal.count == 0
    // The switch shows on when the visit is marked all normal, or when any entry still holds a
    // beforeNormal value.
    val enabled = v.checklistAllNormal || savedToday.isNotEmpty()
    val flip: (Boolean) -> Unit = { vm.markAllNormal = it }

    // Read-modify-write one checklist entry on the open visit.
    fun set(id: String, f: (ChecklistEntry) -> ChecklistEntry) = vm.update { visit ->
        val m = visit.checklist.associateBy { it.itemId }.toMutableMap()
        // An item with no entry yet starts from a blank ChecklistEntry before f is applied, so the
        // first flag or keystroke creates it.
        m[id] = f(m[id] ?: ChecklistEntry(id))
        // Rebuilt in the unit's item order; items never touched get a blank entry.
        visit.copy(checklist = Checklist.itemsFor(visit.unit).map { m[it.id] ?: ChecklistEntry(it.id) })
    }

    // With any carried comment present, typed answers are judged against an empty Earlier.
    val from = if (v.checklist.any { it.carriedComment.isNotBlank() }) Checklist.Earlier() else held
    // Counts answers the user typed: non-blank, not written by the switch, and either matching
    // keptComment or no longer the carried text under the chosen Earlier. The markAllWords note
    // and the fill-rest bar's visibility read this count.
    val typed = v.checklist.count {
        it.comment.isNotBlank() && it.beforeNormal == null &&
            (it.keptComment == it.comment || !Checklist.stillCarried(it, from))
    }
    val dueBlank = onNormal.blank
    val dueCarried = onNormal.carried
    // Splits the switch's own writes by what they replaced: tickedBlank counts entries that were
    // empty before, and tickedCarried counts entries that held text.
    val tickedBlank = savedToday.count { it.beforeNormal.isNullOrBlank() }
    val tickedCarried = savedToday.count { !it.beforeNormal.isNullOrBlank() }
    // noNormal is non-zero only when the preview fills nothing and the switch has written nothing.
    // Then it is the number of items still without a comment; for example, 12 items with 9
    // commented gives 3.
    val words = markAllWords(
        typed = typed,
        blank = dueBlank,
        carried = dueCarried,
        markedBlank = tickedBlank,
        markedCarried = tickedCarried,
        noNormal = if (verb && savedToday.isEmpty()) blank else 0,
        on = enabled
    )
    val category = JobType.of(v)
    // Non-null only for positive or repair job types. It adds the not-printed note as the list's
    // first item and shifts the card indices counted in tail.
    val repair = category.takeIf { it.positive || it.repair }
    val pages = ohmeePagePadding()
    // The end padding, read for left-to-right layout, sets both the rail's inset and the fill-rest
    // bar's horizontal padding.
    val side = pages.calculateEndPadding(LayoutDirection.Ltr)
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().clipToBounds(),
    ) {
        // Widths under 600dp put the mark-all and report-note cards inline in the list; wider
        // screens show them in the side rail.
        val phone = maxWidth < 600.dp
        val one = rememberLazyListState()
        // The bar is offered only on phones, when something was typed and the preview still has
        // items to fill.
        val showFill = phone && typed > 0 && !verb
        // Key of the first item card; null when the unit has no items, and then the rail never
        // finds it.
        val top = checkItems.firstOrNull()?.id
        // Index of the first item card on wide screens: the header, plus the not-printed note when
        // present.
        val tail = 1 + (if (repair != null) 1 else 0)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = one,
            contentPadding = pages,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When present, the not-printed note is the list's first item.
            if (repair != null) item {
                NotPrintedNote(
                    if (repair.repair) "${repair.label}: the checklist is not printed on this report. Fill it in only for your own record."
                    else "${repair.label}: the checklist is not printed on this report; it ends at Action Required. Fill it in only for your own record.",
                )
            }
            item(key = "head") {
                ChecklistHeader(
                    completed = completed,
                    flagged = flagged,
                    total = checkItems.size,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
            }
            // On phones the mark-all and report-note cards sit in the list right after the header.
            if (phone) {
                item(key = "mark-all") { MarkAllCard(enabled, words, flip) }
                item(key = "report-note") { ReportNoteCard() }
            }
            // Item ids are used as LazyColumn keys, which must be unique, so each id may appear
            // only once in the unit's list.
            items(checkItems, key = { it.id }) { item ->
                ItemCard(
                    item = item,
                    e = byId[item.id] ?: ChecklistEntry(item.id),
                    onFlag = { set(item.id) { e -> e.copy(flagged = !e.flagged) } },
                    onComment = { text -> set(item.id) { e -> e.copy(comment = text) } },
                )
            }
            // Extra space at the end lets the last card scroll clear of the fill-rest bar.
            if (showFill) item(key = "fill-rest-room") {
                Spacer(Modifier.height(FillRestRoom))
            }
        }
        // True once the mark-all card has scrolled out of view.
        val away by remember(one) {
            // derivedStateOf makes readers recompose only when the mark-all card enters or leaves
            // the visible items, not on every scroll frame.
            derivedStateOf {
                one.layoutInfo.visibleItemsInfo.none { it.key == "mark-all" }
            }
        }
        // The bar is drawn over the bottom of the list, not inside it.
        if (showFill && away) {
            FillRestBar(
                left = onNormal.count,
                side = side,
                onFill = { flip(true) },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        if (!phone) {
            // Side rail on wide screens: it follows the first item card, sticks below the top
            // padding once that card has scrolled past, and waits below the viewport before it.
            val density = LocalDensity.current
            // Top content padding in pixels; the rail never rises above this line.
            val headerTop = with(density) { pages.calculateTopPadding().roundToPx() }
            // Rail height in pixels, measured by onSizeChanged. It is used to park the rail fully
            // below the viewport, where clipToBounds hides it.
            var rail by remember { mutableStateOf(0) }
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = side)
                    .width(RailWidth)
                    .onSizeChanged { rail = it.height }
                    .offset {
                        // The lambda form of offset reads layoutInfo during placement, so
                        // scrolling moves the rail without recomposing it.
                        val layout = one.layoutInfo
                        val split = layout.visibleItemsInfo.firstOrNull { it.key == top }
                        val first = layout.visibleItemsInfo.firstOrNull()?.index ?: 0
                        // For example, with headerTop 24 the rail sits at 300 when the first
                        // card's top is 300 px into the viewport. It stays at 24 once that card
                        // scrolls up past 24. It is parked below the viewport while only the
                        // header region shows.
                        val y = when {
                            split != null -> maxOf(split.offset - layout.viewportStartOffset, headerTop)
                            // A first visible index past the first card's index means that card
                            // has scrolled off the top, so the rail sticks at the header line.
                            first > tail -> headerTop
                            else -> layout.viewportSize.height + rail
                        }
                        IntOffset(0, y)
                    },
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                MarkAllCard(enabled, words, flip)
                ReportNoteCard()
            }
        }
    }
}

/** Title and explanatory note for the mark-all card. */
internal data class MarkAllWords(val title: String, val note: String)

/** Builds the mark-all card's note from how many items the switch would fill or has filled. */
internal fun markAllWords(
    typed: Int,
    blank: Int,
    carried: Int,
    markedBlank: Int,
    markedCarried: Int,
    noNormal: Int,
    on: Boolean = false,
): MarkAllWords {
    /**
     * reach is what the switch would fill now, and seen is what it has already filled. The
     * branches are tried in order: pending fills, then past fills, then the switch merely being
     * on, then items with no normal answer, then the fallback.
     */
    val reach = blank + carried
    val seen = markedBlank + markedCarried
    /**
     * For example, blank 2, carried 1 and typed 4 give "3 items left get their normal answer
     * (Good, Yes, No, None). The 4 you typed stay."
     */
    val update = if (reach > 0 && typed > 0) {
        "$reach item${if (reach == 1) " left gets its" else "s left get their"} normal answer " +
            "(Good, Yes, No, None). The $typed you typed ${if (typed == 1) "stays" else "stay"}."
    } else if (reach > 0) {
        "${markAllCounts(blank, carried)}${if (reach == 1) " gets its" else " get their"} normal " +
            "answer: Good, Yes, No, None. Anything typed today or flagged stays."
    } else if (seen > 0 && typed > 0) {
        "Filled $seen as normal; your $typed ${if (typed == 1) "stays" else "stay"}. Off puts " +
            "${if (seen == 1) "it" else "them"} back."
    } else if (seen > 0) {
        "${markAllCounts(markedBlank, markedCarried)} marked normal by the switch; read them " +
            "once. Off puts back what they held."
    } else if (on) {
        "On: the notes say there were no items requiring attention. Your typed answers stay."
    } else if (noNormal > 0) {
        "$noNormal item${if (noNormal == 1) " has" else "s have"} no normal answer to " +
            "give; type ${if (noNormal == 1) "it" else "them"}."
    } else {
        "Every item has a comment. On, the notes say there were no items requiring attention; " +
            "your answers stay."
    }
    /**
     * Only the note varies; the title is always TITLE.
     */
    return MarkAllWords(TITLE, update)
}

/**
 * Joins the non-zero parts with " and ", so (2, 1) gives "2 blank items and 1 carried from the
 * last report" and (1, 0) gives "1 blank item". Two zeros give an empty string, but callers reach
 * it only with a non-zero total.
 */
internal fun markAllCounts(blank: Int, carried: Int): String =
    listOfNotNull(
        blank.takeIf { it > 0 }?.let { "$it blank item${if (it == 1) "" else "s"}" },
        carried.takeIf { it > 0 }?.let { "$it carried from the last report" },
    ).joinToString(" and ")

/** The summary header: title, Completed / Flagged / Commented tiles and the progress bar. */
@Composable
private fun ChecklistHeader(completed: Int, flagged: Int, total: Int, modifier: Modifier = Modifier) {
    val c = ohmeeColors()
    // Share of items with a comment, rounded to the nearest percent.
    val pct = if (total == 0) 0 else (completed * 100 + total / 2) / total
    Column(modifier = modifier.fillMaxWidth()) {
        PageTitle("Checklist overview")
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            CountTile("$completed", "Completed", c.text, Modifier.weight(1f))
            CountTile("$flagged", "Flagged", c.amber, Modifier.weight(1f))
            CountTile("$pct%", "Commented", c.text, Modifier.weight(1f))
        }
        Spacer(Modifier.height(22.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Progress",
                modifier = Modifier.weight(1f),
                color = c.text,
                style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
            )
            Text(
                "$completed of $total",
                color = c.cyan,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium.copy(fontSize = 13.sp),
            )
        }
        Spacer(Modifier.height(8.dp))
        // completed counts only the unit's items, so the fraction stays between 0 and 1.
        val progress = if (total == 0) 0f else completed.toFloat() / total
        Row(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(c.progressTrack)
        ) {
            // The fill is skipped at zero; otherwise fillMaxWidth(progress) sizes it as that share
            // of the track.
            if (progress > 0f) Spacer(
                Modifier
                    .fillMaxWidth(progress)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(c.cyan)
            )
        }
    }
}

/**
 * A bordered tile with a bold value over a muted label. Callers pass a weighted modifier so the
 * three tiles share the row equally.
 */
@Composable
private fun CountTile(value: String, label: String, valueColor: Color, modifier: Modifier = Modifier) {
    val c = ohmeeColors()
    Column(
        modifier = modifier
            .clip(CardShape)
            .background(c.surface)
            .border(1.dp, c.progressTrack, CardShape)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            value,
            color = valueColor,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold),
        )
        Text(
            label,
            color = c.textMuted,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, lineHeight = 17.sp),
        )
    }
}

/**
 * Shared by every card and tile here, so clip and border follow the same corners.
 */
private val CardShape = RoundedCornerShape(12.dp)

/** One report checklist item: title row with a flag IconButton, then the comment field and quick picks. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ItemCard(
    item: ChecklistItem,
    e: ChecklistEntry,
    onFlag: () -> Unit,
    onComment: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The flag button and the comment field both report back through callbacks. The card holds no
    // state of its own and shows whatever entry it is given.
    val c = ohmeeColors()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(c.surface)
            .border(1.dp, c.progressTrack, CardShape)
            .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                item.text,
                color = c.text,
                style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp),
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 12.dp),
            )
            IconButton(onClick = onFlag, modifier = Modifier.size(48.dp)) {
                Icon(
                    if (e.flagged) OhmeeIcons.flag else OhmeeIcons.flagOff,
                    contentDescription = if (e.flagged) "Needs attention" else "Mark for attention",
                    modifier = Modifier.size(22.dp),
                    tint = if (e.flagged) c.amber else c.textMuted,
                )
            }
        }
        // Quick picks sit under the comment field; tapping one sets it as the comment.
        Column(Modifier.padding(end = 12.dp)) {
            OhmeeField(
                value = e.comment,
                onValueChange = onComment,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Add comment") },
            )
            if (item.quickPicks.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item.quickPicks.forEach { pick ->
                        val selected = e.comment.trim().equals(pick, ignoreCase = true)
                        ChoiceChip(pick, selected, { onComment(pick) }, style = ChipStyle.CyanTint)
                    }
                }
            }
        }
    }
}

/** Card with the mark-all-normal switch and a note on what it changes. */
@Composable
private fun MarkAllCard(
    on: Boolean, words: MarkAllWords, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier,
) {
    // The border turns thicker and cyan while the switch is on.
    val c = ohmeeColors()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(c.surface)
            .border(
                if (on) 1.5.dp else 1.dp,
                if (on) c.cyan else c.progressTrack,
                CardShape,
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(words.title,
                color = c.text,
                style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 10.dp),
            )
            // The switch holds no state here: checked always reflects the caller's value, and each
            // toggle is passed straight to onChange.
            Switch(
                checked = on,
                onCheckedChange = onChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = c.cyan,
                    checkedTrackColor = Color.Transparent,
                    checkedBorderColor = c.cyan,
                    checkedIconColor = Color.Transparent,
                    uncheckedThumbColor = c.textMuted,
                    uncheckedTrackColor = Color.Transparent,
                    uncheckedBorderColor = c.fieldEdge,
                    uncheckedIconColor = Color.Transparent,
                ),
            )
        }
        Text(
            words.note,
            color = c.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Bottom bar that fills the remaining items as normal; shown on narrow screens once the
 * mark-all card has scrolled away.
 */
@Composable
private fun FillRestBar(left: Int, side: Dp, onFill: () -> Unit, modifier: Modifier = Modifier) {
    // The opaque background keeps list content from showing through the bar, and the 1dp line
    // above separates it from the cards.
    val c = ohmeeColors()
    Column(modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        Spacer(Modifier.fillMaxWidth().height(1.dp).background(c.progressTrack))
        // left is the preview's count of items the switch would fill, shown in the label.
        OhmeeButton(
            label = "Fill the rest as normal ($left)",
            onClick = onFill,
            modifier = Modifier.padding(horizontal = side, vertical = 8.dp),
            full = true,
        )
    }
}

/** Explains how flagged items reach the report's checklist note. */
@Composable
internal fun ReportNoteCard(modifier: Modifier = Modifier) {
    // A fixed explanatory card with no inputs other than an optional modifier.
    val c = ohmeeColors()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(c.surface)
            .border(1.dp, c.progressTrack, CardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            OhmeeIcons.flag, null, Modifier.size(22.dp),
            tint = c.text.copy(alpha = 0.85f),
        )
        Spacer(Modifier.height(4.dp))
        Text("Report note",
            color = c.text,
            style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp))
        Text("Flag an item to list it in the report's checklist note.",
            color = c.textMuted,
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Fixed width of the wide-screen side rail holding the mark-all and report-note cards.
 */
private val RailWidth = 210.dp
private val RailGap = 16.dp

/** Space kept at the end of the list for the fill-rest bar. */
internal val FillRestRoom = 65.dp
