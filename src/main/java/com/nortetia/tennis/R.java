package com.nortetia.tennis;

public final class R {
    public static final class color {
        public static int black = 0x7f050021;
        public static int black_overlay = 0x7f050022;
        public static int green = 0x7f05005f;
        public static int hint_text_color = 0x7f050062;
        public static int light_blue_600 = 0x7f050063;
        public static int light_blue_900 = 0x7f050064;
        public static int light_blue_A200 = 0x7f050065;
        public static int light_blue_A400 = 0x7f050066;
        public static int notice = 0x7f0503a0;
        public static int purple_200 = 0x7f0503ab;
        public static int purple_500 = 0x7f0503ac;
        public static int purple_700 = 0x7f0503ad;
        public static int rect_blue = 0x7f0503ae;
        public static int rect_red = 0x7f0503af;
        public static int rect_yellow = 0x7f0503b0;
        public static int splash_bg = 0x7f0503b7;
        public static int teal_200 = 0x7f0503be;
        public static int teal_700 = 0x7f0503bf;
        public static int white = 0x7f0503c2;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int logo = 0x7f07009e;

        private drawable() {}
    }

    public static final class id {
        public static int btn_connect = 0x7f080069;
        public static int btn_reconnect = 0x7f08006a;
        public static int btn_reg = 0x7f08006b;
        public static int btn_scan = 0x7f08006c;
        public static int btn_switch = 0x7f08006d;
        public static int btn_test = 0x7f08006e;
        public static int et_serial = 0x7f0800c2;
        public static int iv_logo = 0x7f0800f6;
        public static int main = 0x7f080104;
        public static int recycler_view = 0x7f08017f;
        public static int tv_device_name = 0x7f0801fb;
        public static int tv_device_no = 0x7f0801fc;
        public static int tv_device_title = 0x7f0801fd;
        public static int tv_notice = 0x7f0801fe;
        public static int tv_progress = 0x7f0801ff;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_register = 0x7f0b001d;
        public static int activity_scan = 0x7f0b001e;
        public static int activity_splash = 0x7f0b001f;
        public static int scan_result_list = 0x7f0b006d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int btn_change_device = 0x7f0f0023;
        public static int btn_connect = 0x7f0f0024;
        public static int btn_reconnect_device = 0x7f0f0025;
        public static int btn_reg = 0x7f0f0026;
        public static int btn_start_scan = 0x7f0f0027;
        public static int btn_test_device = 0x7f0f0028;
        public static int et_serial_notice = 0x7f0f0036;
        public static int label_unconnect_device = 0x7f0f003d;
        public static int logo_desc = 0x7f0f003e;
        public static int tv_notice_label = 0x7f0f00b6;
        public static int welcome_label = 0x7f0f00b7;

        private string() {}
    }

    public static final class style {
        public static int Theme_Tennis = 0x7f1002b8;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }

    private R() {}
}
