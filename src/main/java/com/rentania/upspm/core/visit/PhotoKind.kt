package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * What a photo *is for*, so the passes that read it know what they're looking at.
 */
@Serializable
enum class PhotoKind { NAMEPLATE, BATTERY_CABINET, DISPLAY, ISSUE, INFRARED, OTHER, UNSORTED, UPS_UNIT }
