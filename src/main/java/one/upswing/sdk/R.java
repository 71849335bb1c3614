package one.upswing.sdk;

public final class R {

    private R() {
    }

    public static final class layout {
        public static final int activity_get_token = 2131492892;
        public static final int activity_s_m_s_send = 2131492894;
        public static final int activity_upswing = 2131492895;
        public static final int upswing_progress_layout = 2131493085;
        public static final int upswing_web_view_fragment = 2131493086;
        public static final int web_error_layout = 2131493087;

        private layout() {
        }
    }

    public static final class id {
        public static final int btn_go_back = 2131296375;
        public static final int container = 2131296433;
        public static final int error_layout = 2131296491;
        public static final int error_msg_tv = 2131296492;
        public static final int progress_circular = 2131296717;
        public static final int retry_button = 2131296723;
        public static final int status_tv = 2131296795;
        public static final int upswing_web_view = 2131296857;

        private id() {
        }
    }

    public static final class drawable {
        public static final int bg_img = 2131230961;
        public static final int btn_blue = 2131230962;
        public static final int checkbox = 2131230972;
        public static final int checked_checkbox = 2131230973;
        public static final int corner__border = 2131230996;
        public static final int curve_blue_corner__border = 2131230997;
        public static final int curve_white_corner__border = 2131230998;
        public static final int dot_img = 2131231004;
        public static final int hide_curve_border = 2131231009;
        public static final int ic__hide_view = 2131231010;
        public static final int ic_background = 2131231014;
        public static final int ic_baseline_home_24 = 2131231015;
        public static final int ic_baseline_logout_24 = 2131231016;
        public static final int ic_baseline_wifi_off_24 = 2131231017;
        public static final int ic_consent_page_banner = 2131231020;
        public static final int ic_eye_view = 2131231021;
        public static final int ic_handshake_img = 2131231022;
        public static final int ic_hide_otp_bg = 2131231023;
        public static final int ic_transparent = 2131231032;
        public static final int ic_vector_down = 2131231033;
        public static final int ic_yesbank_logo = 2131231034;
        public static final int keyboard_button_bg = 2131231037;
        public static final int keyboard_divider = 2131231038;
        public static final int pin_curve_border = 2131231092;
        public static final int transparent = 2131231098;
        public static final int unchecked_checkbox = 2131231099;
        public static final int yesbank_logo = 2131231100;

        private drawable() {
        }
    }

    public static final class color {
        public static final int btn_active_color = 2131099693;
        public static final int btn_disable_color = 2131099694;
        public static final int colorAccent = 2131099704;
        public static final int colorPrimary = 2131099705;
        public static final int colorPrimaryAccent = 2131099706;
        public static final int colorPrimaryDark = 2131099707;
        public static final int purple_200 = 2131100254;
        public static final int purple_500 = 2131100255;
        public static final int purple_700 = 2131100256;
        public static final int text_blue_color = 2131100273;

        private color() {
        }
    }

    public static final class string {
        public static final int publickey = 2131820736;
        public static final int sslKey = 2131820741;
        public static final int sslKey2 = 2131820742;
        public static final int sslKey3 = 2131820743;
        public static final int urls = 2131820748;

        private string() {
        }
    }

    public static final class style {
        public static final int MyAlertDialogStyle = 2131886422;
        public static final int Theme_AppCompat_Translucent = 2131886663;
        public static final int Theme_Transparent = 2131886746;

        private style() {
        }
    }
}
