package com.rentania.upspm.ui

/** Which document is open. */
internal class Opened(val doc: PageSource?)
