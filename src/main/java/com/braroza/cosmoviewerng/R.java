package com.braroza.cosmoviewerng;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_foreground = 0x7f02000c;
        public static final int tv_banner = 0x7f020011;
        public static final int bg_toolbar_button = 0x7f020007;
        public static final int bg_sidebar = 0x7f020004;
        public static final int bg_sidebar_button = 0x7f020005;
        public static final int bg_sidebar_button_destructive = 0x7f020006;
        public static final int bg_list_row = 0x7f020003;
        public static final int bg_chip_positive = 0x7f020002;
        public static final int bg_chip_negative = 0x7f020000;
        public static final int bg_chip_neutral = 0x7f020001;
        public static final int ic_settings = 0x7f02000e;
        public static final int ic_sliders = 0x7f02000f;
        public static final int ic_web = 0x7f020010;
        public static final int ic_disconnect = 0x7f02000b;
        public static final int ic_refresh = 0x7f02000d;
        public static final int ic_bluetooth = 0x7f020009;
        public static final int ic_antenna_off = 0x7f020008;
        public static final int ic_chevron_right = 0x7f02000a;
    }

    public static final class color {
        private color() {}
        public static final int launcher_icon_background = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static final int AppTheme = 0x7f040000;
    }
}
