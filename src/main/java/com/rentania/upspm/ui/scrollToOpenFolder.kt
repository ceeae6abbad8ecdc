package com.rentania.upspm.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rentania.upspm.data.VisitSummary
import java.util.SortedMap

internal suspend fun scrollToOpenFolder(
    vm: AppViewModel,
    openFolder: State<String?>,
    lastFolder: MutableState<String?>,
    current: HomeTab,
    headerAt: Map<Char, Int>,
    woIndex: Map<String, Int>,
    folders: Map<String, List<VisitSummary>>,
    lead: Int,
    groups: SortedMap<Char, List<String>>
) {
    // Opening a folder jumps to the top of the list; closing one scrolls
    // back to where that folder sits among the others.
    if (openFolderOf(openFolder) == lastFolderOf(lastFolder)) return
    if (openFolderOf(openFolder) != null) {
        vm.homeList.scrollToItem(0)
    } else {
        // No scroll when nothing was open before or folderIndex returns null.
        lastFolderOf(lastFolder)?.let { name ->
            folderIndex(current, headerAt, woIndex, folders, lead, groups, name)
                ?.let { vm.homeList.scrollToItem(it) }
        }
    }
    // Recorded last, so a repeat call with the same folder returns at once.
    setLastFolder(lastFolder, openFolderOf(openFolder))
}
