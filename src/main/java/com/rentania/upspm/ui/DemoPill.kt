package com.rentania.upspm.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** The "Demo" badge, shown while demo mode is on. */
@Composable
fun DemoPill(vm: AppViewModel) {
    val demo by vm.demo.collectAsState()
    if (demo) TagPill("Demo", PillTone.Violet)
}
