package com.jalmetix.guktojourney;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558433;
        private string() {}
    }
    public static final class mipmap {
        public static int app_icon = 2131492864, ic_launcher_foreground = 2131492866, ic_launcher_background = 2131492865;
        private mipmap() {}
    }
}
