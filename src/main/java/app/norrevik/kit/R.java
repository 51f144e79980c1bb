package app.norrevik.kit;

public final class R {
    private R() {}

    public static final class raw {
        public static int dither_ranks = 0x7f0a0000;

        private raw() {}
    }

    public static final class font {
        public static int finlandica = 0x7f050000;
        public static int micro5     = 0x7f050001;

        private font() {}
    }
}
