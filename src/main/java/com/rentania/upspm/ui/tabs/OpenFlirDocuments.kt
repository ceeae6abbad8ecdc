/*
 * Builds the system picker intent for choosing several documents, with an optional starting
 * location.
 */
package com.rentania.upspm.ui.tabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

import androidx.activity.result.contract.ActivityResultContracts

internal class OpenFlirDocuments : ActivityResultContracts.OpenMultipleDocuments() {
  var initial: Uri? = null

  override fun createIntent(context: Context, input: Array<String>): Intent =
    super.createIntent(context, input).apply {
      // Set initial before launching, because it is read only when the intent is built; when it is
      // null the intent stays as the base contract made it.
      initial?.let { putExtra(DocumentsContract.EXTRA_INITIAL_URI, it) }
    }
}
