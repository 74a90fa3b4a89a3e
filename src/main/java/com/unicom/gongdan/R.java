package com.unicom.gongdan;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class id {
        public static int webView = 2131231168;
        public static int progressBar = 2131231041;

        private id() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131165343;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int home_url = 2131623965;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Gongdan = 2131690023;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {
        }
    }
}
