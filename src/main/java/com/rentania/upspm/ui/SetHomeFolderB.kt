/*
 * When invoked, writes the captured name into the view model's homeFolder state.
 */
package com.rentania.upspm.ui

internal class SetHomeFolderB(
    private val vm: AppViewModel,
    private val name: String
) : Function0<Unit> {
    override fun invoke() { vm.homeFolder.value = name }
}
