/*
 * Turns a view model into a no-argument function that calls confirmTableCells.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class ConfirmTableCellsReference(
  private val receiver: com.rentania.upspm.ui.AppViewModel,
) : () -> Unit by receiver::confirmTableCells
