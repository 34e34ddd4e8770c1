package io.tormera.sdk;

public final class R {
    private R() {
    }

    public static final class attr {

        public static int maxTextSize = 2130969464;

        public static int minTextSize = 2130969486;

        public static int stepSize = 2130969792;

        private attr() {
        }
    }

    public static final class color {
        public static int pg_banner_background_color = 2131100593;
        public static int pg_banner_on_background_color = 2131100594;
        public static int pg_banner_on_background_secondary_color = 2131100595;
        public static int pg_banner_on_primary_color = 2131100596;
        public static int pg_banner_primary_color = 2131100597;

        private color() {
        }
    }

    public static final class dimen {
        public static int banner_ad_cta_progress_bar_size = 2131165292;
        public static int banner_ad_height = 2131165293;
        public static int banner_ad_info_max_width = 2131165294;
        public static int banner_ad_info_min_width = 2131165295;
        public static int banner_ad_view_cta_text_size = 2131165296;
        public static int banner_ad_view_get_vertical_margin = 2131165297;
        public static int banner_ad_view_icon_size = 2131165298;
        public static int banner_ad_view_margin = 2131165299;
        public static int banner_ad_view_product_description_max_size = 2131165300;
        public static int banner_ad_view_product_description_min_size = 2131165301;
        public static int banner_ad_view_product_name_max_size = 2131165302;
        public static int banner_ad_view_product_name_min_size = 2131165303;
        public static int banner_ad_view_rounded_corners = 2131165304;
        public static int banner_ad_width = 2131165305;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int baseline_chevron_left = 2131230906;
        public static int baseline_close = 2131230907;
        public static int baseline_close_white = 2131230908;
        public static int close = 2131230931;
        public static int info = 2131231132;
        public static int next_reward = 2131231443;
        public static int no_connection = 2131231444;
        public static int tormera_ad_rounded = 2131231459;
        public static int reward = 2131231461;
        public static int reward_circle = 2131231462;
        public static int round_button = 2131231463;
        public static int round_button_bg = 2131231464;
        public static int rounded_outline = 2131231465;
        public static int skip = 2131231466;
        public static int sound = 2131231467;
        public static int sound_off = 2131231468;

        private drawable() {
        }
    }

    public static final class id {
        public static int pg_banner_cta_fl = 2131362624;
        public static int pg_banner_cta_pb = 2131362625;
        public static int pg_banner_cta_tv = 2131362626;
        public static int pg_banner_description_tv = 2131362627;
        public static int pg_banner_product_icon_iv = 2131362628;
        public static int pg_banner_product_name_tv = 2131362629;
        public static int pg_banner_root_view = 2131362630;

        private id() {
        }
    }

    public static final class layout {
        public static int tormera_ad_view = 2131558661;

        private layout() {
        }
    }

    public static final class raw {
        public static int confetti = 2131886083;
        public static int confetti_landscape = 2131886084;
        public static int htmljsbridge = 2131886087;

        private raw() {
        }
    }

    public static final class string {
        public static int browser_no_connection = 2131951671;
        public static int buy = 2131951672;
        public static int buy_for = 2131951673;
        public static int close_and_lose_reward = 2131951689;
        public static int continue_watching = 2131951739;
        public static int device_type = 2131951785;
        public static int init_error_internal_error = 2131951909;
        public static int init_error_invalid_ads = 2131951910;
        public static int init_error_invalid_api_key_for_bundle_id = 2131951911;
        public static int init_error_invalid_api_key_format = 2131951912;
        public static int init_error_invalid_response = 2131951913;
        public static int lose_reward = 2131951917;
        public static int ok = 2131952123;
        public static int privacy_first = 2131952135;
        public static int privacy_last = 2131952136;
        public static int privacy_policy = 2131952137;
        public static int privacy_policy_link = 2131952138;
        public static int purchase_no_internet_connection_dialog_cancel_button = 2131952143;
        public static int purchase_no_internet_connection_dialog_message = 2131952144;
        public static int purchase_no_internet_connection_dialog_positive_button = 2131952145;
        public static int purchase_no_internet_connection_dialog_title = 2131952146;
        public static int show_error_already_showing = 2131952162;
        public static int show_error_error_while_showing = 2131952163;
        public static int show_error_force_closed_by_application = 2131952164;
        public static int show_error_force_closed_by_system = 2131952165;
        public static int show_error_internal_error = 2131952166;
        public static int show_error_media_file_not_found = 2131952167;
        public static int show_error_media_player_error = 2131952168;
        public static int show_error_no_ad_assets_loaded = 2131952169;
        public static int show_error_no_ad_available = 2131952170;
        public static int show_error_no_ad_cached = 2131952171;
        public static int show_error_no_ad_data_loaded = 2131952172;
        public static int show_error_not_initialized = 2131952173;
        public static int show_error_offline_ads_disabled = 2131952174;
        public static int show_error_online_ads_disabled = 2131952175;
        public static int show_error_tormera_disabled = 2131952176;
        public static int show_error_skipped = 2131952177;
        public static int subscribe = 2131952186;
        public static int subscribe_for = 2131952187;
        public static int three_offers_pricing_description = 2131952192;
        public static int two_offers_pricing_description = 2131952354;
        public static int watch_to_end = 2131952361;

        private string() {
        }
    }

    public static final class styleable {
        public static int AutoResizeTextView_maxTextSize;
        public static int AutoResizeTextView_minTextSize = 1;
        public static int AutoResizeTextView_stepSize = 2;
        public static int[] AutoResizeTextView = {2130969464, 2130969486, 2130969792};

        private styleable() {
        }
    }
}
