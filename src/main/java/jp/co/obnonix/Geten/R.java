package jp.co.obnonix.Geten;

public final class R {
    public static final class anim {
        public static final int fadein=0x7f040000;
        public static final int fadeout=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int ampm_off=0x7f080000;
        public static final int white=0x7f080001;
        public static final int android_grey=0x7f080002;
        public static final int whitesmoke=0x7f080003;
        public static final int dimgray=0x7f080005;
        public static final int black=0x7f080004;
        public static final int grey=0x7f080006;
        public static final int grey2=0x7f080007;
        public static final int darkgray=0x7f080008;
        public static final int silver=0x7f080009;
        public static final int ltgrey=0x7f08000a;
        public static final int lightgrey1=0x7f08000b;
        public static final int lightgrey2=0x7f08000c;
        public static final int lightgrey3=0x7f08000d;
        public static final int gainsboro=0x7f08000e;
        public static final int red=0x7f08000f;
        public static final int midnightblue=0x7f080010;
        public static final int navy=0x7f080011;
        public static final int darkblue=0x7f080012;
        public static final int mediumblue=0x7f080013;
        public static final int blue=0x7f080014;
        public static final int deepskyblue=0x7f080015;
        public static final int deepblue=0x7f080016;
        public static final int dodgerblue=0x7f080017;
        public static final int royalblue=0x7f080018;
        public static final int lightblue=0x7f080019;
        public static final int lightblue2=0x7f08001a;
        public static final int lightskyblue=0x7f08001b;
        public static final int peony=0x7f08001c;
        public static final int lightpink2=0x7f08001d;
        public static final int deeppink=0x7f08001e;
        public static final int crimson=0x7f08001f;
        public static final int lavenderblush=0x7f080020;
        public static final int pink=0x7f080021;
        public static final int lightpink=0x7f080022;
        public static final int hotpink=0x7f080023;
        public static final int magenta=0x7f080024;
        public static final int yellow=0x7f080025;
        public static final int orange=0x7f080026;
        public static final int darkorange=0x7f080027;
        public static final int clear=0x7f080028;
        public static final int clear_ltgrey=0x7f080029;
        public static final int clear_white=0x7f08002a;
        public static final int clear_white2=0x7f08002b;
        public static final int clear_white3=0x7f08002c;
        public static final int clear_black=0x7f08002d;
        public static final int clear_blue=0x7f08002e;
        public static final int clear_blue2=0x7f08002f;
        public static final int clear_blue3=0x7f080030;
        public static final int clear_mediumblue=0x7f080031;
        public static final int clear_mediumblue2=0x7f080032;
        public static final int clear_lightskyblue=0x7f080033;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090000;
        public static final int activity_vertical_margin=0x7f090001;
    }
    public static final class drawable {
        public static final int alarm_snooze_2x=0x7f020000;
        public static final int alarm_snooze_on_2x=0x7f020001;
        public static final int alarm_stop_2x=0x7f020002;
        public static final int alarm_stop_on_2x=0x7f020003;
        public static final int arrow_l=0x7f020004;
        public static final int arrow_l_on=0x7f020005;
        public static final int arrow_r=0x7f020006;
        public static final int arrow_r_on=0x7f020007;
        public static final int bg_clock_00_00=0x7f020008;
        public static final int bg_dialog=0x7f020009;
        public static final int bg_dialog_l=0x7f02000a;
        public static final int bg_dialog_l_pressed=0x7f02000b;
        public static final int bg_dialog_positive=0x7f02000c;
        public static final int bg_dialog_positive_pressed=0x7f02000d;
        public static final int bg_dialog_r=0x7f02000e;
        public static final int bg_dialog_r_pressed=0x7f02000f;
        public static final int bg_pt00=0x7f020010;
        public static final int btn_web_close=0x7f020011;
        public static final int btn_web_close_pressed=0x7f020012;
        public static final int file_dl=0x7f020013;
        public static final int file_refresh0=0x7f020014;
        public static final int file_refresh1=0x7f020015;
        public static final int file_refresh2=0x7f020016;
        public static final int file_refresh3=0x7f020017;
        public static final int ic_launcher=0x7f020018;
        public static final int loading=0x7f020019;
        public static final int notify_panel_notification_icon_bg=0x7f02001a;
        public static final int selector_alarm_snooze=0x7f02001b;
        public static final int selector_alarm_stop=0x7f02001c;
        public static final int selector_arrow_l=0x7f02001d;
        public static final int selector_arrow_r=0x7f02001e;
        public static final int selector_btn_dialog_l=0x7f02001f;
        public static final int selector_btn_dialog_positive=0x7f020020;
        public static final int selector_btn_dialog_r=0x7f020021;
        public static final int selector_web_close=0x7f020022;
        public static final int shape_corners_info2=0x7f020023;
        public static final int shape_corners_info3=0x7f020024;
        public static final int web_01=0x7f020025;
    }
    public static final class id {
        public static final int alarm_aert_text=0x7f0b0004;
        public static final int alert_message_background=0x7f0b0000;
        public static final int appIcon=0x7f0b0016;
        public static final int backButton=0x7f0b0009;
        public static final int button1=0x7f0b000f;
        public static final int button2=0x7f0b0010;
        public static final int dailogPositive=0x7f0b0013;
        public static final int dailogPositiveText=0x7f0b0014;
        public static final int description=0x7f0b001c;
        public static final int dialogTextMessage=0x7f0b0012;
        public static final int digitalClock1=0x7f0b0003;
        public static final int dismiss=0x7f0b0001;
        public static final int editText1=0x7f0b0011;
        public static final int editText2=0x7f0b000e;
        public static final int file_refresh0=0x7f0b000b;
        public static final int imageView1=0x7f0b0006;
        public static final int imageView2=0x7f0b0007;
        public static final int imageView_file_dl=0x7f0b000d;
        public static final int layout_web=0x7f0b0005;
        public static final int notificationLayout=0x7f0b0015;
        public static final int progressBar1=0x7f0b000c;
        public static final int progress_bar=0x7f0b001b;
        public static final int progress_bar_frame=0x7f0b001a;
        public static final int progress_text=0x7f0b0017;
        public static final int snooze=0x7f0b0002;
        public static final int time_remaining=0x7f0b0019;
        public static final int title=0x7f0b0018;
        public static final int toast_text=0x7f0b001d;
        public static final int view1=0x7f0b0008;
        public static final int webView1=0x7f0b000a;
    }
    public static final class integer {
        public static final int expansion_file_version=0x7f0a0000;
        public static final int resource_file_count=0x7f0a0001;
    }
    public static final class layout {
        public static final int activity_alarm=0x7f030000;
        public static final int activity_browser=0x7f030001;
        public static final int activity_dialog=0x7f030002;
        public static final int activity_download=0x7f030003;
        public static final int activity_edit=0x7f030004;
        public static final int activity_edit_text=0x7f030005;
        public static final int activity_toast=0x7f030006;
        public static final int dialog_01=0x7f030007;
        public static final int status_bar_ongoing_event_progress_bar=0x7f030008;
        public static final int toaat_01=0x7f030009;
    }
    public static final class raw {
        public static final int sesy003=0x7f050000;
        public static final int sesy006=0x7f050001;
    }
    public static final class string {
        public static final int notification_download_complete=0x7f060000;
        public static final int notification_download_failed=0x7f060001;
        public static final int state_unknown=0x7f060002;
        public static final int state_idle=0x7f060003;
        public static final int state_fetching_url=0x7f060004;
        public static final int state_connecting=0x7f060005;
        public static final int state_downloading=0x7f060006;
        public static final int state_completed=0x7f060007;
        public static final int state_paused_network_unavailable=0x7f060008;
        public static final int state_paused_network_setup_failure=0x7f060009;
        public static final int state_paused_by_request=0x7f06000a;
        public static final int state_paused_wifi_unavailable=0x7f06000b;
        public static final int state_paused_wifi_disabled=0x7f06000c;
        public static final int state_paused_roaming=0x7f06000d;
        public static final int state_paused_sdcard_unavailable=0x7f06000e;
        public static final int state_failed_unlicensed=0x7f06000f;
        public static final int state_failed_fetching_url=0x7f060010;
        public static final int state_failed_sdcard_full=0x7f060011;
        public static final int state_failed_cancelled=0x7f060012;
        public static final int state_failed=0x7f060013;
        public static final int kilobytes_per_second=0x7f060014;
        public static final int time_remaining=0x7f060015;
        public static final int time_remaining_notification=0x7f060016;
        public static final int app_name=0x7f060017;
        public static final int offical_web_uri=0x7f060018;
        public static final int yes=0x7f060019;
        public static final int close=0x7f06001a;
        public static final int expansion_file_length=0x7f06001b;
        public static final int alarm_release=0x7f06001c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070005;
        public static final int AppTheme=0x7f070006;
        public static final int ButtonBackground=0x7f070003;
        public static final int NotificationText=0x7f070000;
        public static final int NotificationTextSecondary=0x7f070004;
        public static final int NotificationTextShadow=0x7f070001;
        public static final int NotificationTitle=0x7f070002;
        public static final int alarm_list_left_column=0x7f070007;
        public static final int clock=0x7f070008;
    }
}
