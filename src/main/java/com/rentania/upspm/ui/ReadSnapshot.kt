package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.Cs141
import com.rentania.upspm.core.generex.Cs141Snapshot

/**
 * Read a snapshot off the card at [host], over the socket factory the view
 * model provides for that host; all other read settings keep their defaults.
 */
internal suspend fun readSnapshot(host: String, model: AppViewModel): Cs141Snapshot =
    Cs141.read(host, socketFactory = model.cardSocketFactory(host))
