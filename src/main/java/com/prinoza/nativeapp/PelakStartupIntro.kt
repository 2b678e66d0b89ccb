/*
 * Works out whether the animated startup intro may play and whether it stays on screen, and draws
 * it. PelakStartupIntro runs two independent coroutines. One animates progress linearly from 0 to
 * 1 over PELAK_INTRO_MIN_MS and feeds it to NostalgicRoad on every frame. The other calls
 * onMinimumElapsed after the first frame plus that same delay. pelakIntroVisible combines a
 * minimum-elapsed flag with loading and screen state.
 */
package com.prinoza.nativeapp

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import kotlinx.coroutines.delay

internal const val PELAK_INTRO_MIN_MS = 2500L

/**
 * Motion is refused on low-RAM devices and outside portrait. Otherwise it follows the system
 * animator setting: areAnimatorsEnabled on API 26+, and below that the animator duration scale
 * (default 1), where 0 means off.
 */
internal fun pelakIntroMotionAllowed(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (activityManager?.isLowRamDevice == true) return false
    if (context.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) return false
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ValueAnimator.areAnimatorsEnabled()
    } else {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }
}

/**
 * The intro stays while the minimum time has not passed or loading continues, but only on tab 0
 * with no notification or reauth. For example, with pending, minimumElapsed and loading all true
 * it stays visible, and it hides once loading turns false.
 */
internal fun pelakIntroVisible(
    pending: Boolean,
    loading: Boolean,
    minimumElapsed: Boolean,
    tab: Int,
    notification: Boolean,
    reauth: Boolean
): Boolean = pending &&
    (!minimumElapsed || loading) &&
    tab == 0 &&
    !notification &&
    !reauth

@Composable
internal fun PelakStartupIntro(onMinimumElapsed: () -> Unit) {
    val road = remember { NostalgicRoad() }
    val progress = remember { Animatable(0f) }
    val input = remember { MutableInteractionSource() }

    // The empty handler consumes back presses while the intro is composed.
    BackHandler(enabled = true) {}

    LaunchedEffect(Unit) {
        progress.animateTo(
            1f,
            animationSpec = tween(PELAK_INTRO_MIN_MS.toInt(), easing = LinearEasing)
        )
    }

    LaunchedEffect(Unit) {
        // Waiting for the first frame makes the delay count from first drawing rather than from
        // composition.
        withFrameNanos {}
        delay(PELAK_INTRO_MIN_MS)
        onMinimumElapsed()
    }

    // Swallow touches while the intro plays.
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .clickable(interactionSource = input, indication = null, onClick = {})
    ) {
        // Reading progress.value inside the draw block redraws the canvas on each animation frame.
        road.draw(drawContext.canvas.nativeCanvas, size.width, size.height, progress.value)
    }
}
