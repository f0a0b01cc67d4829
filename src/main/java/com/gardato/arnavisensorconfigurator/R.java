package com.gardato.arnavisensorconfigurator;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f05007d;

    public static int black_1 = 0x7f050021;

    public static int black_2 = 0x7f050022;

    public static int blue = 0x7f050023;

    public static int blue_1 = 0x7f050024;

    public static int blue_2 = 0x7f050025;

    public static int border = 0x7f05007e;

    public static int error = 0x7f05007f;

    public static int gray = 0x7f050043;

    public static int green = 0x7f050044;

    public static int green_1 = 0x7f050045;

    public static int grey_1 = 0x7f050046;

    public static int grey_2 = 0x7f050047;

    public static int ic_launcher_background = 0x7f05004a;

    public static int primary = 0x7f050059;

    public static int primary_light = 0x7f05005c;

    public static int primary_variant = 0x7f050063;

    public static int red = 0x7f050064;

    public static int red_1 = 0x7f050065;

    public static int secondary = 0x7f050068;

    public static int text = 0x7f050080;

    public static int text1 = 0x7f050073;

    public static int text2 = 0x7f050074;

    public static int text3 = 0x7f050075;

    public static int white = 0x7f050081;

    public static int white_1 = 0x7f05007a;

    public static int yellow = 0x7f05007b;

    public static int yellow_1 = 0x7f05007c;
  }

  public static final class drawable {
    private drawable() {}

    public static int active_count = 0x7f070114;

    public static int alphanumeric_ru_64_col = 0x7f0701df;

    public static int angle = 0x7f070115;

    public static int arrow_back = 0x7f0701e0;

    public static int bas = 0x7f070116;

    public static int bas_1 = 0x7f070117;

    public static int bas_arrows_left = 0x7f070118;

    public static int bas_arrows_rest = 0x7f070119;

    public static int bas_arrows_right = 0x7f07011a;

    public static int bas_icon = 0x7f07011b;

    public static int bas_manual_angle_slide_1_1 = 0x7f07011c;

    public static int bas_manual_angle_slide_2_1 = 0x7f07011d;

    public static int bas_manual_angle_slide_3_1 = 0x7f07011e;

    public static int bas_manual_bucket_slide_1_1 = 0x7f07011f;

    public static int bas_manual_bucket_slide_2_1 = 0x7f070120;

    public static int bas_manual_bucket_slide_3_1 = 0x7f070121;

    public static int bas_manual_bucket_tilt_slide_1_1 = 0x7f070122;

    public static int bas_manual_bucket_tilt_slide_2_1 = 0x7f070123;

    public static int bas_manual_bucket_tilt_slide_3_1 = 0x7f070124;

    public static int bas_manual_calibrate_value = 0x7f070125;

    public static int bas_manual_icon_angle = 0x7f070126;

    public static int bas_manual_icon_bucket = 0x7f070127;

    public static int bas_manual_icon_bucket_1 = 0x7f070128;

    public static int bas_manual_icon_rotation = 0x7f070129;

    public static int bas_manual_icon_rotation_left = 0x7f07012a;

    public static int bas_manual_icon_rotation_right = 0x7f07012b;

    public static int bas_manual_icon_store = 0x7f07012c;

    public static int bas_manual_icon_vibration = 0x7f07012d;

    public static int bas_manual_rotation_parallel_slide_1_1 = 0x7f07012e;

    public static int bas_manual_rotation_parallel_slide_2_1 = 0x7f07012f;

    public static int bas_manual_rotation_parallel_slide_2_2 = 0x7f070130;

    public static int bas_manual_rotation_parallel_slide_2_3 = 0x7f070131;

    public static int bas_manual_rotation_parallel_slide_2_4 = 0x7f070132;

    public static int bas_manual_rotation_parallel_slide_2_5 = 0x7f070133;

    public static int bas_manual_rotation_parallel_slide_2_6 = 0x7f070134;

    public static int bas_manual_rotation_parallel_slide_3_1 = 0x7f070135;

    public static int bas_manual_rotation_parallel_slide_3_2 = 0x7f070136;

    public static int bas_manual_rotation_parallel_slide_3_3 = 0x7f070137;

    public static int bas_manual_rotation_parallel_slide_3_4 = 0x7f070138;

    public static int bas_manual_rotation_parallel_slide_3_5 = 0x7f070139;

    public static int bas_manual_rotation_parallel_slide_3_6 = 0x7f07013a;

    public static int bas_manual_rotation_perpendicular_slide_1_1 = 0x7f07013b;

    public static int bas_manual_rotation_perpendicular_slide_2_1 = 0x7f07013c;

    public static int bas_manual_rotation_perpendicular_slide_2_2 = 0x7f07013d;

    public static int bas_manual_rotation_perpendicular_slide_2_3 = 0x7f07013e;

    public static int bas_manual_rotation_perpendicular_slide_2_4 = 0x7f07013f;

    public static int bas_manual_rotation_perpendicular_slide_2_5 = 0x7f070140;

    public static int bas_manual_rotation_perpendicular_slide_2_6 = 0x7f070141;

    public static int bas_manual_rotation_perpendicular_slide_3_1 = 0x7f070142;

    public static int bas_manual_rotation_perpendicular_slide_3_2 = 0x7f070143;

    public static int bas_manual_rotation_perpendicular_slide_3_3 = 0x7f070144;

    public static int bas_manual_rotation_perpendicular_slide_3_4 = 0x7f070145;

    public static int bas_manual_rotation_perpendicular_slide_3_5 = 0x7f070146;

    public static int bas_manual_rotation_perpendicular_slide_3_6 = 0x7f070147;

    public static int bas_manual_vibration_slide_1_1 = 0x7f070148;

    public static int bas_manual_vibration_slide_2_1 = 0x7f070149;

    public static int bas_manual_vibration_slide_3_1 = 0x7f07014a;

    public static int bas_mode_0 = 0x7f07014b;

    public static int bas_mode_0_1 = 0x7f07014c;

    public static int bas_mode_1 = 0x7f07014d;

    public static int bas_mode_1_1 = 0x7f07014e;

    public static int bas_mode_2 = 0x7f07014f;

    public static int bas_mode_2_1 = 0x7f070150;

    public static int bas_mode_3 = 0x7f070151;

    public static int bas_move = 0x7f070152;

    public static int bas_sensor = 0x7f070153;

    public static int bas_top = 0x7f070154;

    public static int bas_vibration_line = 0x7f070155;

    public static int bas_white = 0x7f070156;

    public static int battery = 0x7f070157;

    public static int battery_empty = 0x7f070158;

    public static int battery_full = 0x7f070159;

    public static int battery_half = 0x7f07015a;

    public static int battery_indicator = 0x7f07015b;

    public static int battery_low = 0x7f07015c;

    public static int bgs_icon = 0x7f07015d;

    public static int bgs_lat = 0x7f07015e;

    public static int bgs_long = 0x7f07015f;

    public static int bgs_main = 0x7f070160;

    public static int calibrating_empty = 0x7f070169;

    public static int calibrating_full = 0x7f07016a;

    public static int chart = 0x7f07016b;

    public static int checkbox_checked = 0x7f07016c;

    public static int checkbox_unchecked = 0x7f07016d;

    public static int circle = 0x7f07016e;

    public static int clear = 0x7f07016f;

    public static int command = 0x7f070170;

    public static int command_change_password = 0x7f070171;

    public static int command_restart = 0x7f070172;

    public static int copy = 0x7f070186;

    public static int firmware = 0x7f070187;

    public static int fuel_big_empty = 0x7f070188;

    public static int fuel_big_empty_divisions = 0x7f070189;

    public static int fuel_indicator = 0x7f07018a;

    public static int fuel_level = 0x7f07018b;

    public static int fuel_triangle = 0x7f07018c;

    public static int ic_counter = 0x7f0701e1;

    public static int ic_launcher_foreground = 0x7f070195;

    public static int ic_launcher_monochrome = 0x7f070196;

    public static int ic_power = 0x7f0701e2;

    public static int ic_screen = 0x7f0701e3;

    public static int ic_service = 0x7f0701e4;

    public static int ic_table = 0x7f0701e5;

    public static int ic_unlock = 0x7f0701e6;

    public static int indicator_circuit_locked_color = 0x7f070197;

    public static int indicator_circuit_locked_white = 0x7f070198;

    public static int indicator_circuit_unlocked_color = 0x7f070199;

    public static int indicator_circuit_unlocked_white = 0x7f07019a;

    public static int indicator_relay = 0x7f07019b;

    public static int inventory = 0x7f0701e7;

    public static int keyboard_arrow_left = 0x7f0701e8;

    public static int keyboard_backspace = 0x7f0701e9;

    public static int light_blue = 0x7f07019c;

    public static int light_white = 0x7f07019d;

    public static int magnet_blue = 0x7f07019e;

    public static int magnet_white = 0x7f07019f;

    public static int manual_blue_line = 0x7f0701a0;

    public static int manual_engine_hours_value = 0x7f0701a1;

    public static int manual_green_line = 0x7f0701a2;

    public static int manual_no_active_engine_hours_value = 0x7f0701a3;

    public static int manual_no_active_rotation_left_value = 0x7f0701a4;

    public static int manual_no_active_rotation_right_value = 0x7f0701a5;

    public static int manual_no_active_rpm_value = 0x7f0701a6;

    public static int manual_no_triggering_value = 0x7f0701a7;

    public static int manual_red_line = 0x7f0701a8;

    public static int manual_rotation_left_value = 0x7f0701a9;

    public static int manual_rotation_right_value = 0x7f0701aa;

    public static int manual_rpm_value = 0x7f0701ab;

    public static int manual_triggering_value = 0x7f0701ac;

    public static int manual_warning_icon = 0x7f0701ad;

    public static int manual_yellow_line = 0x7f0701ae;

    public static int manual_yellow_right_line = 0x7f0701af;

    public static int microcircuit = 0x7f0701b0;

    public static int mode_store = 0x7f0701b1;

    public static int monitor = 0x7f0701b2;

    public static int pen = 0x7f0701c0;

    public static int plus = 0x7f0701c1;

    public static int qr = 0x7f0701ea;

    public static int qr_scan = 0x7f0701c2;

    public static int relay_locked = 0x7f0701c3;

    public static int relay_unlocked = 0x7f0701c4;

    public static int remove = 0x7f0701c5;

    public static int revo = 0x7f0701c6;

    public static int rotation_left = 0x7f0701c7;

    public static int rotation_rest = 0x7f0701c8;

    public static int rotation_right = 0x7f0701c9;

    public static int setting = 0x7f0701eb;

    public static int settings = 0x7f0701ca;

    public static int settings_locked = 0x7f0701cb;

    public static int settings_unlocked = 0x7f0701cc;

    public static int signal_level_green = 0x7f0701cd;

    public static int signal_level_red = 0x7f0701ce;

    public static int stabilization_icon_green = 0x7f0701cf;

    public static int stabilization_icon_red = 0x7f0701d0;

    public static int table = 0x7f0701d1;

    public static int thermometer_big_cold = 0x7f0701d3;

    public static int thermometer_big_divisions = 0x7f0701d4;

    public static int thermometer_big_empty = 0x7f0701d5;

    public static int thermometer_big_hot = 0x7f0701d6;

    public static int thermometer_blue = 0x7f0701d7;

    public static int thermometer_orange = 0x7f0701d8;

    public static int thermometer_white = 0x7f0701d9;

    public static int tooltip_triangle = 0x7f0701dc;

    public static int triggering = 0x7f0701dd;

    public static int triggering_none = 0x7f0701de;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int adv_inter_desc = 0x7f0d001d;

    public static int app_name = 0x7f0d001c;

    public static int capital_to = 0x7f0d001e;

    public static int do_cancel = 0x7f0d001f;

    public static int do_restart = 0x7f0d0020;

    public static int do_yes = 0x7f0d0021;

    public static int general_button_calibrate = 0x7f0d0022;

    public static int general_button_empty = 0x7f0d0023;

    public static int general_button_full = 0x7f0d0024;

    public static int general_button_save = 0x7f0d0025;

    public static int general_header_settings = 0x7f0d0026;

    public static int level_filter = 0x7f0d0027;

    public static int second = 0x7f0d0028;
  }

  public static final class style {
    private style() {}

    public static int Theme_ArnaviSensorConfigurator = 0x7f0e010d;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int file_paths = 0x7f100002;

    public static int network_security_config = 0x7f100003;
  }
}
