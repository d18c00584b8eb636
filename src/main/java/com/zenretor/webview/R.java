package com.zenretor.webview;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165328;

        public static int ic_launcher_foreground = 2131165329;
    }

    public static final class id {
        private id() {}

        public static int btnRetry = 2131230808;

        public static int btnScanAgain = 2131230809;

        public static int deviceListView = 2131230852;

        public static int offlineText = 2131231010;

        public static int offlineView = 2131231011;

        public static int progressBar = 2131231044;

        public static int scanProgress = 2131231062;

        public static int statusText = 2131231110;

        public static int swipeRefresh = 2131231115;

        public static int webView = 2131231177;
    }

    public static final class layout {
        private layout() {}

        public static int activity_device_list = 2131427356;

        public static int activity_main = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;

        public static int izin_bluetooth_ditolak = 2131689527;

        public static int mencari_perangkat = 2131689566;

        public static int muat_ulang = 2131689629;

        public static int pilih_printer = 2131689635;

        public static int scan_lagi = 2131689636;

        public static int tidak_ada_koneksi = 2131689644;

        public static int tidak_ada_perangkat = 2131689645;
    }

    public static final class style {
        private style() {}

        public static int Theme_PosWebView = 2131755636;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;

        public static int network_security_config = 2131886081;
    }
}
