package uk.co.ixnenex.sdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon = 2131230868;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int main = 2131492926;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755044;
        public static final int hello = 2131755150;

        private string() {
        }
    }
}
