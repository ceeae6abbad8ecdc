package com.rentania.upspm.ui

/** The colour a [TagPill] is drawn in: its text in the tone, on a tint of it. */
enum class PillTone { Red, Amber, Green, Cyan, Violet }
