package com.velmetix.intercom;

/**
 * Resource references.
 * 
 * Provides access to all resources in the project.
 * Each resource is assigned a unique integer ID during build process.
 */
public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int bg = 0x7f030002;

    public static int brand = 0x7f030003;

    public static int brand_dark = 0x7f030004;

    public static int call_bg = 0x7f030005;

    public static int green = 0x7f030013;

    public static int icon_bg = 0x7f030014;

    public static int red = 0x7f030017;
  }

  public static final class drawable {

    private drawable() {}

    public static int brand_logo = 0x7f050000;

    public static int btn_round_green = 0x7f050001;

    public static int btn_round_red = 0x7f050002;

    public static int ic_stat_call = 0x7f05001e;

    public static int ic_stat_intercom = 0x7f05001f;
  }

  public static final class id {

    private id() {}

    public static int answer = 0x7f060028;

    public static int appInfo = 0x7f060029;

    public static int battery = 0x7f06002c;

    public static int batteryStatus = 0x7f06002d;

    public static int callerName = 0x7f06002f;

    public static int callerSub = 0x7f060030;

    public static int connStatus = 0x7f060032;

    public static int decline = 0x7f060034;

    public static int defaultRingtone = 0x7f060035;

    public static int fullScreen = 0x7f060039;

    public static int fullScreenStatus = 0x7f06003a;

    public static int notifications = 0x7f060049;

    public static int overlay = 0x7f06004a;

    public static int overlayText = 0x7f06004b;

    public static int pickRingtone = 0x7f06004c;

    public static int reconnect = 0x7f06004d;

    public static int retry = 0x7f06004e;

    public static int ringtoneName = 0x7f060051;

    public static int testRingtone = 0x7f060060;

    public static int version = 0x7f060065;

    public static int web = 0x7f060068;
  }

  public static final class layout {

    private layout() {}

    public static int activity_incoming = 0x7f080000;

    public static int activity_main = 0x7f080001;

    public static int activity_settings = 0x7f080002;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_foreground = 0x7f090001;

    public static int ic_launcher_round = 0x7f090002;
  }

  public static final class raw {

    private raw() {}

    public static int call_of_the_blue = 0x7f0a0000;

    public static int office_ca = 0x7f0a0001;

    public static int ringtone = 0x7f0a0002;
  }

  public static final class string {

    private string() {}

    public static int allow = 0x7f0b0000;

    public static int answer = 0x7f0b0002;

    public static int app_name = 0x7f0b0003;

    public static int attach = 0x7f0b0004;

    public static int background_header = 0x7f0b0005;

    public static int battery_bad = 0x7f0b0006;

    public static int battery_button = 0x7f0b0007;

    public static int battery_msg = 0x7f0b0008;

    public static int battery_ok = 0x7f0b0009;

    public static int battery_title = 0x7f0b000a;

    public static int call_ended_before_answer = 0x7f0b000b;

    public static int ch_calls = 0x7f0b0013;

    public static int ch_calls_desc = 0x7f0b0014;

    public static int ch_messages = 0x7f0b0015;

    public static int ch_messages_desc = 0x7f0b0016;

    public static int ch_missed = 0x7f0b0017;

    public static int ch_service = 0x7f0b0018;

    public static int ch_service_desc = 0x7f0b0019;

    public static int choose_ringtone = 0x7f0b001a;

    public static int connection_header = 0x7f0b002d;

    public static int decline = 0x7f0b002e;

    public static int fullscreen_bad = 0x7f0b002f;

    public static int fullscreen_button = 0x7f0b0030;

    public static int fullscreen_msg = 0x7f0b0031;

    public static int fullscreen_ok = 0x7f0b0032;

    public static int fullscreen_title = 0x7f0b0033;

    public static int incoming_video = 0x7f0b0034;

    public static int incoming_voice = 0x7f0b0035;

    public static int later = 0x7f0b0036;

    public static int loc_failed = 0x7f0b0037;

    public static int loc_queued = 0x7f0b0038;

    public static int loc_recorded = 0x7f0b0039;

    public static int logged_out_text = 0x7f0b003a;

    public static int logged_out_title = 0x7f0b003b;

    public static int missed_call = 0x7f0b003c;

    public static int no_connection = 0x7f0b003d;

    public static int notif_connected_title = 0x7f0b003e;

    public static int notifications_button = 0x7f0b003f;

    public static int oem_msg = 0x7f0b0040;

    public static int oem_title = 0x7f0b0041;

    public static int ok = 0x7f0b0042;

    public static int open_settings = 0x7f0b0043;

    public static int reconnect = 0x7f0b0044;

    public static int retry = 0x7f0b0045;

    public static int ringtone_app_default = 0x7f0b0046;

    public static int ringtone_header = 0x7f0b0047;

    public static int save_failed = 0x7f0b0048;

    public static int saved_to_downloads = 0x7f0b0049;

    public static int settings = 0x7f0b004a;

    public static int share_label = 0x7f0b004b;

    public static int share_too_big = 0x7f0b004c;

    public static int status_connecting = 0x7f0b004e;

    public static int status_in_call = 0x7f0b004f;

    public static int status_not_logged_in = 0x7f0b0050;

    public static int status_online_cloud = 0x7f0b0051;

    public static int status_online_office = 0x7f0b0052;

    public static int status_stopped = 0x7f0b0053;

    public static int status_waiting = 0x7f0b0054;

    public static int test_ringtone = 0x7f0b0055;

    public static int update_allow_install = 0x7f0b0056;

    public static int update_channel = 0x7f0b0057;

    public static int update_downloading = 0x7f0b0058;

    public static int update_failed = 0x7f0b0059;

    public static int update_install = 0x7f0b005a;

    public static int update_none = 0x7f0b005b;

    public static int update_now = 0x7f0b005c;

    public static int update_ready_body = 0x7f0b005d;

    public static int update_ready_title = 0x7f0b005e;

    public static int update_size = 0x7f0b005f;

    public static int update_tap = 0x7f0b0060;

    public static int update_tap_title = 0x7f0b0061;

    public static int update_title = 0x7f0b0062;

    public static int use_app_ringtone = 0x7f0b0063;

    public static int you = 0x7f0b0064;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 0x7f0c0000;

    public static int CallTheme = 0x7f0c0001;

    public static int SettingsButton = 0x7f0c0002;

    public static int SettingsHeader = 0x7f0c0003;

    public static int SettingsTheme = 0x7f0c0004;

    public static int SettingsValue = 0x7f0c0005;
  }

  public static final class xml {

    private xml() {}

    public static int device_admin = 0x7f0e0000;

    public static int file_paths = 0x7f0e0001;

    public static int network_security_config = 0x7f0e0002;
  }
}
