package com.rentania.upspm.ui

/**
 * The update banner shows only when the server's version code is newer than
 * both the installed version code and the last dismissed one.
 */
object UpdateBanner {
    /**
     * Server 12, installed 11, dismissed 12 stays hidden until the server reports 13.
     */
    fun shouldShowUpdateBanner(serverCode: Int, mine: Int, dismissedCode: Int): Boolean =
        serverCode > mine && serverCode > dismissedCode
}
