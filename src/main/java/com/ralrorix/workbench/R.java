package com.ralrorix.workbench;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_blue_light = 0x7f030003;
        public static int brand_blue = 0x7f030002;
        public static int ic_launcher_background = 0x7f030006;
    }

    public static final class drawable {
        private drawable() {}
        public static int scan_corner_tr = 0x7f050017;
        public static int scan_corner_bl = 0x7f050014;
        public static int scan_corner_br = 0x7f050015;
        public static int ic_launcher_foreground = 0x7f050006;
        public static int scan_corner_tl = 0x7f050016;
    }

    public static final class id {
        private id() {}
        public static int btn_flashlight = 0x7f06002d;
        public static int btn_close = 0x7f06002b;
        public static int btn_flash = 0x7f06002c;
        public static int barcode_scanner = 0x7f060028;
        public static int tv_prompt = 0x7f06005a;
        public static int btn_album = 0x7f06002a;
    }

    public static final class layout {
        private layout() {}
        public static int custom_scan = 0x7f080002;
        public static int activity_scan = 0x7f080000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_RalrorixWorkbench = 0x7f0c0008;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
    }
}
