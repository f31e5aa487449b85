package com.taptap.sdk.compilance.constants

/**
 * 合规消息定义
 */
public object ComplianceMessage {

    /**
     * switch account
     */
    public const val SWITCH_ACCOUNT: Int = 1001

    /**
     * exit game
     */
    public const val EXITED: Int = 1000

    /**
     * login success.
     */
    public const val LOGIN_SUCCESS: Int = 500

    /**
     * reach the duration limit
     */
    public const val DURATION_LIMIT: Int = 1050

    /**
     * reach playable period
     */
    public const val PERIOD_RESTRICT: Int = 1030

    /**
     * reach age limit
     */
    public const val AGE_LIMIT: Int = 1100

    /**
     * Same value as AGE_LIMIT, so the two compare equal and a receiver cannot tell which name was
     * sent; match on AGE_LIMIT only.
     */
    @Deprecated("已废弃， 请使用 AGE_LIMIT", ReplaceWith("ComplianceMessage.AGE_LIMIT"))
    public const val AGE_RESTRICT: Int = 1100

    /**
     * token 已失效
     */
    public const val TOKEN_EXPIRED: Int = 9001

    /**
     * 用户因未实名充值频繁，实名认证已暂停，请重新登陆后完成实名认证
     */
    public const val REAL_NAME_STOP: Int = 9002

    /**
     * 非法请求或者网络开小差了
     */
    public const val INVALID_CLIENT_OR_NETWORK_ERROR: Int = 1200

    /**
     * 需要弹UI展示提示，比如剩余时长给用户提示
     */
    public const val OPEN_ALERT_TIP: Int = 1095
}
