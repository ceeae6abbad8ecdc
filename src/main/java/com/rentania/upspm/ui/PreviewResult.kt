/*
 * Renders a preview of the visit's Word file by handing it to the view model's renderPreview.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient

import java.io.File

internal suspend fun previewResult(
    model: AppViewModel,
    client: ServerClient,
    visit: Visit,
    docx: File,
) = model.renderPreview(client, visit, docx)
