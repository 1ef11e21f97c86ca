package com.solrilia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f03000b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f050058;
        public static int ic_launcher_foreground = 0x7f050059;
        public static int ic_launcher_full = 0x7f05005a;
        public static int logo_solrilia = 0x7f05005b;
        public static int tv_banner = 0x7f050069;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        private string() {}

        public static int app_label_fallback = 0x7f0c0001;
        public static int app_name = 0x7f0c0002;
    }

    public static final class style {
        private style() {}

        public static int Theme_SolriLia = 0x7f0d002f;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0f0000;
    }
}
