package com.rentania.upspm.ui

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.hypot

/**
 * Shared zoom/pan input: two-finger pinch/pan with per-event `zoomBy`/`panBy`, double-tap
 * zoom toggle, and a momentum fling driven by a [DecayAnimationSpec].
 *
 * @param onTap optional single-tap callback. Fires only when nothing follows within the
 *   double-tap timeout (so it never conflicts with the double-tap-zoom on the same view).
 */
internal fun Modifier.zoomPanGestures(
	vp: ZoomViewport,
	scope: CoroutineScope,
	decay: DecayAnimationSpec<Offset>,
	doubleTapZoom: Float = 2f,
	/**
	 * When true, a single-finger drag that starts at 1× is NOT consumed here, so it
	 * reaches the view's own drag handling. A second finger always engages pinch/pan.
	 */
	passDragAtOneX: Boolean = false,
	onTap: (() -> Unit)? = null,
): Modifier = pointerInput(vp, passDragAtOneX, onTap != null) {
	var glide: Job? = null
	var lastTapUp = 0L
	var lastTapAt = Offset.Zero
	var pendingTap: Job? = null
	val minFling = 50.dp.toPx()
	val maxFling = viewConfiguration.maximumFlingVelocity

	fun startGlide(block: suspend CoroutineScope.() -> Unit) {
		vp.gliding = true
		val job = scope.launch(block = block)
		glide = job
		// A newer glide may already have replaced this job, so only the glide that is still
		// current clears the flags. Otherwise a cancelled older glide would reset gliding while
		// a newer one is still running.
		job.invokeOnCompletion { if (glide === job) { glide = null; vp.gliding = false } }
	}

	awaitEachGesture {
		// requireUnconsumed = false lets a gesture be seen even when a child has already consumed
		// the down.
		val down = awaitFirstDown(requireUnconsumed = false)
		// Any new down cancels a pending single tap, so the second tap of a pair never fires
		// onTap.
		pendingTap?.cancel(); pendingTap = null
		glide?.cancel(); glide = null; vp.gliding = false; vp.touching = true

		val isDoubleTap =
			down.uptimeMillis - lastTapUp < viewConfiguration.doubleTapTimeoutMillis &&
				(down.position - lastTapAt).getDistance() < viewConfiguration.touchSlop * 4
		// The small tolerance absorbs float drift around 1×.
		val passThrough = passDragAtOneX && vp.scale <= 1.001f
		val tracker = VelocityTracker()
		var trackedId = down.id
		tracker.addPosition(down.uptimeMillis, down.position)

		var isDrag = false
		var scaledSlop = false
		var slopAcc = Offset.Zero
		var pointers = 1
		var anyUp = down.position
		var anyUpMillis = down.uptimeMillis

		try {
			while (true) {
				val event = awaitPointerEvent()
				val pressed = event.changes.count { it.pressed }

				// Two-finger always engages. One-finger defers to child drags only at 1× when passing through.
				if (!isDrag) {
					slopAcc += event.calculatePan()
					if (slopAcc.getDistance() > viewConfiguration.touchSlop) scaledSlop = true
					if (pressed >= 2 || (scaledSlop && !passThrough)) {
						isDrag = true; scaledSlop = true
					}
				}
				if (isDrag) {
					val zoom = event.calculateZoom()
					if (zoom != 1f) {
						val c = event.calculateCentroid()
						if (c.isSpecified) vp.zoomBy(zoom, c.x, c.y)
					}
					val pan = event.calculatePan()
					if (pan != Offset.Zero) vp.panBy(pan.x, pan.y)
					event.changes.forEach { if (it.positionChanged()) it.consume() }
				}

				// Track the primary finger's velocity; re-seed if it lifts while others remain.
				val primary = event.changes.firstOrNull { it.id == trackedId && it.pressed }
					?: event.changes.firstOrNull { it.pressed }?.also {
						// Reset, because mixing positions from two different fingers would read as
						// a sudden jump in velocity.
						trackedId = it.id; tracker.resetTracking()
					}
				primary?.let { tracker.addPosition(it.uptimeMillis, it.position) }

				if (event.changes.none { it.pressed }) {
					// Capture the final lift for tap / double-tap location.
					event.changes.firstOrNull()?.let {
						anyUp = it.position; anyUpMillis = it.uptimeMillis
						tracker.addPosition(it.uptimeMillis, it.position)
					}
					break
				}
				// This is only updated while some finger is still down, so after the loop it holds
				// the finger count from just before the final lift. That count decides between
				// fling and no fling.
				pointers = event.changes.count { it.pressed }
			}
		} finally {
			// Cleared even when the gesture coroutine is cancelled.
			vp.touching = false
		}

		when {
			// Only reachable in pass-through mode. Clearing lastTapUp keeps a drag from counting
			// as the first tap of a double tap.
			scaledSlop && !isDrag -> { lastTapUp = 0L }                       // passed-through single finger
			!isDrag && isDoubleTap -> {                                       // tap,tap → toggle zoom at point
				lastTapUp = 0L
				val target = if (vp.scale > 1.05f) 1f else doubleTapZoom
				startGlide {
					animate(vp.scale, target, animationSpec = tween(220)) { v, _ ->
						vp.zoomTo(v, anyUp.x, anyUp.y)
					}
				}
			}
			!isDrag -> {                                                      // first tap of a potential pair
				lastTapUp = anyUpMillis; lastTapAt = anyUp
				if (onTap != null) {
					val wait = viewConfiguration.doubleTapTimeoutMillis
					pendingTap = scope.launch { delay(wait); onTap() }
				}
			}
			pointers != 1 -> { lastTapUp = 0L }                               // pinch lift → no fling/defer
			else -> {                                                         // one-finger pan → decay fling
				lastTapUp = 0L
				val v = tracker.calculateVelocity()
				val speed = hypot(v.x, v.y)
				if (speed > minFling) {
					// Scales both axes by the same factor, which keeps the fling direction. For
					// example, speed 10000 with maxFling 8000 gives k = 0.8.
					val k = if (speed > maxFling) maxFling / speed else 1f
					startGlide {
						var last = Offset.Zero
						AnimationState(Offset.VectorConverter, Offset.Zero, Offset(v.x * k, v.y * k))
							.animateDecay(decay) {
								// The animation reports a total offset from zero, so each frame
								// pans only by the step since the last frame.
								val d = value - last
								last = value
								val went = vp.panBy(d.x, d.y)
								// Stops the fling once panBy applies almost nothing (under 0.01
								// px) even though a real step (over 0.5 px) was asked for.
								if (d.getDistance() > 0.5f && went.getDistance() < 0.01f) cancelAnimation()
							}
					}
				}
			}
		}
	}
}
