package com.taptap.sdk.compilance.api

/**
 * 提供与合规和用户年龄相关的服务。
 */
public interface ComplianceService {
    /**
     * 获取用户的年龄范围。
     *
     * @return 表示年龄范围的字符串，可能为 null。
     */
    public fun getAgeRangeScope(): String?

    /**
     * 设置用户的年龄信息。
     *
     * @param isAdult 用户年龄信息的布尔值。
     */
    public fun withUserAgeInfo(isAdult: Boolean)
}
