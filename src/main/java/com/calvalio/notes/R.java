package com.calvalio.notes;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class id {
        public static int notif_status = 0x7f020000;
        public static int notif_toggle = 0x7f020001;
        private id() {}
    }
    public static final class layout {
        public static int notif_recorder = 0x7f030000;
        private layout() {}
    }
    public static final class drawable {
        public static int bg_stop_button = 0x7f010001;
        public static int bg_record_button = 0x7f010000;
        public static int ic_stop = 0x7f010003;
        public static int ic_record = 0x7f010002;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 0x7f040000;
        public static int channel_name = 0x7f040001;
        public static int stop_recorder = 0x7f04000f;
        public static int start_recorder = 0x7f04000d;
        public static int recording = 0x7f04000a;
        public static int ready = 0x7f040008;
        public static int open_settings = 0x7f040007;
        public static int notif_needed = 0x7f040006;
        public static int login = 0x7f040002;
        public static int signed_out = 0x7f04000c;
        public static int stop = 0x7f04000e;
        public static int mic_needed = 0x7f040004;
        public static int upload_failed = 0x7f040011;
        public static int uploading = 0x7f040012;
        public static int thinking = 0x7f040010;
        public static int signed_in = 0x7f04000b;
        public static int logout = 0x7f040003;
        public static int record = 0x7f040009;
        public static int note_saved = 0x7f040005;
        private string() {}
    }
}
