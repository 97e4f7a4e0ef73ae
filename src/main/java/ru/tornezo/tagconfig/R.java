package ru.tornezo.tagconfig;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int navy = 0x7f010000;

        public static int surface = 0x7f010001;

        public static int teal = 0x7f010002;

        public static int text_secondary = 0x7f010003;

        public static int white = 0x7f010004;
    }

    public static final class drawable {
        private drawable() { }

        public static int app_icon = 0x7f020000;

        public static int field_background = 0x7f020001;
    }

    public static final class id {
        private id() { }

        public static int calibrateButton = 0x7f030000;

        public static int calibrationText = 0x7f030001;

        public static int clearButton = 0x7f030002;

        public static int disconnectButton = 0x7f030003;

        public static int parametersText = 0x7f030004;

        public static int scanButton = 0x7f030005;

        public static int scanProgress = 0x7f030006;

        public static int siteButton = 0x7f030007;

        public static int statusText = 0x7f030008;

        public static int tagList = 0x7f030009;

        public static int updatesButton = 0x7f03000a;
    }

    public static final class layout {
        private layout() { }

        public static int activity_main = 0x7f040000;
    }

    public static final class string {
        private string() { }

        public static int advertising_interval = 0x7f050000;

        public static int app_name = 0x7f050001;

        public static int battery_unknown = 0x7f050002;

        public static int calibrate = 0x7f050003;

        public static int calibrated_rssi = 0x7f050004;

        public static int calibration_hint = 0x7f050005;

        public static int clear_tag = 0x7f050006;

        public static int disconnect = 0x7f050007;

        public static int distance_hint = 0x7f050008;

        public static int packet_mode = 0x7f050009;

        public static int parameters = 0x7f05000a;

        public static int route_id = 0x7f05000b;

        public static int scan = 0x7f05000c;

        public static int site_connect = 0x7f05000d;

        public static int status_ready = 0x7f05000e;

        public static int subtitle = 0x7f05000f;

        public static int tag_id = 0x7f050010;

        public static int title = 0x7f050011;

        public static int tx_power = 0x7f050012;

        public static int vehicle_id = 0x7f050013;

        public static int window_hint = 0x7f050014;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 0x7f060000;
    }

    public static final class xml {
        private xml() { }

        public static int data_extraction_rules = 0x7f070000;
    }
}
