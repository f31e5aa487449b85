/*
 * Internal helpers that start coroutines in the shared complianceScope, either on its own context
 * or on the main thread after an optional delay, plus a random-string builder and dialog and
 * window display tweaks.
 */
package com.taptap.sdk.compilance.extensions

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.Window
import com.taptap.sdk.compilance.internal.complianceScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random

internal fun Dialog.fixHoloThemeIssue() {
  try {
    // If the theme has no title divider, nothing is found and nothing changes; any failure is
    // swallowed by the catch.
    val dividerID = context.resources.getIdentifier("android:id/titleDivider", null, null)
    val divider = findViewById<View>(dividerID)
    divider?.setBackgroundColor(Color.TRANSPARENT)
  } catch (e: Throwable) {
    e.printStackTrace()
  }
}

internal fun runAsync(block: suspend () -> Unit): Job {
  return complianceScope.launch { block() }
}

/**
 * Suspends the caller until the block finishes on the main thread, then resumes on the caller's
 * context.
 */
internal suspend fun dispatchMain(block: suspend () -> Unit) {
  withContext(context = Dispatchers.Main) { block() }
}

/**
 * Returns the Job at once, and the block runs later on the main dispatcher.
 */
internal fun runOnMain(block: suspend () -> Unit): Job {
  return runOnMainWithDelay(0, block)
}

internal fun runOnMainWithDelay(delayMillis: Long = 0, block: suspend () -> Unit): Job {
  return complianceScope.launch(context = Dispatchers.Main) {
    delay(delayMillis)

    block()
  }
}

internal fun getRandomString(length: Int): String {
  val str = "abcdefghijklmnopqrstuvwxyz0123456789"
  val sb = StringBuffer()
  for (i in 0 until length) {
    // nextInt(36) yields 0..35, which covers every index of the 36-character alphabet, so a length
    // of 4 gives four independent picks.
    val number: Int = Random.nextInt(36)
    sb.append(str[number])
  }
  return sb.toString()
}

@Suppress("DEPRECATION")
internal fun Window.hideNavBar() {
  // At first only the navigation bar is hidden, and the listener below applies the full immersive
  // set on each later visibility change.
  decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
  // Re-apply immersive flags whenever the system UI visibility changes
  decorView.setOnSystemUiVisibilityChangeListener {
    decorView.systemUiVisibility = (
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      )
  }
}
