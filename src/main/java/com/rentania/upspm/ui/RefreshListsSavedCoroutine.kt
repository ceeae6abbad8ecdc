package com.rentania.upspm.ui

import com.rentania.upspm.data.CustomerIndex

/** The saved customer index. */
internal suspend fun AppViewModel.refreshListsSaved(): CustomerIndex.Saved =
        customerIndex.load()
