package com.soldatia.companionappsdk;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200a8;
    }
    public static final class string {
        public static final int app_name=0x7f09001a;
        public static final int facebook_app_id=0x7f09001b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070005;
        public static final int AppTheme=0x7f070006;
    }
}
