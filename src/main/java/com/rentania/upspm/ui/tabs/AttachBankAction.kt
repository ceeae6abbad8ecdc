/*
 * Attaches the held bank in the view model under a label and reference value supplied at call
 * time.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.ibex.Bank
import com.rentania.upspm.ui.AppViewModel

internal class AttachBankAction(
    private val vm: AppViewModel,
    private val bank: Bank
) : (String, Double) -> Unit {
    override fun invoke(lbl: String, ref: Double) = vm.attachBank(bank, lbl, ref)
}
