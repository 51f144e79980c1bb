package app.norrevik.choppa.lite;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_ChoppaLite = 0x7f0c0008;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher    = 0x7f090000;
        public static int ic_launcher_fg = 0x7f090001;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_bg = 0x7f020004;
        public static int lite_bg        = 0x7f020005;

        private color() {}
    }
}
