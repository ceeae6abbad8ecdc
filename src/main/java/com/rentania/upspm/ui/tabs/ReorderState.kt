package com.rentania.upspm.ui.tabs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.rentania.upspm.core.visit.JarOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The provisional on-screen order of a jar `order`, plus the drag in progress.
 *
 * Everything here is local and instant; nothing is sent anywhere while reordering.
 *
 * Rows are referenced by jar number, never by index: an index is only meaningful for one frame, and
 * the list mutates underneath the gesture.
 */
internal class ReorderState(
  initial: List<Int>,
  private val scope: CoroutineScope,
  /** Spacing between rows, in pixels. */
  private val gapPx: Float,
) {
  /** Jar numbers, top of the column first. */
  val order: SnapshotStateList<Int> = mutableStateListOf<Int>().apply { addAll(initial) }

  /** Rendered height per jar. */
  val heights: SnapshotStateMap<Int, Int> = mutableStateMapOf()

  // One animatable per jar, so several rows can animate at once.
  private val shifts = HashMap<Int, Animatable<Float, AnimationVector1D>>()

  var dragging by mutableStateOf<Int?>(null)

  /** Finger travel since the drag began. */
  var dragOffset by mutableFloatStateOf(0f)

  var grabY by mutableFloatStateOf(0f)
  var columnTop by mutableFloatStateOf(0f)

  fun shiftOf(jar: Int): Animatable<Float, AnimationVector1D> = shifts.getOrPut(jar) { Animatable(0f) }

  /** How many slots hold a jar other than the one numbered for that slot. */
  val moved: Int
    get() = order.withIndex().count { (slot, jar) -> jar != slot + 1 }

  /** Offset a row by [from], then animate it back to rest. */
  private fun slide(jar: Int, from: Float) {
    scope.launch {
      val a = shiftOf(jar)
      a.snapTo(from)
      a.animateTo(0f)
    }
  }

  /**
   * Move the row at [from] to [to]. Indices into [order]; anything that would land outside the
   * column is dropped rather than wrapped.
   */
  fun move(from: Int, to: Int) {
    if (from !in order.indices || to !in order.indices || from == to) return
    val next = JarOrder.moved(order.toList(), from, to)
    order.clear()
    order.addAll(next)
  }

  /** Move a jar by [by] slots. */
  fun moveBy(jar: Int, by: Int) {
    val from = order.indexOf(jar)
    // A jar not in the list gives an index of -1, which move drops.
    move(from, from + by)
  }

  fun startDrag(jar: Int, y: Float) {
    dragging = jar
    dragOffset = 0f
    grabY = y
  }

  fun dragBy(dy: Float) {
    dragOffset += dy
    settle()
  }

  /** Let the dragged row fall the rest of the way into its slot. */
  fun endDrag() {
    val jar = dragging
    dragging = null
    // This reads dragOffset before it is cleared, since it is the distance left between the row
    // and its new slot.
    if (jar != null) slide(jar, dragOffset)
    dragOffset = 0f
  }

  /** Where the finger is, or 0 when nothing is being dragged. */
  fun pointerY(): Float {
    val jar = dragging ?: return 0f
    val slot = order.indexOf(jar)
    // Heights and gaps of the rows above the dragged one.
    var top = 0f
    for (k in 0 until slot) {
      // A row not yet measured counts as zero height.
      top += (heights[order[k]] ?: 0) + gapPx
    }
    return columnTop + top + dragOffset + grabY
  }

  /** Swap along the way once the midpoint of a neighbour has crossed it. Several, if one moved far. */
  private fun settle() {
    val jar = dragging ?: return
    var slot = order.indexOf(jar)
    val own = (heights[jar] ?: 0) + gapPx

    while (slot < order.lastIndex) {
      val below = order[slot + 1]
      val step = (heights[below] ?: 0) + gapPx
      // At exactly half a step the row stays where it is.
      if (dragOffset <= step / 2) break
      order.removeAt(slot)
      order.add(slot + 1, jar)
      // The dragged row's slot just moved down by step, so subtract it to keep the row under the
      // finger. With rows of 100 px and a gap of 8, step is 108; an offset of 60 passes 54, swaps,
      // and becomes -48.
      dragOffset -= step
      // The neighbour's slot moved up by the dragged row's height, so it starts that far down and
      // glides into place rather than jumping.
      slide(below, own)
      slot++
    }
    while (slot > 0) {
      val above = order[slot - 1]
      val step = (heights[above] ?: 0) + gapPx
      if (dragOffset >= -step / 2) break
      order.removeAt(slot)
      order.add(slot - 1, jar)
      dragOffset += step
      slide(above, -own)
      slot--
    }
  }
}
