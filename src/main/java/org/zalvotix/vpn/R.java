package org.zalvotix.vpn;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131034121;
        public static int ic_launcher_foreground = 2131034122;
        public static int ic_splash_blank = 2131034123;
        public static int ic_stat_update = 2131034124;
    }

    public static final class color {
        private color() {}
        public static int night = 2130903044;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131427329;
    }

    public static final class style {
        private style() {}
        public static int Theme_LibreVpn = 2131492879;
        public static int Theme_LibreVpn_Sheet = 2131492880;
        public static int Theme_LibreVpn_Starting = 2131492881;
    }
}
