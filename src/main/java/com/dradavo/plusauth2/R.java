package com.dradavo.plusauth2;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int list_preference_entries = 0x7f030000;
        public static int list_preference_entry_values = 0x7f030001;
        public static int multi_select_list_preference_default_value = 0x7f030002;
        public static int pref_example_list_titles = 0x7f030003;
        public static int pref_example_list_values = 0x7f030004;
        public static int pref_sync_frequency_titles = 0x7f030005;
        public static int pref_sync_frequency_values = 0x7f030006;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f06002d;
        public static int colorBackground = 0x7f06002e;
        public static int colorBackgroundBottomAppBar = 0x7f06002f;
        public static int colorCardBackground = 0x7f060030;
        public static int colorPrimary = 0x7f060031;
        public static int colorPrimaryDark = 0x7f060032;
        public static int colorTransparent = 0x7f060033;
        public static int textColor = 0x7f0602eb;
        public static int textColorPrimary = 0x7f0602ec;
        public static int textColorSecondary = 0x7f0602ed;
    }

    public static final class drawable {
        private drawable() {}

        public static int dradavo_inc_splash = 0x7f080087;
        public static int ic_delete_forever_black_18dp = 0x7f08008c;
        public static int ic_delete_forever_black_24dp = 0x7f08008d;
        public static int ic_delete_forever_black_36dp = 0x7f08008e;
        public static int ic_delete_forever_black_48dp = 0x7f08008f;
        public static int ic_delete_forever_color1_18dp = 0x7f080090;
        public static int ic_delete_forever_color_18dp = 0x7f080091;
        public static int ic_delete_forever_white_24dp = 0x7f080092;
        public static int ic_delete_forever_white_36dp = 0x7f080093;
        public static int ic_delete_forever_white_48dp = 0x7f080094;
        public static int ic_delete_white_48dp = 0x7f080095;
        public static int ic_info_black_24dp = 0x7f080096;
        public static int ic_launcher_background = 0x7f080098;
        public static int ic_launcher_foreground = 0x7f080099;
        public static int ic_notifications_black_24dp = 0x7f0800a1;
        public static int ic_sync_black_24dp = 0x7f0800a3;
        public static int mic_logo01_white = 0x7f0800b9;
        public static int plusauth_icon = 0x7f0800ec;
        public static int plusauth_roundicon = 0x7f0800ed;
        public static int plusauth_splash = 0x7f0800ee;
        public static int plusauth_splash_publisher = 0x7f0800ef;
        public static int power_by_dradavo_inc = 0x7f0800f0;
        public static int power_by_dradavo_inc_min = 0x7f0800f1;
        public static int splash = 0x7f0800f3;
    }

    public static final class id {
        private id() {}

        public static int DBMessage = 0x7f090004;
        public static int ScrollView = 0x7f09000d;
        public static int TextView_ptime = 0x7f090010;
        public static int TextView_sitename = 0x7f090011;
        public static int TextView_username = 0x7f090012;
        public static int action_settings = 0x7f090049;
        public static int activity_main = 0x7f09004d;
        public static int activity_settings = 0x7f09004e;
        public static int activity_user_list = 0x7f09004f;
        public static int button3 = 0x7f09006d;
        public static int buttonRestart = 0x7f09006f;
        public static int closeButton = 0x7f090085;
        public static int completeMsgTextView = 0x7f090088;
        public static int decoratedBarcodeView = 0x7f09009d;
        public static int delete_button = 0x7f09009f;
        public static int edit_connection = 0x7f0900bd;
        public static int edit_connection_listview = 0x7f0900be;
        public static int fragment = 0x7f0900d8;
        public static int fragment_container = 0x7f0900d9;
        public static int imageView = 0x7f0900f2;
        public static int imageView2 = 0x7f0900f3;
        public static int imageViewBack = 0x7f0900f4;
        public static int item_description = 0x7f0900fc;
        public static int item_title = 0x7f0900fd;
        public static int pager = 0x7f090163;
        public static int progress = 0x7f090175;
        public static int progress_message = 0x7f090178;
        public static int resultView = 0x7f09017e;
        public static int textTimer = 0x7f0901eb;
        public static int textView = 0x7f0901ed;
        public static int textViewUid = 0x7f0901ee;
        public static int textView_fragment = 0x7f0901ef;
        public static int textView_leftSwipe = 0x7f0901f0;
        public static int textView_rightSwipe = 0x7f0901f1;
        public static int textView_siteid = 0x7f0901f2;
        public static int toolbar = 0x7f090201;
        public static int webview1 = 0x7f09021b;
    }

    public static final class layout {
        private layout() {}

        public static int activity_delay_splash = 0x7f0c001c;
        public static int activity_display_message = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int activity_settings = 0x7f0c001f;
        public static int activity_user_list = 0x7f0c0020;
        public static int decorated_barcode_view = 0x7f0c0022;
        public static int dialog_progress = 0x7f0c0032;
        public static int fragment = 0x7f0c0034;
        public static int list_item = 0x7f0c0036;
    }

    public static final class menu {
        private menu() {}

        public static int menu_main = 0x7f0e0000;
        public static int menu_settings = 0x7f0e0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int appicon = 0x7f0f0000;
        public static int appicon_2x = 0x7f0f0001;
        public static int appicon_60_2x = 0x7f0f0002;
        public static int appicon_60_3x = 0x7f0f0003;
        public static int appicon_72 = 0x7f0f0004;
        public static int appicon_72_2x = 0x7f0f0005;
        public static int appicon_76 = 0x7f0f0006;
        public static int appicon_76_2x = 0x7f0f0007;
        public static int appicon_835_2x = 0x7f0f0008;
        public static int appicon_small = 0x7f0f0009;
        public static int appicon_small_2x = 0x7f0f000a;
        public static int appicon_small_3x = 0x7f0f000b;
        public static int appicon_small_40 = 0x7f0f000c;
        public static int appicon_small_40_2x = 0x7f0f000d;
        public static int appicon_small_50 = 0x7f0f000e;
        public static int appicon_small_50_2x = 0x7f0f000f;
        public static int cmn_btn_clr = 0x7f0f0010;
        public static int cmn_btn_ok = 0x7f0f0011;
        public static int del_btn = 0x7f0f0012;
        public static int delete_btn = 0x7f0f0013;
        public static int error_btn = 0x7f0f0014;
        public static int ic_arrow_back_white_48dp = 0x7f0f0015;
        public static int ic_build_white_48dp = 0x7f0f0016;
        public static int ic_chevron_left_black_48dp = 0x7f0f0017;
        public static int ic_chevron_left_white_48dp = 0x7f0f0018;
        public static int ic_delete_forever_white_24dp = 0x7f0f0019;
        public static int ic_launcher = 0x7f0f001a;
        public static int ic_launcher_round = 0x7f0f001b;
        public static int ic_mode_edit_white_48dp = 0x7f0f001c;
        public static int logo = 0x7f0f001d;
        public static int plusauth_icon = 0x7f0f001e;
        public static int plusauth_roundicon = 0x7f0f001f;
        public static int plusauth_splash = 0x7f0f0020;
        public static int ready_btn = 0x7f0f0021;
        public static int set_btn_clr = 0x7f0f0022;
        public static int start_btn = 0x7f0f0023;
        public static int unset_btn = 0x7f0f0024;
    }

    public static final class string {
        private string() {}

        public static int Test = 0x7f120000;
        public static int action_settings = 0x7f12001c;
        public static int allow_access_to_camera = 0x7f12001d;
        public static int allow_securekey_for_lockscreen = 0x7f12001e;
        public static int app_name = 0x7f120020;
        public static int applyuser = 0x7f120023;
        public static int barcode_scan = 0x7f120024;
        public static int barcode_scan_complete_desc_aleady_used = 0x7f120025;
        public static int barcode_scan_complete_desc_complete = 0x7f120026;
        public static int barcode_scan_complete_desc_error = 0x7f120027;
        public static int barcode_scan_complete_desc_period = 0x7f120028;
        public static int barcode_scan_complete_press_left_key_for_rtn = 0x7f120029;
        public static int barcode_scan_complete_title_aleady_used = 0x7f12002a;
        public static int barcode_scan_complete_title_complete = 0x7f12002b;
        public static int barcode_scan_complete_title_error = 0x7f12002c;
        public static int barcode_scan_complete_title_period = 0x7f12002d;
        public static int barcode_scan_error_desc_format_error = 0x7f12002e;
        public static int barcode_scan_error_desc_network_error = 0x7f12002f;
        public static int barcode_scan_error_desc_protocol_error = 0x7f120030;
        public static int barcode_scan_error_press_left_key_for_rtn = 0x7f120031;
        public static int barcode_scan_error_title_network_error = 0x7f120032;
        public static int barcode_scan_error_title_read_error = 0x7f120033;
        public static int barcodereader_name_en = 0x7f120034;
        public static int barcordreader_message = 0x7f120035;
        public static int barcordreader_name = 0x7f120036;
        public static int button_apply = 0x7f12003d;
        public static int button_search = 0x7f12003e;
        public static int button_send = 0x7f12003f;
        public static int close = 0x7f120044;
        public static int connect_Page = 0x7f120045;
        public static int connect_to_auth_key = 0x7f120046;
        public static int connect_to_auth_summary = 0x7f120047;
        public static int connect_to_auth_title = 0x7f120048;
        public static int connection_desc_complete = 0x7f120049;
        public static int connection_desc_error = 0x7f12004a;
        public static int connection_title_complete = 0x7f12004b;
        public static int connection_title_error = 0x7f12004c;
        public static int dbmessage = 0x7f12004e;
        public static int device_confirm_description = 0x7f120050;
        public static int device_confirm_title = 0x7f120051;
        public static int dialog_message_camera_permission = 0x7f120052;
        public static int dialog_message_camera_permission_en = 0x7f120053;
        public static int dialog_title_camera_permission = 0x7f120054;
        public static int dialog_title_camera_permission_en = 0x7f120055;
        public static int edit_message = 0x7f120056;
        public static int fragmentid = 0x7f12005d;
        public static int input_username = 0x7f120060;
        public static int left_Swipe = 0x7f120062;
        public static int please_allow_securekey_for_lockscreen = 0x7f1200d5;
        public static int pref_default_display_name = 0x7f1200d6;
        public static int pref_description_social_recommendations = 0x7f1200d7;
        public static int pref_header_data_sync = 0x7f1200d8;
        public static int pref_header_general = 0x7f1200d9;
        public static int pref_header_notifications = 0x7f1200da;
        public static int pref_ringtone_silent = 0x7f1200db;
        public static int pref_title_add_friends_to_messages = 0x7f1200dc;
        public static int pref_title_display_name = 0x7f1200dd;
        public static int pref_title_new_message_notifications = 0x7f1200de;
        public static int pref_title_ringtone = 0x7f1200df;
        public static int pref_title_social_recommendations = 0x7f1200e0;
        public static int pref_title_sync_frequency = 0x7f1200e1;
        public static int pref_title_system_sync_settings = 0x7f1200e2;
        public static int pref_title_vibrate = 0x7f1200e3;
        public static int preference_add_connection = 0x7f1200e4;
        public static int preference_add_connection_key = 0x7f1200e5;
        public static int preference_adjust_otp_time = 0x7f1200e6;
        public static int preference_adjust_otp_time_key = 0x7f1200e7;
        public static int preference_contact = 0x7f1200e8;
        public static int preference_contact_key = 0x7f1200e9;
        public static int preference_contact_url = 0x7f1200ea;
        public static int preference_copyright = 0x7f1200ec;
        public static int preference_copyright_key = 0x7f1200ed;
        public static int preference_copyright_url = 0x7f1200ee;
        public static int preference_edit_connection = 0x7f1200ef;
        public static int preference_edit_connection_key = 0x7f1200f0;
        public static int preference_privacy = 0x7f1200f1;
        public static int preference_privacy_key = 0x7f1200f2;
        public static int preference_privacy_url = 0x7f1200f3;
        public static int preference_terms = 0x7f1200f4;
        public static int preference_terms_key = 0x7f1200f5;
        public static int preference_terms_url = 0x7f1200f6;
        public static int preference_title = 0x7f1200f7;
        public static int preference_userguide = 0x7f1200f8;
        public static int preference_userguide_key = 0x7f1200f9;
        public static int preference_userguide_url = 0x7f1200fa;
        public static int ptime = 0x7f1200fb;
        public static int publisher_name = 0x7f1200fc;
        public static int return_msg = 0x7f1200fd;
        public static int right_Swipe = 0x7f1200fe;
        public static int searchuser = 0x7f120101;
        public static int securelock_off = 0x7f120104;
        public static int siteid = 0x7f120107;
        public static int sitename = 0x7f120108;
        public static int start_datetime = 0x7f120109;
        public static int start_scan = 0x7f12010a;
        public static int status = 0x7f12010b;
        public static int status_error = 0x7f12010d;
        public static int status_ready = 0x7f12010e;
        public static int status_start = 0x7f12010f;
        public static int status_unset = 0x7f120110;
        public static int subtitle = 0x7f120111;
        public static int tap_the_screen_to_start_authentication = 0x7f120113;
        public static int textview = 0x7f120114;
        public static int textview_username = 0x7f120115;
        public static int timesync_already_correct = 0x7f120116;
        public static int timesync_corrected = 0x7f120117;
        public static int title_activity_settings = 0x7f120118;
        public static int title_activity_user_list = 0x7f120119;
        public static int todo = 0x7f12011a;
        public static int toolbar_settings = 0x7f12011b;
        public static int unset_dialog_message = 0x7f12011c;
        public static int unset_dialog_title = 0x7f12011d;
        public static int unset_site_name = 0x7f12011e;
        public static int unset_sitename = 0x7f12011f;
        public static int unset_user_name = 0x7f120120;
        public static int user_delete_dialog_message = 0x7f120121;
        public static int user_delete_dialog_title = 0x7f120122;
        public static int user_list_delete = 0x7f120123;
        public static int username_text = 0x7f120124;
    }

    public static final class style {
        private style() {}

        public static int AlertDialogTheme = 0x7f130002;
        public static int AppTheme = 0x7f13000a;
        public static int AppTheme_AppBarOverlay = 0x7f13000b;
        public static int AppTheme_NoActionBar = 0x7f13000c;
        public static int AppTheme_PopupOverlay = 0x7f13000d;
        public static int SplashTheme = 0x7f1301af;
    }

    public static final class xml {
        private xml() {}

        public static int preference = 0x7f150000;
    }
}
