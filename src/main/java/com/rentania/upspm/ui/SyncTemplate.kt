package com.rentania.upspm.ui

import android.app.Application
import com.rentania.upspm.data.ServerClient
import java.io.File

/** Saves the server's report template to filesDir as template.docx when it is over
 *  2000 bytes.
 */
internal class SyncTemplate(private val client: ServerClient, private val viewModel: AppViewModel) {
    suspend operator fun invoke() {
        val t = client.template()
        // Responses of 2000 bytes or fewer are dropped, keeping any existing template.docx
        // untouched.
        if (t.size > 2000) File(viewModel.getApplication<Application>().filesDir, "template.docx")
            .writeBytes(t)
    }
}
