package com.rentania.upspm.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/**
 * Quick capture: the tablet's camera app takes one picture after another straight into [dir],
 * each handed to [onShot], until a picture is cancelled or capture is stopped. A picture whose
 * result never comes back stays in [dir] and is recovered as a stray photo.
 */
@Composable
fun InAppCamera(dir: File, onShot: (File) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    var pending by remember { mutableStateOf<File?>(null) }
    var taken by remember { mutableIntStateOf(0) }
    var noCamera by remember { mutableStateOf(false) }
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pending ?: return@rememberLauncherForActivityResult
        if (ok && file.length() > 0) {
            onShot(file)
            taken++
        } else {
            file.delete()
            onClose()
        }
    }
    // The camera opens again after every picture that lands; the name has the shape of the
    // visit's own photos, so a lost result is found as a stray.
    LaunchedEffect(taken) {
        val file = File(dir, "p" + UUID.randomUUID().toString().replace("-", "").take(8) + ".jpg")
        pending = file
        noCamera = runCatching {
            capture.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
        }.isFailure
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
                content = InAppCameraLabels.stopIcon)
            Column(Modifier.align(Alignment.Center).padding(24.dp), Arrangement.spacedBy(16.dp), Alignment.CenterHorizontally) {
                Text(
                    when {
                        noCamera -> "This tablet has no camera app."
                        taken == 1 -> "1 photo taken"
                        else -> "$taken photos taken"
                    },
                    color = Color.White,
                )
                if (noCamera) Button(onClick = onClose, content = InAppCameraLabels.close)
            }
        }
    }
}
