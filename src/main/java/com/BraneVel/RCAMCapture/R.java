package com.BraneVel.RCAMCapture;

public final class R {
    private R() { }

    public static final class id { private id() { }
        public static int chPreview = 2131230840;
        public static int chSpin = 2131230843;
        public static int chStatus = 2131230844;
        public static int chNote = 2131230839;
        public static int chList = 2131230835;
        public static int chShut = 2131230841;
        public static int chSide = 2131230842;
        public static int chCam = 2131230830;
        public static int chLeft = 2131230834;
        public static int chBusy = 2131230829;
        public static int chThumb = 2131230849;
        public static int chItem = 2131230833;
        public static int chStrip = 2131230845;
        public static int chStripTitle = 2131230848;
        public static int chStripRow = 2131230847;
        public static int chStripClose = 2131230846;
        public static int chBack = 2131230828;
        public static int chListRow = 2131230838;
        public static int chListItem = 2131230836;
        public static int chListNote = 2131230837;
        public static int chDesc = 2131230832;
        public static int chClose = 2131230831;
        public static int clName = 2131230858;
        public static int clDesc = 2131230857;
        public static int clCount = 2131230856;
        public static int cliteLang = 2131230862;
        public static int cliteLink = 2131230863;
        public static int clitePaste = 2131230865;
        public static int cliteOpen = 2131230864;
        public static int cliteCode = 2131230859;
        public static int cliteCodeGo = 2131230860;
        public static int cliteCodeMsg = 2131230861;
        public static int cliteRecent = 2131230866;
        public static int cliteRecentTitle = 2131230867;
    }

    public static final class layout { private layout() { }
        public static int activity_capture_helper = 2131427356;
        public static int item_capture_checklist = 2131427363;
        public static int activity_capture_lite = 2131427357;
    }

    public static final class string { private string() { }
        public static int app_name = 2131623966;
        public static int caphelp_title = 2131624000;
        public static int caphelp_need_cam = 2131623984;
        public static int caphelp_err_auth = 2131623977;
        public static int caphelp_err_cam = 2131623978;
        public static int caphelp_loading = 2131623983;
        public static int caphelp_shoot = 2131623988;
        public static int caphelp_shots_count = 2131623989;
        public static int caphelp_shots_empty = 2131623994;
        public static int caphelp_shots_err = 2131623995;
        public static int caphelp_shots_open = 2131623998;
        public static int caphelp_shots_loading = 2131623996;
        public static int caphelp_bad_link = 2131623975;
        public static int caphelp_sent = 2131623987;
        public static int caphelp_closed = 2131623976;
        public static int caphelp_gone = 2131623980;
        public static int caphelp_shots_locked = 2131623997;
        public static int caphelp_last_shot = 2131623981;
        public static int caphelp_shots_del = 2131623990;
        public static int caphelp_shots_del_confirm = 2131623991;
        public static int caphelp_shots_del_err = 2131623992;
        public static int caphelp_shots_deleting = 2131623993;
        public static int caphelp_back_list = 2131623974;
        public static int caphelp_list_hint = 2131623982;
        public static int caphelp_pick_item = 2131623986;
        public static int caphelp_pending_exit = 2131623985;
        public static int caphelp_stay = 2131623999;
        public static int caphelp_exit_anyway = 2131623979;
        public static int clite_title = 2131624005;
        public static int clite_desc = 2131624001;
        public static int clite_paste = 2131624004;
        public static int clite_open = 2131624003;
        public static int clite_hint = 2131624002;
        public static int lite_code_label = 2131624037;
        public static int lite_code_btn = 2131624035;
        public static int lite_code_checking = 2131624036;
        public static int lite_code_short = 2131624039;
        public static int lite_code_wrong = 2131624040;
        public static int lite_code_many = 2131624038;
        public static int lite_recent_title = 2131624042;
        public static int lite_or_link = 2131624041;
        public static int default_web_client_id = 2131624025;
        public static int firebase_database_url = 2131624029;
        public static int gcm_defaultSenderId = 2131624030;
        public static int google_api_key = 2131624031;
        public static int google_app_id = 2131624032;
        public static int google_crash_reporting_api_key = 2131624033;
        public static int google_storage_bucket = 2131624034;
        public static int project_id = 2131624043;
    }

    public static final class color { private color() { }
        public static int primary = 2131034196;
        public static int primary_dark = 2131034197;
        public static int cloud_text = 2131034159;
        public static int ic_launcher_background = 2131034181;
    }

    public static final class drawable { private drawable() { }
        public static int ic_logo = 2131165302;
        public static int capturebtn = 2131165271;
        public static int ic_launcher_foreground = 2131165301;
        public static int cl_card = 2131165272;
        public static int cl_card_done = 2131165273;
    }

    public static final class mipmap { private mipmap() { }
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style { private style() { }
        public static int Theme_RCamHelper = 2131689740;
    }
}
