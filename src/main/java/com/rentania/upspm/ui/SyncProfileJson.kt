package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/** Fetches the profile JSON from the server. */
internal class SyncProfileJson(private val client: ServerClient) {
    /**
     * A null from the server passes through unchanged; nothing is cached here.
     */
    suspend operator fun invoke(): String? = client.profileJson()
}
