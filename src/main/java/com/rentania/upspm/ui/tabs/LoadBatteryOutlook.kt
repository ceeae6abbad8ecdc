package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel

/** Resolve the battery outlook for one visit. */
suspend fun loadBatteryOutlook(vm: AppViewModel, visit: Visit): BatteryForecast.Forecast =
    vm.batteryOutlook(visit)
