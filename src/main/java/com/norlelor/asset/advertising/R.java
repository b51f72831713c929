package com.norlelor.asset.advertising;

public final class R {
    public static final class attr {
    }

    public static final class layout {
        public static final int page_internal_webview = 0x7f030000;
        public static final int webviewlayout = 0x7f030001;
    }

    public static final class id {
        public static final int webview = 0x7f060000;
    }

    public static final class drawable {
        public static final int bg_action_bar = 0x7f020000;
        public static final int image_logo = 0x7f020001;
        public static final int loading = 0x7f020002;
        public static final int shape = 0x7f020003;
    }

    public static final class anim {
        public static final int progress_rotate = 0x7f040000;
    }

    public static final class string {
        public static final int app_name1 = 0x7f050000;
        public static final int handlerleak = 0x7f050001;
    }
}
