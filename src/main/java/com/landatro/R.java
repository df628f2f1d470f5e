package com.landatro;

public final class R {
    private R() {}

    public static final class color {
        public static int landatro_bg=2131034169;
        public static int landatro_red=2131034170;
        public static int ic_launcher_background=2131034181;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background=2131165301;
        public static int ic_launcher_foreground=2131165302;
        public static int ic_stat_landatro=2131165303;
        public static int splash=2131165318;
        public static int splash_logo=2131165319;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main=2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher=2131492864;
        public static int ic_launcher_foreground=2131492865;
        public static int ic_launcher_round=2131492866;
        private mipmap() {}
    }

    public static final class raw {
        public static int landatro_message=2131558400;
        public static int landatro_ring=2131558401;
        private raw() {}
    }

    public static final class string {
        public static int app_name=2131623964;
        public static int ch_calls=2131623972;
        public static int ch_general=2131623973;
        public static int ch_messages=2131623974;
        public static int custom_url_scheme=2131623993;
        public static int landatro_cert_sha256=2131623994;
        public static int gcm_defaultSenderId=2131623996;
        public static int google_api_key=2131623997;
        public static int google_app_id=2131623998;
        public static int google_crash_reporting_api_key=2131623999;
        public static int google_storage_bucket=2131624000;
        public static int package_name=2131624002;
        public static int project_id=2131624003;
        public static int title_activity_main=2131624006;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=2131689477;
        public static int AppTheme_NoActionBar=2131689478;
        public static int AppTheme_NoActionBarLaunch=2131689479;
        private style() {}
    }

    public static final class xml {
        public static int config=2131820544;
        public static int file_paths=2131820545;
        private xml() {}
    }
}
