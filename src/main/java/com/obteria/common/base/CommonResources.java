/*
 * Holds integer identifiers for sign-in, install, update, enable and error messages as static
 * constants that other code reads by name. Twenty-five of the fields are compile-time constants,
 * so javac copies their values into the classes that use them. The unknown-issue id is set in the
 * static initializer instead, so readers load it from this class at run time, and it cannot be
 * used as a switch case label.
 */
package com.obteria.common.base;

/**
 * Final, so no subclass can add or shadow ids; every member is static and read without an
 * instance.
 */
public final class CommonResources {
    public static final int auth_client_needs_enabling_title = 2131165205;
    public static final int auth_client_needs_installation_title = 2131165206;
    public static final int auth_client_needs_update_title = 2131165207;
    public static final int auth_client_play_services_err_notification_msg = 2131165208;
    public static final int auth_client_requested_by_msg = 2131165209;
    public static final int auth_client_using_bad_version_title = 2131165204;
    public static final int common_google_play_services_enable_button = 2131165190;
    public static final int common_google_play_services_enable_text = 2131165189;
    public static final int common_google_play_services_enable_title = 2131165188;
    public static final int common_google_play_services_install_button = 2131165187;
    public static final int common_google_play_services_install_text_phone = 2131165185;
    public static final int common_google_play_services_install_text_tablet = 2131165186;
    public static final int common_google_play_services_install_title = 2131165184;
    public static final int common_google_play_services_invalid_account_text = 2131165196;
    public static final int common_google_play_services_invalid_account_title = 2131165195;
    public static final int common_google_play_services_network_error_text = 2131165194;
    public static final int common_google_play_services_network_error_title = 2131165193;
    /**
     * Has no initializer here and is assigned exactly once in the static block below, as Java
     * requires for a blank static final.
     */
    public static final int common_google_play_services_unknown_issue;
    public static final int common_google_play_services_unsupported_date_text = 2131165200;
    public static final int common_google_play_services_unsupported_text = 2131165199;
    public static final int common_google_play_services_unsupported_title = 2131165198;
    public static final int common_google_play_services_update_button = 2131165201;
    public static final int common_google_play_services_update_text = 2131165192;
    public static final int common_google_play_services_update_title = 2131165191;
    public static final int common_signin_button_text = 2131165202;
    public static final int common_signin_button_text_long = 2131165203;

    static {
        // Runs when the class is first initialized; all twenty-six ids in this class hold distinct
        // values.
        common_google_play_services_unknown_issue = 2131165197;
    }
}
