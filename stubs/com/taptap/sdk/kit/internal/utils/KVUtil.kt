// Stand-in for the SDK kit's key-value store (outside code that can't be had here): SharedPreferences
// of the kit's context, in a default file unless a file name is given.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {
    private const val DEFAULT_FILE = "tap_kit_kv"

    private fun prefs(name: String?): SharedPreferences =
        TapTapKit.context.getSharedPreferences(name ?: DEFAULT_FILE, Context.MODE_PRIVATE)

    fun putString(key: String, value: String, name: String? = null) {
        prefs(name).edit().putString(key, value).apply()
    }

    fun getString(key: String, default: String = "", name: String? = null): String =
        prefs(name).getString(key, default) ?: default

    fun putInt(key: String, value: Int, name: String? = null) {
        prefs(name).edit().putInt(key, value).apply()
    }

    fun getInt(key: String, default: Int, name: String? = null): Int = prefs(name).getInt(key, default)
}
