/*
 * Scrolls the home list to item i, jumping instantly while dragging, animating otherwise.
 */
package com.rentania.upspm.ui

internal suspend fun scrollHomeListItem(
    dragging: Boolean,
    vm: AppViewModel,
    i: Int
) {
    if (dragging) {
        vm.homeList.scrollToItem(i)
    } else {
        vm.homeList.animateScrollToItem(i)
    }
}
