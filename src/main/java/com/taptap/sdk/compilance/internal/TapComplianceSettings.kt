/*
 * Keeps the compliance SDK's cached settings in key-value storage and supplies the time and text
 * helpers used for anti-addiction prompts. The real-name config lives in the default store. Access
 * tokens, the age limit and the user anti config live in a per-user store named by
 * getSPNameByUserId, so they follow the current user id. Cache writes serialize with TapJson
 * inside runAsync, and the config reads decode the same JSON, returning null when nothing is
 * stored. generateAlertMessage picks allow or reject texts from UserModel's current anti config
 * and fills in the remaining time through getRestTime.
 */
package com.taptap.sdk.compilance.internal

import android.text.TextUtils
import android.text.format.DateFormat

import com.taptap.sdk.compilance.bean.RealNameConfig
import com.taptap.sdk.compilance.bean.UserAntiConfig
import com.taptap.sdk.compilance.constants.BundleKey
import com.taptap.sdk.compilance.extensions.runAsync
import com.taptap.sdk.compilance.model.UserModel
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.KVUtil

import okio.ByteString.Companion.encode

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 合规SDK的 setting 工具
 */
internal object TapComplianceSettings {

    private const val SP_KEY_USER_ACCESS_TOKEN = "access_token"
    private const val SP_KEY_USER_ACCESS_TOKEN_V2 = "access_token_v2"

    private const val SP_KEY_AGE_LIMIT = "age_limit"

    private const val SP_KEY_REAL_NAME_CONFIG = "realNameTipKey"

    private const val SP_USER_ANTI_CONFIG_KEY = "userAntiConfigKey"

    // 防沉迷管控类型
    internal const val TIME_RANGE_MODE = "time_range"

    // 防沉迷管控类型：客户端下发策略
    internal const val STRATEGY_LOCAL = "local"

    /**
     * In-memory config slot; no method in this object assigns or reads it, and it is separate from
     * the copy cached by cacheRealNameConfig.
     */
    var realNameConfig: RealNameConfig? = null

    /**
     * cache real name config to local sharedPreferences.
     *
     * @param realNameConfig RealNameConfig
     */
    fun cacheRealNameConfig(realNameConfig: RealNameConfig) = runAsync {
        // A null serialization result skips the write, so any earlier cached config is kept.
        val serializedJsonToString = TapJson.toJson(realNameConfig)
        if (serializedJsonToString != null) {
            KVUtil.putString(SP_KEY_REAL_NAME_CONFIG, serializedJsonToString)
        }
    }

    /**
     * clear cached user accessToken and info include legacy v1 access token.
     */
    fun clearAllCachedToken(userId: String) {
        // Resets every per-user entry in the given user's store: v1 token, v2 token, anti config
        // and age limit. Empty strings make the getters treat them as absent.
        KVUtil.putString(
            SP_KEY_USER_ACCESS_TOKEN,
            "",
            getSPNameByUserId(userId)
        )
        KVUtil.putString(
            SP_KEY_USER_ACCESS_TOKEN_V2,
            "",
            getSPNameByUserId(userId)
        )
        KVUtil.putString(
            SP_USER_ANTI_CONFIG_KEY,
            "",
            getSPNameByUserId(userId)
        )
        KVUtil.putInt(
            SP_KEY_AGE_LIMIT,
            UNLIMITED_AGE_VALUE,
            getSPNameByUserId(userId)
        )
    }

    /**
     * clear the legacy v1 access token local cached.
     */
    fun clearLegacyCachedToken(userId: String) {
        // Only the v1 token and its age limit are reset; the v2 token and the anti config are
        // kept.
        KVUtil.putString(
            SP_KEY_USER_ACCESS_TOKEN,
            "",
            getSPNameByUserId(userId)
        )
        KVUtil.putInt(
            SP_KEY_AGE_LIMIT,
            UNLIMITED_AGE_VALUE,
            getSPNameByUserId(userId)
        )
    }

    /**
     * get cached real name config from local sharedPreferences.
     */
    fun getCachedRealNameConfig(): RealNameConfig? {
        // Reads from the default store rather than a per-user one, so this config is shared across
        // users.
        val realNameJsonString = KVUtil.getString(SP_KEY_REAL_NAME_CONFIG)
        return if (realNameJsonString.isNullOrEmpty()) {
            null
        } else {
            TapJson.fromJson<RealNameConfig>(realNameJsonString)
        }
    }

