package ro.cymerel.fexdroid;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tlou_app_icon = 2130771968;
        public static int tlou_dialog_background = 2130771969;
        public static int tlou_hero = 2130771970;
        private drawable() {}
    }

    public static final class style {
        public static int TlouAlertTheme = 2130837504;
        public static int TlouTheme = 2130837505;
        private style() {}
    }
}
