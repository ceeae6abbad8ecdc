package com.rentania.upspm.ui

import androidx.compose.ui.Modifier

/** Scope handed to fields laid out in a row, giving them a weight modifier. */
interface FieldRowScope {
    /**
     * Member extension, so weight can only be called from inside a field row scope.
     */
    fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier
}
