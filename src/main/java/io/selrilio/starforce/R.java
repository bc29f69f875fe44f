package io.selrilio.starforce;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {}
        public static int ic_launcher_background = 2130771970;
        public static int ic_launcher_foreground = 2130771971;
        public static int ic_launcher_monochrome = 2130771972; }
    public static final class mipmap { private mipmap() {}
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_round = 2130837505; }
}
