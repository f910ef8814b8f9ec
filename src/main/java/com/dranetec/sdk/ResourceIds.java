/*
 * The values are int literals rather than references to a generated resource class. Each one must
 * equal the ID that the packaged app assigns to that resource. If a value does not match, a lookup
 * such as context.getString fails or returns a different resource.
 */
package com.dranetec.sdk;

/**
 * Resource identifiers used by the SDK.
 */
public final class ResourceIds {
    public static final class StringIds {
        public static final int status_bar_notification_info_overflow = 2131755240;
        /**
         * ServerConfig.getInstance reads this through context.getString as the default API host
         * when preferences hold none.
         */
        public static final int base_api_url = 2131755053;
        public static final int tray__authority = 2131755241;

        /**
         * Because these are plain ints, the compiler treats StringIds and IntIds values as
         * interchangeable, so nothing checks that a StringIds value is given to a string lookup.
         */
        public static final int ht_service_notification_channel_id          = 2131755190;
        public static final int ht_service_notification_channel_name        = 2131755191;
        public static final int ht_service_notification_group_key           = 2131755192;
        public static final int ht_service_notification_text                = 2131755193;
        public static final int ht_service_notification_title               = 2131755194;
        public static final int common_google_play_services_unknown_issue   = 2131755115;
        public static final int common_signin_button_text                   = 2131755123;
        public static final int common_signin_button_text_long              = 2131755124;
        public static final int common_google_play_services_enable_button   = 2131755107;
        public static final int common_google_play_services_enable_text     = 2131755108;
        public static final int common_google_play_services_enable_title    = 2131755109;
        public static final int common_google_play_services_install_button  = 2131755110;
        public static final int common_google_play_services_install_text    = 2131755111;
        public static final int common_google_play_services_install_title   = 2131755112;
        public static final int common_google_play_services_notification_channel_name = 2131755113;
        public static final int common_google_play_services_notification_ticker      = 2131755114;
        public static final int common_google_play_services_unsupported_text         = 2131755116;
        public static final int common_google_play_services_update_button            = 2131755117;
        public static final int common_google_play_services_update_text              = 2131755118;
        public static final int common_google_play_services_update_title             = 2131755119;
        public static final int common_google_play_services_updating_text            = 2131755120;
        public static final int common_google_play_services_wear_update_text         = 2131755121;
        public static final int common_open_on_phone                                 = 2131755122;
        public static final int fcm_fallback_notification_channel_label              = 2131755181;
    }

    /**
     * Kept apart from StringIds only by this nested class. Check how a resource is declared before
     * choosing the lookup method for it.
     */
    public static final class IntIds {
        public static final int logging_to_file_enabled = 2131034115;
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }
}
