package com.rentania.upspm.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentania.upspm.TcColors

/**
 * The update banner shows only when the server's version code is newer than
 * both the installed version code and the last dismissed one.
 */
object UpdateBanner {
    /**
     * Server 12, installed 11, dismissed 12 stays hidden until the server reports 13.
     */
    fun shouldShowUpdateBanner(serverCode: Int, mine: Int, dismissedCode: Int): Boolean =
        serverCode > mine && serverCode > dismissedCode
}

/** The banner offering a newer version: Download opens its address in the browser, Later puts it off. */
@Composable
fun UpdateBannerCard(vm: AppViewModel, modifier: Modifier = Modifier) {
    val show by vm.updateBanner.collectAsState()
    val version by vm.updateVersion.collectAsState()
    if (!show) return
    val context = LocalContext.current
    TcCard(modifier.fillMaxWidth().padding(12.dp), accent = TcColors.amber) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${version.ifBlank { "A new version" }} is ready to download", Modifier.weight(1f))
            TcOutlinedButton({ vm.dismissUpdate() }) { Text("Later") }
            GlowButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(vm.apkUrl))) }) { Text("Download") }
        }
    }
}
