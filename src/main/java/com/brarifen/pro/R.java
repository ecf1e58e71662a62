package com.brarifen.pro;

public final class R {
    private R() {}

    public static final class drawable {
        public static int mycar_brand_icon = 2130968577;

        public static int ic_road_notice = 2130968576;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130771968;
        public static int ic_launcher_round = 2130771969;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2130837504;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2130903040;
        private style() {}
    }
}
