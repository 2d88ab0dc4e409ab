package rs.evnezo;

/**
 * Resource IDs for the application.
 */
public final class R {

    public static final class color {
        public static int ic_bg = 0x7f030004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg  = 0x7f050006;
        public static int ic_notification = 0x7f050007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int Theme_EvneZo = 0x7f0b000a;
        private style() {}
    }

    private R() {}
}
