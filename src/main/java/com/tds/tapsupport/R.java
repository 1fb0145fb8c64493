package com.tds.tapsupport;

public final class R {

    private R() {
    }

    public static final class anim {

        private anim() {
        }

        public static final int tds_common_anim_loading = 2130772021;

        public static final int tds_common_slide_sheet_land_slide_in = 2130772022;

        public static final int tds_common_slide_sheet_land_slide_out = 2130772023;

        public static final int tds_common_slide_sheet_port_slide_in = 2130772024;

        public static final int tds_common_slide_sheet_port_slide_out = 2130772025;
    }

    public static final class id {

        private id() {
        }

        public static final int bt_permission_cancel = 2131165474;

        public static final int bt_permission_ok = 2131165475;

        public static final int bt_support_network_retry = 2131165476;

        public static final int close = 2131165486;

        public static final int container = 2131165490;

        public static final int fl_support_root = 2131165523;

        public static final int fl_toast_loading = 2131165524;

        public static final int gv_support_loading = 2131165527;

        public static final int ib_support_loading_close = 2131165531;

        public static final int iv_permission_close = 2131165546;

        public static final int iv_support_network_error = 2131165548;

        public static final int iv_support_show_loading = 2131165549;

        public static final int iv_toast_loading = 2131165550;

        public static final int preLoadingLinearLayout = 2131166173;

        public static final int progress = 2131166175;

        public static final int refreshAreaLinearLayout = 2131166179;

        public static final int refreshMessageTextView = 2131166180;

        public static final int rl_permission_top = 2131166185;

        public static final int rl_support_network_container = 2131166186;

        public static final int sdk_fg_container = 2131166193;

        public static final int support_fg_container = 2131166221;

        public static final int taptap_sdk_container = 2131166226;

        public static final int tds_common_tag_unhandled_key_event_manager = 2131166227;

        public static final int tds_common_tag_unhandled_key_listeners = 2131166228;

        public static final int trickView = 2131166240;

        public static final int tv_alert_button_container = 2131166254;

        public static final int tv_alert_negative = 2131166256;

        public static final int tv_alert_positive = 2131166257;

        public static final int tv_permission_content = 2131166272;

        public static final int tv_permission_title = 2131166274;

        public static final int tv_support_network_tip = 2131166278;

        public static final int tv_toast_message = 2131166281;

        public static final int web_container = 2131166291;

        public static final int webview = 2131166294;

        //support module
        public static final int webview_support = 2131166295;
    }

    public static final class layout {

        private layout() {
        }

        public static final int tds_common_activity_oauth_entry = 2131296541;

        public static final int tds_common_permission_forward_setting = 2131296542;

        public static final int tds_common_view_alert = 2131296543;

        public static final int tds_common_view_preloading = 2131296544;

        public static final int tds_common_view_refresh_area = 2131296545;

        public static final int tds_common_view_toast = 2131296546;

        public static final int tds_common_view_toast_message = 2131296547;

        public static final int tds_common_webview_authorize = 2131296548;

        //support module
        public static final int dialog_support = 2131296378;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int tds_common_alert_negative_gray_bg = 2131100191;

        public static final int tds_common_alert_positive_bg = 2131100192;

        public static final int tds_common_authorize_cancel = 2131100193;

        public static final int tds_common_bg_gray_radius_8dp = 2131100194;

        public static final int tds_common_bg_loading = 2131100195;

        public static final int tds_common_bg_toast = 2131100196;

        public static final int tds_common_bg_white_radius_8dp = 2131100197;

        public static final int tds_common_btn_close = 2131100198;

        public static final int tds_common_ic_avatar_default = 2131100199;

        public static final int tds_common_ic_preloading_avatar = 2131100200;

        public static final int tds_common_ic_refresh = 2131100201;

        public static final int tds_common_loading_toast = 2131100202;

        public static final int tds_common_permission_alert_bg = 2131100203;

        public static final int tds_common_permission_close = 2131100204;

        public static final int tds_common_permission_negative_bg = 2131100205;

        public static final int tds_common_permission_positive_bg = 2131100206;

        //support module
        public static final int support_animate_loading = 2131100174;
        public static final int support_network_loading = 2131100176;
        public static final int support_network_error_retry = 2131100175;
        public static final int support_retry_background = 2131100177;
        public static final int support_retry_loading = 2131100178;
        public static final int tds_support_close = 2131100207;
        public static final int tds_support_close_normal = 2131100208;
        public static final int tds_support_close_pressed = 2131100209;
        public static final int tds_support_loading = 2131100210;

    }

    public static final class string {

        private string() {
        }

        //support module
        public static final int support_dialog_cancel = 2131493056;
        public static final int support_loading = 2131493057;
        public static final int support_network_error_retry = 2131493058;
        public static final int support_permission_intent_confirm = 2131493059;
        public static final int support_permission_intent_reason = 2131493060;
        public static final int support_permission_intent_title = 2131493061;
        public static final int support_permission_tip_confirm = 2131493062;
        public static final int support_permission_tip_reason = 2131493063;
        public static final int support_permission_tip_title = 2131493064;
        public static final int support_retry = 2131493065;
    }

    public static final class style {

        private style() {
        }

        public static final int tds_common_DialogTheme = 2131558788;

        public static final int tds_common_animation_slideSheetDialog_landscape = 2131558789;

        public static final int tds_common_animation_slideSheetDialog_portrait = 2131558790;

        public static final int tds_common_permission_dialog = 2131558791;
    }
}
