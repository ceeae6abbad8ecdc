/*
 * Shows a confirmation sheet for moving a report out of App Temp. The stateful sheet collects the
 * view model's move state, appears only while that state is open, and sends both dismissal and
 * Cancel to closeMove and Send to confirmMove. The stateless content splits the current path into
 * a file name and its folder, and shows the folder from App Temp onward. It then picks a phase
 * from the state: a spinner while loading, the target and a Send button once a folder is known
 * with no problem or while a move runs, and otherwise only any problem text and Cancel.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.ButtonKind
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.ui.OhmeeIcons
import com.rentania.upspm.ui.ohmeeColors

/**
 * The move-to-Service-Reports confirmation: shown before a temp report is
 * moved out of App Temp into the job's Service Reports folder. The current
 * location of the file is named, never assumed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoveReportSheet(vm: AppViewModel) {
    val st by vm.move.collectAsState()
    // Returning before the remember call means the sheet state leaves composition while closed, so
    // each reopening starts with fresh sheet state.
    if (!st.open) return
    // Skipping the partial state makes the sheet open fully expanded at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = vm::closeMove,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Scrolling and navigation-bar padding are added here, not inside MoveReportContent, so
        // the content can also be composed on its own with a plain modifier.
        MoveReportContent(
            m = st,
            onConfirm = vm::confirmMove,
            onClose = vm::closeMove,
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding(),
        )
    }
}

/** "…/App Temp/Customer/Profile" → "App Temp / Customer / Profile". */
private fun appTempLabel(folder: String): String {
    // The match ignores case and takes the first occurrence, e.g. "/sdcard/App Temp/Acme/Unit 4"
    // gives i = 7, and i + 10 skips the ten characters of "/App Temp/", leaving "Acme/Unit 4" and
    // the label "App Temp / Acme / Unit 4".
    val i = folder.indexOf("/App Temp/", ignoreCase = true)
    // Paths without the marker, including an empty folder or one ending in "/App Temp" with no
    // trailing slash, are shown unchanged.
    if (i < 0) return folder
    // tail starts after "/App Temp/" → "Customer/Profile"
    val tail = folder.substring(i + 10).trim('/').replace("/", " / ")
    return "App Temp / $tail"
}

@Composable
fun MoveReportContent(
    m: AppViewModel.MoveState,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = ohmeeColors()
    // For "a/b/report.pdf" this gives name "report.pdf" and where "a/b"; a path with no slash
    // becomes the whole name with an empty where.
    val name = m.current.substringAfterLast('/')
    val where = m.current.substringBeforeLast('/', "")
    Column(
        modifier = modifier.fillMaxWidth().padding(16.dp).testTag("move-sheet"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Send to Service Reports",
            color = c.text,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 17.sp, fontWeight = FontWeight.Bold,
            ),
        )
        // A blank current path hides the file line entirely.
        if (name.isNotBlank()) {
            Text(
                "$name\nNow in ${appTempLabel(where)}",
                color = c.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Problem text shows in every phase, above the spinner or the confirmation.
        if (m.problem.isNotBlank()) {
            Text(
                m.problem,
                color = c.amber,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.testTag("move-problem"),
            )
        }
        // Loading takes priority over the next branch, where && binds tighter than ||, so a
        // running move alone keeps the confirmation visible even with a blank folder or a problem.
        if (m.loading) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator(
                    color = c.cyan, strokeWidth = 2.dp,
                    modifier = Modifier.size(20.dp),
                )
                Text(
                    "Asking the server for the job folder.",
                    color = c.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (m.folder.isNotBlank() && m.problem.isBlank() || m.working) {
            // While the move is running, the target stays shown even if a problem appears.
            Text(
                "Send this report to ${AppViewModel.serviceReportsLabel(m.folder)}? The checklist goes with it.",
                color = c.text,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("move-confirm"),
            )
            Text(
                "It leaves App Temp. The folder is made if it is not there yet. A file of the same name there is never replaced; the report gets a free name instead. View report, delete and any later revision follow it.",
                color = c.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Disabling the button while working stops this button from calling confirmMove a
                // second time during a move.
                OhmeeButton(
                    if (m.working) "Sending" else "Send",
                    onConfirm,
                    kind = ButtonKind.Primary,
                    icon = OhmeeIcons.folder,
                    enabled = !m.working,
                    modifier = Modifier.testTag("move-send"),
                )
                if (m.working) {
                    CircularProgressIndicator(
                        color = c.cyan, strokeWidth = 2.dp,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }

        // Cancel stays enabled in every phase, including mid-move, and calls the same closeMove as
        // dismissing the sheet.
        OhmeeButton("Cancel", onClose, kind = ButtonKind.Quiet, full = true)
    }
}
