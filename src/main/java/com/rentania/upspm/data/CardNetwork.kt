package com.rentania.upspm.data

/**
 * Wi-Fi facts and process binding for reaching the card;
 * [AndroidCardNetwork] is the Android implementation.
 */
interface CardNetwork {
    /** The current Wi-Fi network facts, or null when no Wi-Fi network is found
     *  or the query fails. */
    fun wifi(): WifiLink?

    /** Bind the whole process to the link's network; false when that fails. */
    fun bindProcess(link: WifiLink): Boolean

    /** Clear the process binding. */
    fun unbindProcess()
}
