package com.soldatia.uploadsdk;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837672;
    }
    public static final class string {
        public static final int app_name = 2131296282;
        public static final int facebook_app_id = 2131296283;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131165189;
        public static final int AppTheme = 2131165190;
    }
}
