/*
 * Turns a visit's stored AI review and the reviewer's live run state into an AiReviewView, then
 * draws it as an expandable card. aiReviewView chooses the case, aiReviewStatus maps that case to
 * the header pill, and the two AiReviewCard overloads render it. The view-model overload collects
 * the reviewer's runs map, looks up this visit by id and passes the view and the retry and
 * generate callbacks to the stateless overload. The stateless overload keeps only the expanded
 * flag, and IssueBox draws one finding.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentania.upspm.core.time.Stamps
import com.rentania.upspm.core.visit.AiReviewIssue
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ReviewRun
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.ButtonKind
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.ui.OhmeeIcons
import com.rentania.upspm.ui.PillTone
import com.rentania.upspm.ui.TagPill
import com.rentania.upspm.ui.hapticClick
import com.rentania.upspm.ui.ohmeeColors
import com.rentania.upspm.ui.ohmeeCorner

// The "AI review" card: every finding is shown, nothing filtered. A result made for an older report shows as out-of-date
// instead of a fresh finding. Left offline it is one tap to run again.
const val AI_REVIEWING = "Reviewing..."
const val AI_STALE = "For an earlier version of the report"
const val AI_CLEAN = "No problems found"
const val AI_OFFLINE = "Could not review (offline)"
const val AI_FAILED = "Failed, try again"
const val AI_REPORT_OLDER = "Generate again first, the report on this tablet is older than your changes."

// The pill beside the title, states in plain words.
fun aiReviewStatus(view: AiReviewView): Pair<String, PillTone> = when (view) {
    is AiReviewView.Clean -> if (view.stale) "Out of date" to PillTone.Amber else "No issues" to PillTone.Green
    is AiReviewView.Issues -> if (view.stale) "Out of date" to PillTone.Amber else {
        // A stale result has already returned "Out of date" above, so the count only shows for a
        // current review. Two findings, one of them "red", give "2 issues" with a Red pill. A
        // single amber finding gives "1 issue" with an Amber pill.
        val n = view.issues.size
        // Severity must match the exact string "red". Any other value counts as amber here, in the
        // sort in aiReviewView and in IssueBox.
        val red = view.issues.any { it.severity == "red" }
        "$n issue${if (n == 1) "" else "s"}" to (if (red) PillTone.Red else PillTone.Amber)
    }
    // These cases are singletons, so they are matched by equality without `is`. Failed carries a
    // message and needs the type check.
    AiReviewView.Reviewing -> "Reviewing..." to PillTone.Cyan
    AiReviewView.Offline -> "No signal" to PillTone.Amber
    is AiReviewView.Failed -> "Failed" to PillTone.Red
    AiReviewView.ReportOlder -> "Out of date" to PillTone.Amber
}

// Derive what the card shows from the live reviewer state and the stored result; null hides the card. A Stale run marks
// the stored result as made for an older version of the report.
fun aiReviewView(v: Visit, run: ReviewRun?): AiReviewView? {
    // A live run state takes precedence over the stored result. While a run is Reviewing, Offline,
    // Failed or ReportOlder, the stored review is ignored even if one exists.
    when (run) {
        ReviewRun.Reviewing -> return AiReviewView.Reviewing
        ReviewRun.Offline -> return AiReviewView.Offline
        is ReviewRun.Failed -> return AiReviewView.Failed(run.message)
        ReviewRun.ReportOlder -> return AiReviewView.ReportOlder // the report is behind this visit's changes
        // Both Stale and no entry at all fall through to the stored result. Stale only sets the
        // stale flag below.
        ReviewRun.Stale, null -> Unit
    }
    // With no stored review the card is hidden, even when the run is marked Stale.
    val stored = v.aiReview ?: return null
    val stale = run == ReviewRun.Stale
    // substringAfter returns the whole string when there is no '/'. So "a/b" shows as "b", and "b"
    // stays "b".
    val model = stored.model.substringAfter('/')
    // A blank server timestamp skips formatting and becomes "". orEmpty also turns a missing
    // formatted stamp into "".
    val stamp =
        stored.at
            .takeIf { it.isNotBlank() }
            ?.let { Stamps.fromServerShort(it) }
            .orEmpty()
    // Only non-blank parts are joined. A model "b" with stamp "" gives "b", both present give "b,
    // <stamp>", and both blank give "".
    val by = listOf(model, stamp).filter { it.isNotBlank() }.joinToString(", ")
    return if (stored.issues.isEmpty()) {
        AiReviewView.Clean(by, stale)
    } else {
        // sortedBy is stable, so red findings come first and all others keep their stored order.
        AiReviewView.Issues(stored.issues.sortedBy { if (it.severity == "red") 0 else 1 }, by, stale)
    }
}

@Composable
fun AiReviewCard(
    vm: AppViewModel,
    v: Visit,
    modifier: Modifier = Modifier,
) {
    // collectAsState re-runs this composable on every change to the runs map. A visit with no
    // entry in the map yields null here.
    val runs by vm.reportReviewer.runs.collectAsState()
    // When aiReviewView returns null, this returns before anything is emitted, so no card is drawn
    // at all.
    val view = aiReviewView(v, runs[v.id]) ?: return
    // Retry and generate are passed as callbacks so the stateless overload never touches the view
    // model. It can be driven directly with any AiReviewView.
    AiReviewCard(view, onRetry = vm::reviewAgain, modifier = modifier, onGenerate = { vm.generateReport(false) })
}

// The stateless body: collapsed by default; expanding reveals every finding and the advisory footnote.
@Composable
fun AiReviewCard(
    view: AiReviewView,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onGenerate: () -> Unit = {},
) {
    val co = ohmeeColors()
    val shape = MaterialTheme.shapes.large
    // The expanded flag is remembered without a key. It survives changes of view while the card
    // stays composed and starts collapsed again once the card leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // The chevron turns from 0 to 180 degrees over 320 ms, the same duration as the expand
    // animation below.
    val chev by animateFloatAsState(if (expanded) 180f else 0f, tween(320), label = "ai review chevron")

    androidx.compose.foundation.layout.Column(
        modifier
            .fillMaxWidth()
            .testTag("ai-review")
            .clip(shape)
            .background(co.panel)
            .border(1.dp, co.cardEdge, shape)
            .padding(vertical = 8.dp),
    ) {
        // The whole header row is the tap target, with a 48 dp minimum height. Each tap toggles
        // expanded through hapticClick.
        androidx.compose.foundation.layout.Row(
            Modifier
                .fillMaxWidth()
                .testTag("ai-review-head")
                .clickable(role = Role.Button, onClick = hapticClick { expanded = !expanded })
                .defaultMinSize(minHeight = 48.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(OhmeeIcons.sparkles, null, Modifier.size(20.dp), tint = co.violet)
            Text(
                "AI review",
                Modifier.weight(1f),
                color = co.text,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold),
            )
            // The pill is computed from the view regardless of the expanded flag, so the status
            // stays visible while collapsed.
            val (status, tone) = aiReviewStatus(view)
            TagPill(status, tone, Modifier.testTag("ai-review-status"))
            Icon(
                OhmeeIcons.chevronDown,
                if (expanded) "Collapse" else "Expand",
                Modifier
                    .size(20.dp)
                    .graphicsLayer { rotationZ = chev },
                tint = co.textMuted,
            )
        }
        // Opening fades and expands over 320 ms, and closing fades and shrinks over a shorter 200
        // ms.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn(tween(320)) + expandVertically(tween(320)),
            exit = fadeOut(tween(200)) + shrinkVertically(tween(200)),
        ) {
            androidx.compose.foundation.layout.Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only Clean and Issues carry a stale flag. Every other case counts as not stale,
                // so this banner appears only above an out-of-date result.
                val stale = (view as? AiReviewView.Clean)?.stale == true || (view as? AiReviewView.Issues)?.stale == true
                if (stale) {
                    androidx.compose.foundation.layout.Row(
                        Modifier.testTag("ai-review-stale"),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(OhmeeIcons.circleAlert, null, Modifier.size(18.dp), tint = co.amber)
                        Text(
                            "For an earlier version of the report. The report has changed since this review.",
                            Modifier.weight(1f),
                            color = co.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Each state draws its own body. Offline and Failed offer onRetry, and ReportOlder
                // offers onGenerate instead, because a review must wait for a newer report.
                when (view) {
                    AiReviewView.Reviewing -> {
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = co.cyan,
                                strokeWidth = 2.dp,
                            )
                            Text(
                                AI_REVIEWING,
                                color = co.text,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    is AiReviewView.Clean -> {
                        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(OhmeeIcons.circleCheck, null, Modifier.size(18.dp), tint = co.green)
                            Text(
                                AI_CLEAN,
                                color = co.text,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                    is AiReviewView.Issues -> {
                        androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            view.issues.forEach { IssueBox(it) }
                        }
                    }
                    AiReviewView.Offline -> {
                        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(OhmeeIcons.wifi, null, Modifier.size(18.dp), tint = co.amber)
                            Text(
                                AI_OFFLINE,
                                color = co.text,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                            )
                        }
                        OhmeeButton("Review again", onRetry, kind = ButtonKind.Secondary, icon = OhmeeIcons.refreshCw, full = true)
                    }
                    AiReviewView.ReportOlder -> {
                        androidx.compose.foundation.layout.Row(
                            Modifier.testTag("ai-review-report-older"),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(OhmeeIcons.circleAlert, null, Modifier.size(18.dp), tint = co.amber)
                            Text(
                                AI_REPORT_OLDER,
                                Modifier.weight(1f),
                                color = co.text,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                            )
                        }
                        OhmeeButton("Generate", onGenerate, kind = ButtonKind.Secondary, icon = OhmeeIcons.refreshCw, full = true)
                    }
                    is AiReviewView.Failed -> {
                        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(OhmeeIcons.circleAlert, null, Modifier.size(18.dp), tint = co.amber)
                            androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                                Text(
                                    AI_FAILED,
                                    color = co.text,
                                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                                )
                                // A blank message shows only the headline.
                                if (view.message.isNotBlank()) {
                                    // The message gets its first character upper-cased and a full
                                    // stop appended, so "timeout" shows as "Timeout.".
                                    Text(view.message.replaceFirstChar { it.uppercase() } + ".", color = co.textMuted, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        OhmeeButton("Review again", onRetry, kind = ButtonKind.Secondary, icon = OhmeeIcons.refreshCw, full = true)
                    }
                }
                // Advisory footnote, naming who reviewed it when there is a result.
                val by = (view as? AiReviewView.Clean)?.by ?: (view as? AiReviewView.Issues)?.by
                val footBy = if (by != null) " Reviewed by $by." else ""
                // The footnote shows in every state. It adds "Reviewed by ..." only for Clean and
                // Issues, since only those cases carry a by value.
                Text(
                    "Advisory only: it checks the report against today's data and the last report, and never changes either.$footBy",
                    color = co.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// One finding, boxed in the severity tint: the plain-language problem, then the quoted phrase from the report.
@Composable
private fun IssueBox(issue: AiReviewIssue) {
    val co = ohmeeColors()
    // The same exact "red" check as in aiReviewStatus picks both the border tint and the icon.
    val red = issue.severity == "red"
    val tint = if (red) co.red else co.amber
    // The test tag embeds the raw severity string, so a finding with severity "red" gets the tag
    // ai-issue-red.
    androidx.compose.foundation.layout.Column(
        Modifier
            .fillMaxWidth()
            .testTag("ai-issue-${issue.severity}")
            .border(1.5.dp, tint, ohmeeCorner)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The content description carries the severity for screen readers, because the border
            // tint alone is visual.
            Icon(
                if (red) OhmeeIcons.triangleAlert else OhmeeIcons.circleAlert,
                if (red) "Red" else "Amber",
                Modifier.size(18.dp),
                tint = tint,
            )
            Text(issue.problem, Modifier.weight(1f), color = co.text, style = MaterialTheme.typography.bodyMedium)
        }
        // A blank quote is left out entirely rather than drawn as an empty pair of quotation
        // marks.
        if (issue.quote.isNotBlank()) {
            // The 26 dp start padding equals the 18 dp icon plus the 8 dp row spacing, which lines
            // the quote up under the problem text.
            Text(
                "“${issue.quote}”",
                Modifier.padding(start = 26.dp),
                color = co.textMuted,
                style = MaterialTheme.typography.bodySmall.copy(fontStyle = FontStyle.Italic),
            )
        }
    }
}
