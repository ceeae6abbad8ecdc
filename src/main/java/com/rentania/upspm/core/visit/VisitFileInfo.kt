package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A file belonging to a visit — its relative [path] (e.g. "photos/x.jpg"),
 *  [size], and content [sha256]. */
@Serializable
data class VisitFileInfo(val path: String, val size: Long, val sha256: String)
