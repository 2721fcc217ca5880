package dev.mimerel.adhan;

public final class R {
    public static final class raw { public static final int azan = 0x7f060000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f050000; }
    public static final class drawable {
        public static final int ic_stat = 0x7f020001;
        public static final int hl_bg = 0x7f020000;
        public static final int widget_bg = 0x7f020002;
    }
    public static final class id {
        public static final int title = 0x7f030012, sub = 0x7f03000c, cd = 0x7f030005, root = 0x7f03000b;
        public static final int n0 = 0x7f030006, n1 = 0x7f030007, n2 = 0x7f030008, n3 = 0x7f030009, n4 = 0x7f03000a;
        public static final int t0 = 0x7f03000d, t1 = 0x7f03000e, t2 = 0x7f03000f, t3 = 0x7f030010, t4 = 0x7f030011;
        public static final int c0 = 0x7f030000, c1 = 0x7f030001, c2 = 0x7f030002, c3 = 0x7f030003, c4 = 0x7f030004;
    }
    public static final class layout { public static final int widget = 0x7f040000; }
    public static final class color {
        public static final int accent = 0x7f010000, hl = 0x7f010002, card = 0x7f010001, sec = 0x7f010004, label = 0x7f010003;
    }
    public static final class xml { public static final int widget_info = 0x7f070000; }
}
