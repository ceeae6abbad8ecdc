package com.rentania.upspm.core.generex

/** A failed read explained: [message] for the user, [detail] the raw exception chain. */
data class Explained(val message: String, val detail: String)
