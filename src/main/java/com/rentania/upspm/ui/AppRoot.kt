package com.rentania.upspm.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import com.rentania.upspm.ui.tabs.MoveReportSheet
import kotlinx.coroutines.launch

/**
 * The app's shell: the home screen, the visit editor for the open visit, or Settings, with the
 * shared-picture picker, the Move sheet and the messages over them. It takes the activity's own
 * view model.
 */
@Composable
fun AppRoot() {
    val activity = LocalContext.current as ComponentActivity
    val vm = remember(activity) { ViewModelProvider(activity)[AppViewModel::class.java] }
    val current by vm.current.collectAsState()
    val settingsOpen by vm.settingsOpen.collectAsState()
    val message by vm.message.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Each message shows once; the next one waits for it. The snackbar runs in the screen's scope,
    // so clearing the message does not cancel it.
    LaunchedEffect(message) {
        val text = message ?: return@LaunchedEffect
        vm.messageShown()
        scope.launch { snackbar.showSnackbar(text) }
    }

    Box(Modifier.fillMaxSize()) {
        when {
            settingsOpen -> {
                BackHandler { vm.goHome() }
                PerfScreen("Settings")
                SettingsScreen(vm, snackbar)
            }
            current != null -> VisitEditorScreen(vm, snackbar)
            else -> {
                PerfScreen("Home")
                HomeScreen(vm, snackbar)
                UpdateBannerCard(vm, Modifier.align(Alignment.BottomCenter))
            }
        }
        SharedPicker(vm)
        MoveReportSheet(vm)
    }
}
