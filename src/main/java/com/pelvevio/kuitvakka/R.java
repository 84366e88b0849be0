package com.pelvevio.kuitvakka;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099682;
        public static int purple_200 = 2131100606;
        public static int purple_500 = 2131100607;
        public static int purple_700 = 2131100608;
        public static int teal_200 = 2131100621;
        public static int teal_700 = 2131100622;
        public static int white = 2131100627;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230889;
        public static int ic_launcher_foreground = 2131230890;
        public static int ic_scan_shortcut = 2131230899;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int widget_layout = 2131492978;

        private layout() {
        }
    }

    public static final class id {
        public static int widget_amount = 2131296821;
        public static int widget_progress = 2131296822;
        public static int widget_scan_btn = 2131296823;
        public static int widget_title = 2131296824;

        private id() {
        }
    }

    public static final class string {
        public static int active_warranties = 2131755035;
        public static int add = 2131755036;
        public static int add_currency_symbol = 2131755037;
        public static int add_item = 2131755038;
        public static int add_new_category = 2131755039;
        public static int add_new_folder = 2131755040;
        public static int add_photo = 2131755041;
        public static int add_receipt = 2131755042;
        public static int all_categories = 2131755043;
        public static int all_folders = 2131755044;
        public static int amount = 2131755045;
        public static int analytics_title = 2131755046;
        public static int app_locked = 2131755050;
        public static int app_name = 2131755051;
        public static int appearance = 2131755053;
        public static int apply_crop = 2131755054;
        public static int average_receipt = 2131755055;
        public static int avg_suffix = 2131755056;
        public static int backup = 2131755057;
        public static int backup_failed = 2131755058;
        public static int backup_success = 2131755059;
        public static int base_rate_info = 2131755060;
        public static int biometric_lock_label = 2131755061;
        public static int biometric_negative_button = 2131755062;
        public static int biometric_prompt_subtitle = 2131755065;
        public static int biometric_prompt_title = 2131755066;
        public static int budget_warning_100 = 2131755078;
        public static int budget_warning_80 = 2131755079;
        public static int budget_warning_title = 2131755080;
        public static int budgeting = 2131755081;
        public static int by_category = 2131755082;
        public static int camera = 2131755090;
        public static int camera_denied = 2131755091;
        public static int camera_permission_required = 2131755092;
        public static int camera_rationale = 2131755093;
        public static int cancel = 2131755094;
        public static int category = 2131755095;
        public static int category_name = 2131755096;
        public static int clear_all_receipts = 2131755100;
        public static int crop = 2131755124;
        public static int csv_failed = 2131755125;
        public static int csv_success = 2131755126;
        public static int currency = 2131755127;
        public static int currency_example = 2131755128;
        public static int currency_rates = 2131755129;
        public static int custom_export = 2131755130;
        public static int dashboard_title = 2131755131;
        public static int data_management = 2131755132;
        public static int date = 2131755133;
        public static int debug = 2131755134;
        public static int delete = 2131755138;
        public static int done = 2131755139;
        public static int edit = 2131755141;
        public static int edit_receipt = 2131755142;
        public static int end_date = 2131755143;
        public static int enhance = 2131755144;
        public static int export_csv = 2131755147;
        public static int export_filtered = 2131755148;
        public static int export_image = 2131755149;
        public static int export_pdf = 2131755150;
        public static int export_pdf_report = 2131755151;
        public static int filter_by_category = 2131755157;
        public static int folder = 2131755169;
        public static int folder_name = 2131755170;
        public static int from_last_month = 2131755171;
        public static int gallery = 2131755172;
        public static int grant_permission = 2131755176;
        public static int image_failed = 2131755179;
        public static int image_success = 2131755180;
        public static int import_failed = 2131755181;
        public static int import_success = 2131755182;
        public static int item_category = 2131755185;
        public static int item_name = 2131755186;
        public static int item_price = 2131755187;
        public static int items = 2131755189;
        public static int likely_recurring = 2131755190;
        public static int monthly_budget_goal = 2131755318;
        public static int monthly_spending = 2131755319;
        public static int monthly_spending_trend = 2131755320;
        public static int move_to_folder = 2131755321;
        public static int need_more_data = 2131755397;
        public static int next = 2131755398;
        public static int no_data_available = 2131755399;
        public static int no_folder = 2131755400;
        public static int no_patterns_detected = 2131755401;
        public static int no_receipts_found = 2131755402;
        public static int no_receipts_yet = 2131755403;
        public static int ok = 2131755405;
        public static int pdf_failed = 2131755411;
        public static int pdf_success = 2131755412;
        public static int range_all_time = 2131755413;
        public static int range_current_month = 2131755414;
        public static int range_custom = 2131755415;
        public static int range_last_3_months = 2131755417;
        public static int range_last_6_months = 2131755418;
        public static int range_last_year = 2131755419;
        public static int rate_label = 2131755421;
        public static int receipt_details = 2131755422;
        public static int receipts_title = 2131755423;
        public static int recent_receipts = 2131755424;
        public static int reset_to_defaults = 2131755425;
        public static int restore = 2131755426;
        public static int rotate = 2131755427;
        public static int save_changes = 2131755428;
        public static int save_receipt = 2131755429;
        public static int search_placeholder = 2131755432;
        public static int security = 2131755436;
        public static int selected_currency = 2131755438;
        public static int settings_title = 2131755439;
        public static int share = 2131755440;
        public static int share_image_direct = 2131755441;
        public static int share_pdf_direct = 2131755442;
        public static int shortcut_scan_long = 2131755443;
        public static int shortcut_scan_short = 2131755444;
        public static int spending_by_category = 2131755448;
        public static int start_date = 2131755449;
        public static int store = 2131755454;
        public static int store_name = 2131755455;
        public static int tags = 2131755458;
        public static int tags_label = 2131755459;
        public static int tags_placeholder = 2131755460;
        public static int theme_dark = 2131755462;
        public static int theme_fancy = 2131755463;
        public static int theme_light = 2131755464;
        public static int theme_system = 2131755465;
        public static int top_stores = 2131755468;
        public static int total = 2131755469;
        public static int total_spending = 2131755470;
        public static int unlock = 2131755471;
        public static int warranty_active = 2131755479;
        public static int warranty_alerts_label = 2131755480;
        public static int warranty_expired = 2131755481;
        public static int warranty_expiring_content = 2131755482;
        public static int warranty_expiring_soon = 2131755483;
        public static int warranty_label = 2131755484;
        public static int warranty_placeholder = 2131755485;
        public static int warranty_status = 2131755486;
        public static int widget_amount_placeholder = 2131755487;
        public static int widget_title = 2131755488;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Kuitvakka = 2131821233;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int shortcuts = 2131951624;
        public static int widget_info = 2131951625;

        private xml() {
        }
    }

    public static final class plurals {
        public static int months_suffix = 2131689472;
        public static int receipts_this_week = 2131689474;
        public static int selected_count = 2131689475;

        private plurals() {
        }
    }
}
