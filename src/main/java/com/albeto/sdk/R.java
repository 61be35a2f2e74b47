package com.albeto.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static int progressBar;

        static {
            progressBar = 2131230856;
        }

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_loading;

        static {
            dialog_loading = 2131427359;
        }

        private layout() {
        }
    }

    public static final class raw {
        public static int logback;

        static {
            logback = 2131558403;
        }

        private raw() {
        }
    }
}
