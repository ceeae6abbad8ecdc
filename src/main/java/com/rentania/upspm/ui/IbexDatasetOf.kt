package com.rentania.upspm.ui

import com.rentania.upspm.core.ibex.IbexDataset
import com.rentania.upspm.core.ibex.IbexDump

/** The dataset in a tester image, as read from the tester or saved with a visit. */
internal fun ibexDatasetOf(bytes: ByteArray): IbexDataset = IbexDump.parse(bytes)
