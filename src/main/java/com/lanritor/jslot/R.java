package com.lanritor.jslot;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034160;
        public static int colorBackground = 2131034161;
        public static int colorBackgroundCardView = 2131034162;
        public static int colorLayoutBackground = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int colorText = 2131034166;
        public static int colorText2 = 2131034167;
        public static int green = 2131034214;
        public static int purple_200 = 2131034881;
        public static int purple_500 = 2131034882;
        public static int purple_700 = 2131034883;
        public static int red = 2131034884;
        public static int teal_200 = 2131034897;
        public static int teal_700 = 2131034898;
        public static int transparent = 2131034901;
        public static int white = 2131034902;
        public static int yellow = 2131034903;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {
        }
    }

    public static final class id {
        public static int toolbar = 2131231142;
        public static int webview = 2131231169;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_setting = 2131427357;
        public static int activity_welcome = 2131427358;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_adaptive_back = 2131558401;
        public static int ic_launcher_adaptive_fore = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int Theme_MyApplication = 2131755637;
        public static int backArrowTheme = 2131756136;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