    /**
     * cache user anti config to local sharedPreferences.
     *
     * @param config UserAntiConfig
     */
    fun cacheUserAntiConfig(config: UserAntiConfig) = runAsync {
        // A failed serialization stores an empty string, which getCachedUserAntiConfig then
        // reports as null.
        val userAntiConfigJsonToString = TapJson.toJson(config) ?: ""
        KVUtil.putString(SP_USER_ANTI_CONFIG_KEY, userAntiConfigJsonToString, getSPNameByUserId())
    }

    /**
     * get cached user anti config from local sharedPreferences.
     */
    fun getCachedUserAntiConfig(): UserAntiConfig? {
        // The store name is worked out again on each call from the current user id, so a user
        // switch changes which entry is read.
        val userAntiConfigString = KVUtil.getString(SP_USER_ANTI_CONFIG_KEY, "", getSPNameByUserId())
        return if (userAntiConfigString.isNullOrEmpty()) {
            null
        } else {
            TapJson.fromJson<UserAntiConfig>(userAntiConfigString)
        }
    }

    /**
     * cache accessToken to local sharedPreferences.
     *
     * @param accessToken accessToken, ignored when empty
     */
    fun cacheAccessTokenV2(accessToken: String) = runAsync {
        // Empty tokens are never written, so clearing the v2 token takes clearAllCachedToken.
        if (accessToken.isEmpty()) {
            return@runAsync
        }
        KVUtil.putString(SP_KEY_USER_ACCESS_TOKEN_V2, accessToken, getSPNameByUserId())
    }

    /**
     * get cached accessToken from local sharedPreferences.
     *
     */
    fun getCachedAccessTokenV2(): String {
        return KVUtil.getString(SP_KEY_USER_ACCESS_TOKEN_V2, "", getSPNameByUserId())
    }

    /**
     * get cached legacy accessToken and age limit from local sharedPreferences.
     *
     */
    fun getCachedLegacyAccessToken(): Pair<String, Int> {
        // Returns the pair as (token, age). Missing entries give an empty token and
        // UNLIMITED_AGE_VALUE.
        val age = KVUtil.getInt(SP_KEY_AGE_LIMIT, UNLIMITED_AGE_VALUE, getSPNameByUserId())
        val token = KVUtil.getString(SP_KEY_USER_ACCESS_TOKEN, "", getSPNameByUserId())
        return Pair(token, age)
    }

    fun isHoliday(time: Long): Boolean {
        // The set lookup matches only if the holiday set holds dates in the same yyyy-MM-dd form.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val currentDay = simpleDateFormat.format(time)
        return UserModel.getHolidaySet().contains(currentDay)
    }

    fun generateAlertMessage(
        remainTimeToNightStrict: Int,
        alertTitleText: String?,
        alertDescriptionText: String?
    ): Map<String, Any> {
        var title: String? = alertTitleText
        var description: String? = alertDescriptionText

        // If either caller text is empty, both title and description come from the config, so a
        // non-empty caller value is dropped as well.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(description)) {
            val uiTips = UserModel.currentUserAntiConfig?.local?.timeRange?.text
            // Zero or negative seconds left selects the reject texts; a positive value selects the
            // allow texts with the time filled in.
            if (remainTimeToNightStrict <= 0) {
                title = uiTips?.reject?.title
                description = uiTips?.reject?.description
            } else {
                title = uiTips?.allow?.title
                val allowDescription = uiTips?.allow?.description ?: ""

                description = getRestTime(allowDescription, remainTimeToNightStrict)
            }
        }

