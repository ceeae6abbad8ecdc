package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/** Fetches the company JSON from the server. */
internal class SyncCompanyJson(private val client: ServerClient) {
    /**
     * A null from the server passes through unchanged; nothing is cached here.
     */
    suspend operator fun invoke(): String? = client.companyJson()
}
