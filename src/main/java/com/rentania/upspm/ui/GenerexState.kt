package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.CardCheck
import com.rentania.upspm.core.generex.Cs141Snapshot
import com.rentania.upspm.core.generex.Explained

/** Where the check or the Modbus pull of a Generex card stands, as the visit's screen shows it. */
sealed interface GenerexState {
    data object Idle : GenerexState

    /** A check or pull of the card at [host] is running. */
    data class Working(val host: String) : GenerexState

    /** The connection check of the card at [host], step by step. */
    data class Checked(val host: String, val report: CardCheck.Report) : GenerexState

    /** The values read off the card at [host], now on the visit. */
    data class Pulled(val host: String, val snapshot: Cs141Snapshot) : GenerexState

    /** The pull from [host] failed, as [why] explains. */
    data class Failed(val host: String, val why: Explained) : GenerexState
}
