package com.rentania.upspm.ui

import com.rentania.upspm.core.ibex.IbexDataset

/** Parse a restored Ibex file back into a dataset. */
suspend fun AppViewModel.restoreIbexDataset(bytes: ByteArray): IbexDataset = ibexDatasetOf(bytes)
