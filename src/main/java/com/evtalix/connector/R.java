package com.evtalix.connector;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int splash_in = 0x7f010020;
        public static int splash_out = 0x7f010021;

        private anim() {
        }
    }

    public static final class color {
        public static int colorAccent = 0x7f05002e;
        public static int colorPrimary = 0x7f05002f;
        public static int colorPrimaryDark = 0x7f050030;

        private color() {
        }
    }

    public static final class drawable {
        public static int qk_game_load01 = 0x7f07008b;
        public static int qk_game_load02 = 0x7f07008c;
        public static int qk_game_load03 = 0x7f07008d;
        public static int qk_game_load04 = 0x7f07008e;
        public static int qk_game_load05 = 0x7f07008f;
        public static int qk_game_load06 = 0x7f070090;
        public static int qk_game_load07 = 0x7f070091;
        public static int qk_game_load08 = 0x7f070092;
        public static int qk_game_loadbg = 0x7f070093;
        public static int qk_game_loading = 0x7f070094;
        public static int yy_release_sdk_h = 0x7f070101;
        public static int yy_release_sdk_s = 0x7f070102;

        private drawable() {
        }
    }

    public static final class id {
        public static int qk_img_loading = 0x7f080129;

        private id() {
        }
    }

    public static final class layout {
        public static int qk_game_view_loading = 0x7f0b0066;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int black_bg = 0x7f0c0000;
        public static int icon = 0x7f0c0001;
        public static int main_bg = 0x7f0c0002;
        public static int main_bg1 = 0x7f0c0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001b;
        public static int browser_game_res_url_prefix = 0x7f0e001f;
        public static int exitgame_tip_text = 0x7f0e0026;
        public static int game_debug_url = 0x7f0e002a;
        public static int game_name = 0x7f0e002b;
        public static int game_release_url = 0x7f0e002c;
        public static int game_request_main_url_api = 0x7f0e002d;
        public static int game_url = 0x7f0e002e;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 0x7f0f0008;
        public static int Theme_AppCompat_ActionBar_Fullscreen_IsNoTranslucent = 0x7f0f018c;
        public static int Theme_AppCompat_NoActionBar_Fullscreen = 0x7f0f01a2;
        public static int Theme_AppCompat_NoActionBar_Fullscreen_IsNoTranslucent = 0x7f0f01a3;
        public static int Theme_AppCompat_NoActionBar_Translucent_Fullscreen = 0x7f0f01a4;
        public static int ay_dialog_style = 0x7f0f02db;
        public static int qk_game_style_loading = 0x7f0f02dc;

        private style() {
        }
    }
}
