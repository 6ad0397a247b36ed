package com.dravolin.importer;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_background=0x7f020004;
    private color() {}

  }

  public static final class drawable {
    public static int favicon_brand=0x7f040002;
    public static int favicon_brand_mono=0x7f040003;
    public static int game_genshin_icon=0x7f040004;
    public static int game_hsr_icon=0x7f040005;
    public static int game_zzz_icon=0x7f040006;
    public static int ic_importer_mark=0x7f04000d;
    public static int ic_importer_monochrome=0x7f04000e;
    public static int ic_notification_gt=0x7f04000f;
    private drawable() {}

  }

  public static final class mipmap {
    public static int ic_gt_launcher_round_v2=0x7f080000;
    public static int ic_gt_launcher_v2=0x7f080001;
    public static int ic_launcher=0x7f080002;
    private mipmap() {}

  }

  public static final class string {
    public static int adb_after_import_tip=0x7f090000;
    public static int adb_auto_retry_hint=0x7f090001;
    public static int adb_checking=0x7f090002;
    public static int adb_checking_description=0x7f090003;
    public static int adb_connected=0x7f090004;
    public static int adb_connected_description=0x7f090005;
    public static int adb_connection_title=0x7f090006;
    public static int adb_developer_hint=0x7f090007;
    public static int adb_enable_wifi_debugging=0x7f090008;
    public static int adb_no_new_code=0x7f090009;
    public static int adb_open_device_info=0x7f09000a;
    public static int adb_open_settings=0x7f09000b;
    public static int adb_pair_fallback=0x7f09000c;
    public static int adb_recovery_both=0x7f09000d;
    public static int adb_recovery_question=0x7f09000e;
    public static int adb_recovery_wifi_only=0x7f09000f;
    public static int adb_reenable_developer=0x7f090010;
    public static int adb_retry=0x7f090011;
    public static int adb_unavailable=0x7f090012;
    public static int adb_unavailable_description=0x7f090013;
    public static int app_importer=0x7f090017;
    public static int app_label=0x7f090018;
    public static int app_name=0x7f090019;
    public static int auto_detect=0x7f09001a;
    public static int button_busy=0x7f09001b;
    public static int button_done=0x7f09001c;
    public static int button_extend_scan=0x7f09001d;
    public static int button_import=0x7f09001e;
    public static int button_live_scan=0x7f09001f;
    public static int button_pair=0x7f090020;
    public static int button_retry=0x7f090021;
    public static int button_scan=0x7f090022;
    public static int button_stop_scan=0x7f090023;
    public static int capture_can_extend=0x7f09002b;
    public static int capture_cancelled=0x7f09002c;
    public static int capture_evidence=0x7f09002d;
    public static int capture_failed=0x7f09002e;
    public static int capture_guide=0x7f09002f;
    public static int capture_listening=0x7f090030;
    public static int capture_no=0x7f090031;
    public static int capture_notification_body=0x7f090032;
    public static int capture_notification_channel=0x7f090033;
    public static int capture_notification_title=0x7f090034;
    public static int capture_timeout_no_key=0x7f090035;
    public static int capture_timeout_none=0x7f090036;
    public static int capture_timeout_rejected=0x7f090037;
    public static int capture_wrong_game=0x7f090038;
    public static int capture_yes=0x7f090039;
    public static int connect_caption=0x7f09003c;
    public static int connect_desc=0x7f09003d;
    public static int connect_now=0x7f09003e;
    public static int connect_port_label=0x7f09003f;
    public static int connect_tip=0x7f090040;
    public static int connected=0x7f090041;
    public static int connected_desc=0x7f090042;
    public static int device_link_confirm_on_site=0x7f090045;
    public static int device_link_expired=0x7f090046;
    public static int device_link_failed=0x7f090047;
    public static int device_link_registering=0x7f090048;
    public static int device_link_required=0x7f090049;
    public static int device_link_success=0x7f09004a;
    public static int first_pair=0x7f09004c;
    public static int game_switch_note=0x7f09004d;
    public static int guide_back=0x7f09004e;
    public static int guide_debug_body=0x7f09004f;
    public static int guide_debug_title=0x7f090050;
    public static int guide_dev_body=0x7f090051;
    public static int guide_dev_title=0x7f090052;
    public static int guide_errors_body=0x7f090053;
    public static int guide_errors_title=0x7f090054;
    public static int guide_footer=0x7f090055;
    public static int guide_game_body=0x7f090056;
    public static int guide_game_title=0x7f090057;
    public static int guide_import_body=0x7f090058;
    public static int guide_import_title=0x7f090059;
    public static int guide_intro_body=0x7f09005a;
    public static int guide_intro_title=0x7f09005b;
    public static int guide_makers_body=0x7f09005c;
    public static int guide_makers_title=0x7f09005d;
    public static int guide_open_dev=0x7f09005e;
    public static int guide_pair_body=0x7f09005f;
    public static int guide_pair_title=0x7f090060;
    public static int guide_ports_body=0x7f090061;
    public static int guide_ports_title=0x7f090062;
    public static int guide_short=0x7f090063;
    public static int guide_site_body=0x7f090064;
    public static int guide_site_title=0x7f090065;
    public static int guide_subtitle=0x7f090066;
    public static int guide_switch_body=0x7f090067;
    public static int guide_switch_title=0x7f090068;
    public static int guide_title=0x7f090069;
    public static int import_description=0x7f09006a;
    public static int import_key_expired=0x7f09006b;
    public static int import_result_complete=0x7f09006c;
    public static int import_stat_account_total=0x7f09006d;
    public static int import_stat_errors=0x7f09006e;
    public static int import_stat_imported=0x7f09006f;
    public static int independent_notice=0x7f090071;
    public static int link_found_badge=0x7f090073;
    public static int manage_link_on_site=0x7f0900b6;
    public static int need_help=0x7f0900b8;
    public static int no_pair_needed=0x7f0900b9;
    public static int not_connected=0x7f0900ba;
    public static int open_guide_cta=0x7f0900bc;
    public static int pair_again=0x7f0900bd;
    public static int pair_code_label=0x7f0900be;
    public static int pair_continue_scan=0x7f0900bf;
    public static int pair_description=0x7f0900c0;
    public static int pair_floating_help=0x7f0900c1;
    public static int pair_floating_hide=0x7f0900c2;
    public static int pair_floating_show=0x7f0900c3;
    public static int pair_method_floating=0x7f0900c4;
    public static int pair_method_notification=0x7f0900c5;
    public static int pair_method_notification_help=0x7f0900c6;
    public static int pair_notification_cancel=0x7f0900c7;
    public static int pair_notification_channel=0x7f0900c8;
    public static int pair_notification_channel_description=0x7f0900c9;
    public static int pair_notification_code_hint=0x7f0900ca;
    public static int pair_notification_enter_code=0x7f0900cb;
    public static int pair_notification_failed=0x7f0900cc;
    public static int pair_notification_pairing=0x7f0900cd;
    public static int pair_notification_ready=0x7f0900ce;
    public static int pair_notification_start=0x7f0900cf;
    public static int pair_notification_stop=0x7f0900d0;
    public static int pair_notification_success=0x7f0900d1;
    public static int pair_notification_timeout=0x7f0900d2;
    public static int pair_notification_title=0x7f0900d3;
    public static int pair_notification_wait_port=0x7f0900d4;
    public static int pair_notify_permission_denied=0x7f0900d5;
    public static int pair_notify_retry=0x7f0900d6;
    public static int pair_notify_settings_unavailable=0x7f0900d7;
    public static int pair_notify_stopped=0x7f0900d8;
    public static int pair_notify_waiting_code=0x7f0900d9;
    public static int pair_notify_waiting_port=0x7f0900da;
    public static int pair_popup_hint=0x7f0900db;
    public static int pair_popup_settings=0x7f0900dc;
    public static int pair_port_label=0x7f0900dd;
    public static int paired_badge=0x7f0900de;
    public static int port_detected=0x7f0900df;
    public static int port_manual=0x7f0900e0;
    public static int profile_uid_banner=0x7f0900e1;
    public static int progress_current_item=0x7f0900e2;
    public static int progress_detail=0x7f0900e3;
    public static int progress_summary=0x7f0900e4;
    public static int progress_title=0x7f0900e5;
    public static int scan_description=0x7f0900e8;
    public static int scan_instructions=0x7f0900e9;
    public static int screen_caption=0x7f0900ea;
    public static int screen_tagline=0x7f0900eb;
    public static int section_connect=0x7f0900ec;
    public static int section_guide=0x7f0900ed;
    public static int section_import=0x7f0900ee;
    public static int section_pair=0x7f0900ef;
    public static int section_scan=0x7f0900f0;
    public static int security_body=0x7f0900f1;
    public static int security_title=0x7f0900f2;
    public static int select_game=0x7f0900f3;
    public static int settings_label=0x7f0900f5;
    public static int settings_short=0x7f0900f6;
    public static int site_link=0x7f0900f7;
    public static int stage_import=0x7f0900f9;
    public static int stage_pair=0x7f0900fa;
    public static int stage_scan=0x7f0900fb;
    public static int status_code_missing=0x7f090100;
    public static int status_connect_port_missing=0x7f090101;
    public static int status_continue=0x7f090102;
    public static int status_default=0x7f090103;
    public static int status_failed=0x7f090104;
    public static int status_found=0x7f090105;
    public static int status_invalid_handoff=0x7f090106;
    public static int status_label=0x7f090107;
    public static int status_missing_import=0x7f090108;
    public static int status_operation_failed=0x7f090109;
    public static int status_pair_port_missing=0x7f09010a;
    public static int status_pair_restored=0x7f09010b;
    public static int status_paired=0x7f09010c;
    public static int status_pairing=0x7f09010d;
    public static int status_pill_busy=0x7f09010e;
    public static int status_pill_ready=0x7f09010f;
    public static int status_pill_warning=0x7f090110;
    public static int status_progress=0x7f090111;
    public static int status_start=0x7f090112;
    public static int status_submitting=0x7f090113;
    public static int status_success=0x7f090114;
    public static int step_badge=0x7f090115;
    public static int uid_mismatch_warning=0x7f09011b;
    public static int update_description=0x7f09011c;
    public static int update_failed=0x7f09011d;
    public static int update_install=0x7f09011e;
    public static int update_later=0x7f09011f;
    public static int update_title=0x7f090120;
    public static int update_wait=0x7f090121;
    public static int video_guide_error=0x7f090122;
    public static int video_guide_exit_fullscreen=0x7f090123;
    public static int video_guide_fullscreen=0x7f090124;
    public static int video_guide_loading=0x7f090125;
    public static int video_guide_pause=0x7f090126;
    public static int video_guide_pending=0x7f090127;
    public static int video_guide_play=0x7f090128;
    public static int video_guide_site=0x7f090129;
    public static int video_guide_subtitle=0x7f09012a;
    public static int video_guide_title=0x7f09012b;
    public static int waiting_badge=0x7f09012c;
    public static int workflow=0x7f09012d;
    public static int workflow_active_title=0x7f09012e;
    public static int workflow_begin_auto=0x7f09012f;
    public static int workflow_done_body=0x7f090130;
    public static int workflow_done_title=0x7f090131;
    public static int workflow_failed_body=0x7f090132;
    public static int workflow_failed_title=0x7f090133;
    public static int workflow_found_body=0x7f090134;
    public static int workflow_found_title=0x7f090135;
    public static int workflow_link_body=0x7f090136;
    public static int workflow_link_title=0x7f090137;
    public static int workflow_listen_body=0x7f090138;
    public static int workflow_need_adb=0x7f090139;
    public static int workflow_need_link=0x7f09013a;
    public static int workflow_notification_channel=0x7f09013b;
    public static int workflow_notification_channel_description=0x7f09013c;
    public static int workflow_open_app=0x7f09013d;
    public static int workflow_open_site=0x7f09013e;
    public static int workflow_pair_pending_body=0x7f09013f;
    public static int workflow_pair_pending_title=0x7f090140;
    public static int workflow_paired_body=0x7f090141;
    public static int workflow_paired_generic=0x7f090142;
    public static int workflow_paired_title=0x7f090143;
    public static int workflow_ready_body=0x7f090144;
    public static int workflow_ready_title=0x7f090145;
    public static int workflow_sending_body=0x7f090146;
    public static int workflow_start_capture=0x7f090147;
    public static int workflow_stopped_body=0x7f090148;
    public static int workflow_stopped_title=0x7f090149;
    public static int workflow_timeout_body=0x7f09014a;
    public static int workflow_timeout_title=0x7f09014b;
    public static int workflow_upload_body=0x7f09014c;
    public static int workflow_view_site=0x7f09014d;
    public static int wrong_game_notification_channel=0x7f09014e;
    private string() {}

  }

  public static final class xml {
    public static int network_security_config=0x7f0c0000;
    public static int update_file_paths=0x7f0c0001;
    private xml() {}

  }
}
