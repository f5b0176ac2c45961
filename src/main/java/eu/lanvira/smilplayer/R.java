package eu.lanvira.smilplayer;

/**
 * Resource constants — the few style/string/xml IDs the app uses.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f080000;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;
        public static int AppTheme_Fullscreen = 0x7f090001;
        private style() {}
    }

    /** res/xml/device_admin.xml — the device admin policy. */
    public static final class xml {
        public static int device_admin = 0x7f0b0000;
        private xml() {}
    }
}
