package de.soldazo.orta;

/** Ressourcen-IDs der App. */
public final class R {
    public static final class string { public static int app_name = 0x7f080000; }
    public static final class color {
        public static int ic_launcher_background = 0x7f020000;
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;
        public static int ic_launcher_round = 0x7f060001;
    }
    public static final class drawable {
        public static int ic_share_notification = 0x7f030002;
        public static int ic_launcher_foreground = 0x7f030000;
        public static int ic_launcher_monochrome = 0x7f030001;
    }

    private R() { }
}
