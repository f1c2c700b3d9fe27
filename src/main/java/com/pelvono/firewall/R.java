package com.pelvono.firewall;

/** Ressource-IDs. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131427344;
        public static int title = 2131427593;
        public static int vpn_channel_name = 2131427597;
        public static int vpn_stop_short = 2131427603;
        public static int engine_subtitle_dns_full = 2131427604;
        public static int engine_subtitle_dns_split = 2131427605;
        public static int current_period_header = 2131427608;
        public static int home_pro_badge = 2131427609;
        public static int stats_locked_hint = 2131427610;
        public static int vpn_start_short = 2131427602;
        public static int vpn_session_name = 2131427601;
        public static int vpn_notification_text = 2131427600;
        public static int vpn_notification_full = 2131427599;
        public static int vpn_inactive_hint = 2131427598;
        public static int error_unknown = 2131427426;
        public static int notifications_denied = 2131427533;
        public static int qs_tile_label = 2131427542;
        public static int qs_tile_inactive = 2131427541;
        public static int monitor_tab = 2131427509;
        public static int status_error = 2131427584;
        public static int status_resolved = 2131427585;
        public static int status_allowed = 2131427581;
        public static int status_blocked = 2131427583;
        public static int action_block = 2131427334;
        public static int action_allow = 2131427333;
        public static int channel_mobile = 2131427388;
        public static int channel_wifi = 2131427389;
        public static int kill_switch_title = 2131427443;
        public static int auto_boot_title = 2131427348;
        public static int prototype_notice = 2131427540;
        public static int dns_tab = 2131427409;
        public static int engine_tab = 2131427425;
        public static int network_stats_permission = 2131427524;
        public static int no_profiles = 2131427531;
        public static int profiles_title = 2131427539;
        public static int apply_profile = 2131427346;
        public static int delete_profile = 2131427402;
        public static int profile_name_placeholder = 2131427536;
        public static int profile_name_label = 2131427535;
        public static int save_profile = 2131427550;
        public static int no_domain_rules = 2131427529;
        public static int domain_pattern_placeholder = 2131427414;
        public static int domain_pattern_label = 2131427413;
        public static int add_domain_rule = 2131427336;
        public static int domain_rules_title = 2131427416;
        public static int no_net_rules = 2131427530;
        public static int net_target_placeholder = 2131427517;
        public static int net_target_label = 2131427516;
        public static int add_net_rule = 2131427337;
        public static int net_rules_title = 2131427514;
        public static int engine_rules_title = 2131427424;
        public static int add_blocklist = 2131427335;
        public static int blocklist_url_placeholder = 2131427373;
        public static int blocklist_url_label = 2131427372;
        public static int blocklist_name_label = 2131427364;
        public static int blocklists_title = 2131427375;
        public static int blocklist_sync_now = 2131427368;
        public static int blocklist_syncing = 2131427370;
        public static int blocklist_never_synced = 2131427365;
        public static int blocklist_sync_daily = 2131427366;
        public static int blocklist_sync_manual = 2131427367;
        public static int blocklist_sync_weekly = 2131427369;
        public static int blocklist_auto_sync = 2131427361;
        public static int blocklist_local_list = 2131427363;
        public static int close = 2131427392;
        public static int reset_rules_confirm = 2131427548;
        public static int reset_rules = 2131427547;
        public static int apply_mtu = 2131427345;
        public static int tunnel_mtu_label = 2131427596;
        public static int dns_protocol = 2131427406;
        public static int custom_dns_name = 2131427399;
        public static int custom_dns_help = 2131427398;
        public static int shared_uid_warning = 2131427554;
        public static int shared_uid_badge = 2131427553;
        public static int filter_shared_uid = 2131427432;
        public static int filter_all = 2131427431;
        public static int engine_rules_subtitle = 2131427423;
        public static int no_apps = 2131427528;
        public static int full_tunnel_notice = 2131427436;
        public static int block_app_action = 2131427356;
        public static int system_apps = 2131427590;
        public static int block_visible = 2131427359;
        public static int allow_visible = 2131427341;
        public static int domain_rules_desc = 2131427415;
        public static int block_domain_action = 2131427357;
        public static int allow_domain_action = 2131427339;
        public static int no_app_connections = 2131427527;
        public static int domain_note_label = 2131427412;
        public static int engine_mode_desc = 2131427421;
        public static int engine_mode_title = 2131427422;
        public static int recent_app_connections = 2131427545;
        public static int stats_errors = 2131427569;
        public static int stats_blocked = 2131427560;
        public static int export_csv = 2131427428;
        public static int refresh_logs = 2131427546;
        public static int clear_logs = 2131427391;
        public static int clear_filters = 2131427390;
        public static int stats_received = 2131427572;
        public static int stats_sent = 2131427575;
        public static int stats_total = 2131427580;
        public static int stats_daily = 2131427563;
        public static int stats_scope = 2131427574;
        public static int stats_by_app = 2131427561;
        public static int stats_dns_data = 2131427567;
        public static int stats_system_uid = 2131427577;
        public static int stats_empty = 2131427568;
        public static int stats_title = 2131427579;
        public static int search = 2131427551;
        public static int show_all_count = 2131427555;
        public static int show_top_5 = 2131427556;
        public static int stats_by_protocol = 2131427562;
        public static int bootstrap_ips = 2131427377;
        public static int allow_ip_action = 2131427340;
        public static int auto_boot_desc = 2131427347;
        public static int block_ip_action = 2131427358;
        public static int backup_desc = 2131427349;
        public static int stats_show_destinations = 2131427576;
        public static int stats_hide_destinations = 2131427570;
        public static int stats_queries = 2131427571;
        public static int strict_bootstrap = 2131427587;
        public static int bootstrap_invalid = 2131427376;
        public static int about_fonts = 2131427328;
        public static int about_license = 2131427329;
        public static int about_privacy = 2131427330;
        public static int about_source = 2131427331;
        public static int about_version = 2131427332;
        public static int allow = 2131427338;
        public static int allowed_from_monitor = 2131427342;
        public static int backup_export = 2131427350;
        public static int backup_exported = 2131427351;
        public static int backup_failed = 2131427352;
        public static int backup_import = 2131427353;
        public static int backup_title = 2131427354;
        public static int block = 2131427355;
        public static int blocked_from_monitor = 2131427360;
        public static int blocklist_import_empty = 2131427362;
        public static int blocklist_url_invalid = 2131427371;
        public static int blocklists_desc = 2131427374;
        public static int bootstrap_ips_help = 2131427378;
        public static int cancel = 2131427386;
        public static int channel_dns = 2131427387;
        public static int collapse_section = 2131427395;
        public static int confirm = 2131427396;
        public static int custom_dns = 2131427397;
        public static int delete_rule = 2131427403;
        public static int dns_manager_intro = 2131427404;
        public static int dns_manager_title = 2131427405;
        public static int dns_provider = 2131427407;
        public static int dns_saved = 2131427408;
        public static int doh_endpoint = 2131427410;
        public static int doh_label = 2131427411;
        public static int dot_hostname = 2131427417;
        public static int dot_label = 2131427418;
        public static int endpoint = 2131427420;
        public static int expand_section = 2131427427;
        public static int export_json = 2131427429;
        public static int export_open_failed = 2131427430;
        public static int firewall_page_desc = 2131427433;
        public static int firewall_page_title = 2131427434;
        public static int firewall_tab = 2131427435;
        public static int import_blocklist_file = 2131427437;
        public static int io_create_failed = 2131427440;
        public static int io_open_failed = 2131427441;
        public static int kill_switch_desc = 2131427442;
        public static int mode_dns_only = 2131427501;
        public static int mode_full_tunnel = 2131427502;
        public static int monitor_empty = 2131427503;
        public static int monitor_export_failed = 2131427504;
        public static int monitor_exported = 2131427505;
        public static int monitor_page_desc = 2131427506;
        public static int monitor_page_title = 2131427507;
        public static int monitor_search = 2131427508;
        public static int monitor_total = 2131427510;
        public static int monitor_traffic = 2131427511;
        public static int monitor_export = 2131427607;
        public static int net_rules_desc = 2131427513;
        public static int net_target_invalid = 2131427515;
        public static int network_stats_by_app = 2131427518;
        public static int network_stats_empty = 2131427519;
        public static int network_stats_error = 2131427520;
        public static int network_stats_grant = 2131427521;
        public static int network_stats_loading = 2131427522;
        public static int network_stats_period = 2131427523;
        public static int network_stats_scope = 2131427525;
        public static int network_stats_title = 2131427526;
        public static int profile_applied = 2131427534;
        public static int profile_saved = 2131427537;
        public static int profiles_desc = 2131427538;
        public static int save_dns_settings = 2131427549;
        public static int stats_destinations = 2131427564;
        public static int stats_destinations_empty = 2131427565;
        public static int stats_destinations_hint = 2131427566;
        public static int stats_resolved = 2131427573;
        public static int stats_tab = 2131427578;
        public static int status_unattributed = 2131427586;
        public static int strict_bootstrap_help = 2131427588;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968583;
        public static int ic_launcher_monochrome = 2130968584;
        public static int ic_stat_firewall = 2130968585;
        public static int ic_stat_stop = 2130968586;
        public static int ic_brand_shield = 2130968576;
        public static int ic_tile_firewall = 2130968587;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837508;
        public static int window_background = 2130837513;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131623936;
        public static int locales_config = 2131623937;
    }

    public static final class style {
        private style() {}
        public static int Theme_PelvoNoFirewall = 2131492874;
    }

    public static final class font {
        private font() {}
        public static int inter_bold = 2131034112;
        public static int inter_medium = 2131034113;
        public static int inter_regular = 2131034114;
        public static int inter_semibold = 2131034115;
        public static int jetbrains_mono_medium = 2131034116;
        public static int jetbrains_mono_regular = 2131034117;
        public static int space_grotesk_bold = 2131034118;
        public static int space_grotesk_medium = 2131034119;
        public static int space_grotesk_semibold = 2131034120;
    }

    public static final class plurals {
        private plurals() {}
        public static int backup_imported = 2131361792;
        public static int blocklist_entries_count = 2131361793;
        public static int blocklist_imported = 2131361794;
        public static int blocklist_sync_done = 2131361795;
        public static int blocklists_active_count = 2131361796;
    }
}
