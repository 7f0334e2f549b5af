package com.briroro.tv;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int tv_icon = 0x7f010001;
        public static int tv_banner = 0x7f010000;
    }
}
