package com.weltetra.owner;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent=0x7f050019;
        public static int bad=0x7f050022;
        public static int card=0x7f050031;
        public static int deep=0x7f050036;
        public static int ink=0x7f050067;
        public static int lagoon=0x7f050068;
        public static int line=0x7f050069;
        public static int muted=0x7f0502f8;
        public static int paper=0x7f0502fb;
        // Pop palette.
        public static int pop_amber=0x7f0502fc;
        public static int pop_blue=0x7f0502fd;
        public static int pop_green=0x7f0502fe;
        public static int pop_orange=0x7f0502ff;
        public static int pop_pink=0x7f050300;
        public static int pop_red=0x7f050301;
        public static int pop_sun=0x7f050302;
        public static int pop_violet=0x7f050303;
        public static int tint_amber=0x7f050318;
        public static int tint_blue=0x7f050319;
        public static int tint_green=0x7f05031a;
        public static int tint_red=0x7f05031b;
        public static int tint_violet=0x7f05031c;
    }
    public static final class drawable {
        private drawable() {}

        public static int bg_ask=0x7f070079;
        public static int bg_band=0x7f07007a;
        public static int bg_chip_amber=0x7f07007b;
        public static int bg_chip_blue=0x7f07007c;
        public static int bg_chip_green=0x7f07007d;
        public static int bg_chip_red=0x7f07007e;
        public static int bg_field=0x7f07007f;
        public static int bg_go=0x7f070080;
        public static int ic_stat_bell=0x7f0700a1;
    }
    public static final class id {
        private id() {}

        public static int ask=0x7f08004c;
        public static int error=0x7f0800a2;
        public static int open=0x7f080127;
        public static int site=0x7f080170;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main=0x7f0b001c;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0d0000;
    }
    public static final class string {
        private string() {}

        public static int app_name=0x7f0f001d;
        public static int ask=0x7f0f001f;
        public static int bad_address=0x7f0f0020;
        public static int change_long=0x7f0f002e;
        public static int change_short=0x7f0f002f;
        public static int chip_accounts=0x7f0f0033;
        public static int chip_alerts=0x7f0f0034;
        public static int chip_bookings=0x7f0f0035;
        public static int chip_sites=0x7f0f0036;
        public static int help=0x7f0f0041;
        public static int hint=0x7f0f0043;
        public static int intro=0x7f0f0045;
        public static int intro_ml=0x7f0f0046;
        public static int label=0x7f0f0048;
        public static int open=0x7f0f00b0;
        public static int sites_long=0x7f0f00c1;
        public static int sites_short=0x7f0f00c2;
        public static int title=0x7f0f00c4;
    }
    public static final class style {
        private style() {}

        public static int Theme_Owner=0x7f100274;
    }
    public static final class xml {
        private xml() {}

        public static int shortcuts=0x7f120001;
    }
}
