/*
 * String keys held as compile-time constants and visible only inside this module, so every user
 * inlines the same literal.
 */
package com.taptap.sdk.compilance.constants

internal object BundleKey {

    const val KEY_USE_MANUAL = "key_use_manual"

    const val KEY_DESCRIPTION = "key_desc"

    const val KEY_POSITIVE_BUTTON = "key_positive_button"

    const val KEY_NEGATIVE_BUTTON = "key_negative_button"

    const val KEY_IS_TAP_USER = "key_is_tap_user"

    const val KEY_TITLE = "key_title"

    const val KEY_HAS_AUTH_RECORD = "key_has_auth_record"

    const val KEY_LIMIT_TYPE = "key_limit_type"

    const val KEY_USER_IDENTIFIER = "user_identifier"

    const val TIMING_FILE_SUFFIX = "timing_file_suffix"

    const val ANTI_ADDICTION_USER_ID = "anti_addict_user_identifier"

    const val ANTI_ADDICTION_SESSION_ID = "anti_addict_session_id"

    /**
     * The value "description" differs from KEY_DESCRIPTION ("key_desc"), just as TITLE differs
     * from KEY_TITLE, so each pair names two separate entries and they cannot be swapped.
     */
    const val DESCRIPTION = "description"

    const val TITLE = "title"
}
