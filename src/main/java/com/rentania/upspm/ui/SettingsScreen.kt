/*
 * Shows the settings screen, where the technician edits a local draft of the stored settings and
 * commits it with Save. The text fields and the AI switch are held in remembered copies seeded
 * from vm.settings, and they reach the view model only when the Save button passes them all to
 * saveSettings and then goes home. Back navigation skips that call. The haptics, daylight and
 * larger-controls switches are outside the draft and assign to the settings object directly. Demo
 * mode, AI status, USB devices and update state are collected from view-model flows, so those
 * parts redraw whenever the view model emits.
 */
package com.rentania.upspm.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.rentania.upspm.TcColors
import com.rentania.upspm.ui.tabs.SoundMeterCalibration

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: AppViewModel, snackbar: SnackbarHostState) {
    // System back goes home without calling saveSettings, so unsaved edits to the draft fields
    // below are dropped.
    BackHandler { vm.goHome() }
    // Short alias for the settings object. The drafts are copied from it once, and the three
    // display switches further down assign to it directly.
    val s = vm.settings
    // Collected as Compose state so the status line in the AI section recomposes whenever the view
    // model publishes a new AI state.
    val ai by vm.ai.collectAsState()
    // remember has no key, so each draft keeps the value read on first composition. A change made
    // to the settings elsewhere while this screen stays composed does not show up in these fields.
    var key by remember { mutableStateOf(s.openRouterKey) }
    var enabled by remember { mutableStateOf(s.aiEnabled) }
    var textModel by remember { mutableStateOf(s.textModel) }
    var visionModel by remember { mutableStateOf(s.visionModel) }
    var tech by remember { mutableStateOf(s.technicianName) }
    var serverUrl by remember { mutableStateOf(s.serverUrl) }
    var serverToken by remember { mutableStateOf(s.serverToken) }

    // The Save button sits in bottomBar so it stays in view while the content above scrolls.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onClick = { vm.goHome() }) { TcIcon(ic_back) } },
                actions = { DemoPill(vm) },
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.background) {
                // Passes all seven draft values in one call, then leaves. This is the only path by
                // which the draft fields, the AI switch included, reach the view model.
                GlowButton(
                    onClick = {
                        vm.saveSettings(key, enabled, textModel, visionModel, tech, serverUrl, serverToken)
                        vm.goHome()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .navigationBarsPadding(),
                ) { Text("Save") }
            }
        },
        snackbarHost = { AppSnackbar(snackbar) },
    ) { pad ->
        val demo by vm.demo.collectAsState()
        // The Scaffold padding is applied before fillMaxSize and scrolling, so the content starts
        // below the top bar and ends above the Save bar. The 16 dp padding sits inside the scroll
        // area and scrolls with the content.
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The card's accent is amber while demo mode is on and null otherwise, matching the
            // amber "On" pill beside the title.
            TcCard(accent = if (demo) TcColors.amber else null) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Demo mode", style = MaterialTheme.typography.titleMedium)
                        if (demo) Pill("On", TcColors.amber, true)
                    }
                    // The description switches between telling what demo mode has loaded and what
                    // entering it would load. Both versions say reports use a neutral template and
                    // nothing is sent to the server.
                    Text(
                        if (demo) "A sample customer (Northgate Data Center) is on this phone: three past visits, today's visit with strings, readings and photos, a work order and history. Reports use a neutral template and nothing is sent to the server."
                        else "Show the app on a sample customer with no real data: past visits, today's visit with strings, readings and photos, a work order and history. Reports print on a neutral template; nothing is sent to the server.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Only one button shows: leave while demo is on, enter while it is off.
                    if (demo) TcOutlinedButton({ vm.leaveDemo() }) { Text("Leave demo mode") }
                    else GlowButton({ vm.enterDemo() }) { Text("Try demo mode") }
                }
            }

            // The technician name is part of the draft and is passed on only by Save.
            Field("Technician name", tech, { tech = it },
                hint = "Pre-fills Lead engineer on new visits")

            SectionTitle("Office server")
            Text(
                "Scan your setup code from the office (the QR scanner on the home screen reads it) " +
                    "and this section fills itself in. Sync downloads every unit and its last visit so " +
                    "QR scans and pre-fill work offline; Upload sends a finished visit to the server.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The server address, like the other drafts, is passed on only when Save is pressed.
            Field("Server address", serverUrl, { serverUrl = it })
            // PasswordVisualTransformation masks the token on screen only. The draft still holds
            // the plain text that Save passes on.
            OutlinedTextField(
                value = serverToken,
                onValueChange = { serverToken = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Access token") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )

            SectionTitle("AI")
            Text(
                "Reads the numbers off display photos and writes the service notes. It runs through the " +
                    "office server, so there is nothing to set up; every result is shown for you to accept.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This switch changes only the draft flag, so turning AI on or off goes through
                // Save. The switches in the Buttons and Screen sections, by contrast, write at
                // once.
                Switch(checked = enabled, onCheckedChange = { enabled = it }, colors = tcSwitchColors())
                Text("Use AI when online")
            }
            // Key and model fields stay hidden until the technician opens them
            var advanced by remember { mutableStateOf(false) }
            // advanced is remembered without a key and starts false, so the key and model fields
            // are hidden each time the screen is first composed. Hiding them keeps their draft
            // values, and Save still passes those on.
            TextButton(onClick = { advanced = !advanced }) {
                Text(if (advanced) "Hide office settings" else "Office settings")
            }
            if (advanced) {
                OutlinedTextField(
                    value = key, onValueChange = { key = it },
                    label = { Text("OpenRouter key (fallback: the office server has one)") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Field("Text model", textModel, { textModel = it })
                Field("Vision model (photos)", visionModel, { visionModel = it })
            }
            // Built from four parts of the AI state: online or offline, whether AI is ready, the
            // queued count, and the last error, which is appended only when it is not blank. For
            // example, online, ready, 2 queued and no error reads "Status: online, AI on, 2
            // queued".
            Text(
                "Status: ${if (ai.online) "online" else "offline"}, ${if (ai.ready) "AI on" else "AI off (set the server first)"}, ${ai.pending} queued${if (ai.lastError.isNotBlank()) ", last error: ${ai.lastError}" else ""}",
                style = MaterialTheme.typography.bodySmall,
            )

            SectionTitle("IBEX-Pro cable")
            // Collected as state, so the line below redraws whenever the view model publishes a
            // new device list.
            val usbDevices by vm.usbDevices.collectAsState()
            // An empty list gives a fixed message. Otherwise the entries are joined with "; ", so
            // two devices show as "USB devices seen: A; B".
            Text(
                if (usbDevices.isEmpty()) "No USB device seen right now." else "USB devices seen: ${usbDevices.joinToString("; ")}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "The tester's cable shows as 0403:6001 (FTDI). If the tester only appears with its power " +
                    "off, plug it in, switch it on, and read this line again: a different id here tells the " +
                    "office what the powered tester looks like.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Calls refreshUsb. What the text above shows comes only from the usbDevices flow, not
            // from this call's return.
            OutlinedButton({ vm.refreshUsb() }, shape = TcButtonShape) { Text("Look for USB devices") }

            SectionTitle("Buttons")
            // Unlike the draft fields, this switch assigns s.haptics on every change without
            // waiting for Save. The local variable only keeps the switch itself redrawn.
            var haptics by remember { mutableStateOf(s.haptics) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Switch(checked = haptics,
                    onCheckedChange = { haptics = it; s.haptics = it },
                    colors = tcSwitchColors())
                Text("Click under every button")
            }
            Text(
                "A short buzz from the phone's vibrator when a button is pressed, so a press in gloves is felt.",
                style = MaterialTheme.typography.bodySmall,
            )

            SectionTitle("Screen")
            // Same pattern as haptics: local state drives the switch, and each change is assigned
            // to the settings object at once.
            var daylight by remember { mutableStateOf(s.daylight) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The message tells the technician the theme applies on the next app start, not on
                // this screen.
                Switch(checked = daylight, onCheckedChange = {
                    daylight = it
                    s.daylight = it
                    vm.showMessage("Daylight mode ${if (it) "on" else "off"}: it applies when you next open the app")
                }, colors = tcSwitchColors())
                Text("Daylight mode")
            }
            Text(
                "A pale screen for bright rooms and outdoor cabinets, where the dark one washes out.",
                style = MaterialTheme.typography.bodySmall,
            )

            // Written immediately like daylight, with the same next-start notice. The description
            // below puts the size change at about 15 percent.
            var large by remember { mutableStateOf(s.largeControls) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Switch(checked = large, onCheckedChange = {
                    large = it
                    s.largeControls = it
                    vm.showMessage("Larger controls ${if (it) "on" else "off"}: it applies when you next open the app")
                }, colors = tcSwitchColors())
                Text("Larger text and buttons")
            }
            Text(
                "Everything about 15 percent bigger, for gloves and for reading at arm's length.",
                style = MaterialTheme.typography.bodySmall,
            )

            SectionTitle("Sound meter calibration")
            // The calibration block receives the settings object itself, not a draft copy, so it
            // is outside the Save flow here.
            SoundMeterCalibration(s)

            SectionTitle("App version")
            Text("This phone has version 262.")
            // Both update values are collected as state. The status text appears only when it is
            // not blank, and it is amber when an update is available.
            val updateStatus by vm.updateStatus.collectAsState()
            val updateAvailable by vm.updateAvailable.collectAsState()
            if (updateStatus.isNotBlank()) {
                Text(
                    updateStatus,
                    color = if (updateAvailable) TcColors.amber else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The context is read during composition because the click handler below runs outside
            // composition and cannot read LocalContext itself.
            val context = LocalContext.current
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                OutlinedButton(onClick = { vm.checkForUpdate() }, shape = TcButtonShape) { Text("Check for update") }
                // Opens vm.apkUrl with an ACTION_VIEW intent, which Android hands to an app that
                // can open the address, normally the browser, as the note below says. The label
                // reads "Download update" only when an update is flagged.
                GlowButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(vm.apkUrl)))
                }) { Text(if (updateAvailable) "Download update" else "Download app") }
            }
            Text(
                "The download opens in the browser. Open the file when it finishes and allow the install; visits and settings stay.",
                style = MaterialTheme.typography.bodySmall,
            )

            SectionTitle("Performance")
            // The performance card takes the whole view model and is the last item in the
            // scrolling column.
            PerformanceCard(vm)
        }
    }
}
