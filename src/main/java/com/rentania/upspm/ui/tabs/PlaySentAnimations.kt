package com.rentania.upspm.ui.tabs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Plays the sent animation: the pop value snaps down and springs back while
 * the glow flashes in and fades out. Returns the job of the glow animation.
 */
internal fun CoroutineScope.playSentAnimations(
    pop: Animatable<Float, AnimationVector1D>,
    glow: Animatable<Float, AnimationVector1D>,
): Job {
    // snapTo jumps to 0.55 without animating, so the spring always starts there, and damping 0.4
    // overshoots past 1 before settling.
    launch { pop.snapTo(0.55f); pop.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 500f)) }
    // The two tweens run one after the other, 140 ms up then 260 ms down, 400 ms in all;
    // cancelling the returned job leaves pop running.
    return launch { glow.animateTo(1f, tween(140)); glow.animateTo(0f, tween(260)) }
}
