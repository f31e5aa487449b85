/*
 * Reminder type codes from 1001 to 1005; 1001 also equals ComplianceMessage.SWITCH_ACCOUNT, so
 * keep the two code sets apart.
 */
package com.taptap.sdk.compilance.constants

public object HealthReminderConstants {

    public const val TYPE_TIME_LIMIT: Int = 1001

    public const val TYPE_DURING_CERTIFICATION: Int = 1002

    public const val TYPE_OUT_OF_PLAYABLE_TIME: Int = 1003

    public const val TYPE_REMAIN_TIME_TIPS: Int = 1004

    public const val TYPE_PAY_LIMIT: Int = 1005
}
