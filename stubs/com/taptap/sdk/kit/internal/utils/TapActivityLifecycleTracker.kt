// Stand-in for the SDK kit's activity lifecycle tracker (outside code that can't be had here): hooks
// the Application once, forwards resumed/paused, and turns the first started and last stopped
// activity into foreground and background.
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet

interface TapActivityLifecycleCallbacks {
    fun onActivityResumed(activity: Activity)
    fun onActivityPaused(activity: Activity)
    fun onForeground(context: Context)
    fun onBackground(context: Context)
}

object TapActivityLifecycleTracker {
    private val callbacks = CopyOnWriteArraySet<TapActivityLifecycleCallbacks>()
    private var hooked: Application? = null
    private var startedCount = 0

    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.add(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.remove(callback)
    }

    internal fun hook(context: Context) {
        val application = context as? Application ?: return
        if (hooked === application) return
        hooked = application
        startedCount = 0
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedCount++ == 0) callbacks.forEach { it.onForeground(activity) }
            }

            override fun onActivityStopped(activity: Activity) {
                if (startedCount > 0 && --startedCount == 0) callbacks.forEach { it.onBackground(activity) }
            }

            override fun onActivityResumed(activity: Activity) = callbacks.forEach { it.onActivityResumed(activity) }

            override fun onActivityPaused(activity: Activity) = callbacks.forEach { it.onActivityPaused(activity) }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
