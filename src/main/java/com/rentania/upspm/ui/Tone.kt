package com.rentania.upspm.ui

/** A status tone. */
enum class Tone { Neutral, Ok, Warn, Danger }
