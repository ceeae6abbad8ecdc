/*
 * Pairs each photo state with the label and pill colour used to show it.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.PillTone

internal enum class PhotoStatus(val label: String, val tone: PillTone) {
  FAILED("AI failed", PillTone.Red),
  QUEUED("Queued", PillTone.Amber),
  READ("Read by AI", PillTone.Violet),
  PRINTED("In report", PillTone.Cyan),
}
