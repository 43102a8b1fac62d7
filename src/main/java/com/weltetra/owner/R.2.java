package com.weltetra.owner;

public final class R {
    private R() {}

    public static final class color {
        public static int accent   = 0x7f050019;
        public static int bad      = 0x7f050022;
        public static int deep     = 0x7f050035;
        public static int ink      = 0x7f050066;
        public static int lagoon   = 0x7f050067;
        public static int muted    = 0x7f0502f5;
        public static int paper    = 0x7f0502f8;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_bell = 0x7f070099;
        private drawable() {}
    }

    public static final class id {
        public static int error = 0x7f0800a1;
        public static int open  = 0x7f080126;
        public static int site  = 0x7f08016f;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name           = 0x7f0f001d;
        public static int bad_address        = 0x7f0f001f;
        public static int change_long        = 0x7f0f002d;
        public static int change_short       = 0x7f0f002e;
        public static int help               = 0x7f0f003c;
        public static int hint               = 0x7f0f003e;
        public static int intro              = 0x7f0f0040;
        public static int intro_ml           = 0x7f0f0041;
        public static int label              = 0x7f0f0043;
        public static int open               = 0x7f0f00ab;
        public static int title              = 0x7f0f00bd;
        private string() {}
    }

    public static final class style {
        public static int Theme_Owner = 0x7f100274;
        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 0x7f120001;
        private xml() {}
    }
}
