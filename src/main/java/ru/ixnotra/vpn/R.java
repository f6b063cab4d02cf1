package ru.ixnotra.vpn;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2130968576;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;
    }

    public static final class color {
        private color() {}

        public static int pulse_black = 2130771969;
        public static int pulse_lime = 2130771971;
        public static int pulse_muted = 2130771972;
        public static int pulse_white = 2130771973;
        public static int pulse_icon_background = 2130771970;
        public static int plan_b_accent = 2130771968;
    }

    public static final class drawable {
        private drawable() {}

        public static int telegram_mark = 2130837510;
        public static int plan_b_launcher_foreground = 2130837504;
        public static int pulse_splash = 2130837509;
        public static int plan_b_mark = 2130837505;
        public static int planb_companion_photo = 2130837507;
        public static int planb_companion = 2130837506;
        public static int planb_companion_wait = 2130837508;
    }
}