        // Missing texts become empty strings, so the map always holds both keys.
        return hashMapOf(
            BundleKey.TITLE to (title ?: ""),
            BundleKey.DESCRIPTION to (description ?: "")
        )
    }

    fun getRestTime(
        description: String,
        remainTimeToNightStrict: Int
    ): String {
        // Placeholder text that the description must contain exactly, with matching case, for any
        // replacement to happen.
        val remainCode = "# \${remaining} #"
        val minUnitText = "分钟"
        val secUnitText = "秒"
        var allowDescriptionCache = description
        // Under 60 seconds the number is shown in seconds. For 45, "x # ${remaining} # 分钟" becomes
        // "x 45 秒". The unit word is swapped only in the text from the placeholder onward, so an
        // earlier unit word is left alone.
        if (remainTimeToNightStrict < 60) {
            val index = allowDescriptionCache.indexOf(remainCode)
            if (index >= 0) {
                val headText = allowDescriptionCache.substring(0, index)
                val endText = allowDescriptionCache.substring(index)
                val formatEndText = endText.replace(
                    remainCode,
                    "$remainTimeToNightStrict",
                    ignoreCase = false
                ).replace(minUnitText, secUnitText, ignoreCase = false)
                allowDescriptionCache = "$headText$formatEndText"
            }
        } else {
            // Otherwise minutes are rounded up: 61 s gives ceil(1.02) = 2, and 120 s gives 2.
            val replaceMinutes = Math.ceil(remainTimeToNightStrict * 1.0 / 60).toInt().toString()
            allowDescriptionCache = allowDescriptionCache.replace(
                remainCode,
                replaceMinutes,
                ignoreCase = false
            )
        }
        return allowDescriptionCache
    }

    /**
     * 根据 开始时间、结束时间、当前时间，算出当前时间所在的时间片中剩余的秒数
     * @param nightStrictStartTime 开始时间点，格式：`HH:mm`
     * @param nightStrictEndTime 结束时间点，格式：`HH:mm`
     * @param currentServerTime 当前时间
     * @return 剩余秒数，不在时间片内时为 0
     */
    fun getTimeToNightStrict(nightStrictStartTime: String, nightStrictEndTime: String, currentServerTime: Long): Int {
        // Any parse or format exception makes the result 0.
        return runCatching {
            val simpleDateFormatDay = SimpleDateFormat("yyyy-MM-dd")

            val currentDate = Date(currentServerTime)
            val currentDay = simpleDateFormatDay.format(currentDate)

            val simpleDateFormatHourMinute = SimpleDateFormat("yyyy-MM-dd HH:mm")

            // Both times are pinned to the day of currentServerTime. An end time earlier than the
            // start gives an empty range, so the result is 0.
            val startTimeWithDay = "$currentDay $nightStrictStartTime"
            val endTimeWithDay = "$currentDay $nightStrictEndTime"

            val startTimeMillis = simpleDateFormatHourMinute.parse(startTimeWithDay)?.time ?: 0L
            val endTimeMillis = simpleDateFormatHourMinute.parse(endTimeWithDay)?.time ?: 0L

            // The bounds are inclusive. For start 20:00, end 21:00 and a current time of 20:30,
            // the result is 3600000 - 1800000 = 1800000 ms / 1000 = 1800 seconds.
            if (currentServerTime in startTimeMillis..endTimeMillis) {
                ((endTimeMillis - currentServerTime) / 1000).toInt()
            } else {
                0
            }
        }.getOrElse { 0 }
    }

    fun getFullTime(timeInMills: Long): String {
        return runCatching {
            // Formats the time as yyyy-MM-dd HH:mm:ss, and returns an empty string if formatting
            // throws.
            DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(timeInMills)).toString()
        }.getOrElse { "" }
    }
}

/**
 * build the shared preferences name for the given user.
 *
 * @param userId user id (default: current user id)
 * @return `timing_file_suffix`, prefixed with the md5 of [userId] and `_` when [userId] is not empty.
 */
internal fun getSPNameByUserId(userId: String = TapComplianceInternal.userId): String {
    // For a non-empty id the name is the lowercase hex MD5 of its UTF-8 bytes, then "_", then
    // TIMING_FILE_SUFFIX. An empty id gives the suffix alone, so every user without an id shares
    // one store.
    val spNameBuilder = StringBuilder()
    if (!TextUtils.isEmpty(userId)) {
        val md5UserId = userId.encode(Charsets.UTF_8).md5().hex()
        spNameBuilder.append(md5UserId).append("_")
    }
    spNameBuilder.append(BundleKey.TIMING_FILE_SUFFIX)

    return spNameBuilder.toString()
}
