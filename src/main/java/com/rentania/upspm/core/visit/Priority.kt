package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** How soon a finding needs work. */
@Serializable
enum class Priority { IMMEDIATE, NEXT_VISIT, MONITOR }
