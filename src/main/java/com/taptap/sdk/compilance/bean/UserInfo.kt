package com.taptap.sdk.compilance.bean

/**
 * The bound user. ageLimit is the real age bracket, or the placeholder 110 (adult) or 100 (minor)
 * when no real age is known; remainTime is in seconds.
 */
data class UserInfo(
    val userId: String,
    val ageLimit: Int,
    val accessToken: String?
) {
    @Volatile
    var remainTime: Int = 0
        private set

    fun updateRemainTime(seconds: Int) {
        remainTime -= seconds
    }

    fun resetRemainTime(seconds: Int) {
        remainTime = seconds
    }

    fun isAdult(): Boolean = ageLimit == 110 || (ageLimit in 18 until 100)
}
