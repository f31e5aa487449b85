// Stand-in for the SDK kit's global state (outside code that can't be had here). The host part
// sets the context; setting it hooks the activity lifecycle tracker once.
package com.taptap.sdk.kit.internal

import android.annotation.SuppressLint
import android.content.Context
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker

@SuppressLint("StaticFieldLeak")
object TapTapKit {
    private var appContext: Context? = null

    var context: Context
        get() = appContext ?: error("TapTapKit.context is not set")
        set(value) {
            appContext = value.applicationContext
            TapActivityLifecycleTracker.hook(value.applicationContext)
        }

    // The game's user id, sent with every request.
    @Volatile
    var gameUserId: String = ""

    // The RND (test) hosts are chosen by the system property kit.rnd=true.
    fun isRND(): Boolean = System.getProperty("kit.rnd") == "true"
}
