/*
 * Holds integer resource identifiers grouped into nested holder classes for layouts, views and
 * strings. Most fields are initialized at declaration with constant expressions, so they are
 * compile-time constants. The Java compiler copies those values into every class that reads them,
 * and readers must be recompiled when a value changes. The cloudapi_ fields are blank finals
 * assigned in each holder's static initializer instead. They are not constant expressions, so
 * readers load them from the field at run time. The first such read triggers initialization of
 * that nested class.
 */
package com.torrofen.cloudapi;

public final class Resources2 {
    /**
     * Layout identifiers; static nested and final, so it has no outer-instance dependency and
     * cannot be subclassed.
     */
    public static final class LayoutIds {
        /**
         * A blank static final: it must be assigned exactly once in this class's static
         * initializer, or the class does not compile. Because it is not a constant expression, it
         * cannot be used as a switch case label, unlike the fields initialized inline below.
         */
        public static final int cloudapi_activity_auth;
        public static final int abc_action_bar_title_item = 2131427329;
        public static final int abc_action_bar_up_container = 2131427330;
        public static final int abc_action_menu_item_layout = 2131427331;
        public static final int abc_action_menu_layout = 2131427332;
        public static final int abc_action_mode_bar = 2131427333;
        public static final int abc_action_mode_close_item_material = 2131427334;
        public static final int abc_activity_chooser_view = 2131427335;
        public static final int abc_activity_chooser_view_list_item = 2131427336;
        public static final int abc_alert_dialog_button_bar_material = 2131427337;
        public static final int abc_alert_dialog_material = 2131427338;
        public static final int abc_alert_dialog_title_material = 2131427339;
        public static final int abc_dialog_title_material = 2131427340;
        public static final int abc_expanded_menu_layout = 2131427341;
        public static final int abc_list_menu_item_checkbox = 2131427342;
        public static final int abc_list_menu_item_icon = 2131427343;
        public static final int abc_list_menu_item_layout = 2131427344;
        public static final int abc_list_menu_item_radio = 2131427345;
        public static final int abc_popup_menu_header_item_layout = 2131427346;
        public static final int abc_popup_menu_item_layout = 2131427347;
        public static final int abc_screen_content_include = 2131427348;
        public static final int abc_screen_simple = 2131427349;
        public static final int abc_screen_simple_overlay_action_mode = 2131427350;
        public static final int abc_screen_toolbar = 2131427351;
        public static final int abc_search_dropdown_item_icons_2line = 2131427352;
        public static final int abc_search_view = 2131427353;
        public static final int abc_select_dialog_material = 2131427354;
        public static final int abc_tooltip = 2131427355;
        public static final int adobe_csdk_actionbar = 2131427385;
        public static final int adobe_csdk_actionbar_loki = 2131427386;
        public static final int adobe_csdk_common_dialog_fragment = 2131427387;
        public static final int adobe_csdk_common_errorview = 2131427388;
        public static final int adobe_csdk_common_popup_bannerview = 2131427389;
        public static final int adobe_csdk_ux_auth_activity_container_view = 2131427390;
        public static final int adobe_csdk_ux_auth_dialog_proxy_credentials = 2131427391;
        public static final int adobe_csdk_ux_auth_dialog_proxy_title = 2131427392;
        public static final int adobe_csdk_ux_auth_fragment_view = 2131427393;
        public static final int notification_action = 2131427542;
        public static final int notification_action_tombstone = 2131427543;
        public static final int notification_media_action = 2131427544;
        public static final int notification_media_cancel_action = 2131427545;
        public static final int notification_template_big_media = 2131427546;
        public static final int notification_template_big_media_custom = 2131427547;
        public static final int notification_template_big_media_narrow = 2131427548;
        public static final int notification_template_big_media_narrow_custom = 2131427549;
        public static final int notification_template_custom_big = 2131427550;
        public static final int notification_template_icon_group = 2131427551;
        public static final int notification_template_lines_media = 2131427552;
        public static final int notification_template_media = 2131427553;
        public static final int notification_template_media_custom = 2131427554;
        public static final int notification_template_part_chronometer = 2131427555;
        public static final int notification_template_part_time = 2131427556;
        public static final int select_dialog_item_material = 2131427594;
        public static final int select_dialog_multichoice_material = 2131427595;
        public static final int select_dialog_singlechoice_material = 2131427596;
        public static final int support_simple_spinner_dropdown_item = 2131427599;

        static {
            // Runs once when LayoutIds is first initialized. Moving this assignment into the
            // declaration would turn the field into a compile-time constant that gets inlined into
            // callers.
            cloudapi_activity_auth = 2131427400;
        }

        /**
         * An explicit public no-argument constructor, so the holder can be instantiated even
         * though all its members are static.
         */
        public LayoutIds() {
        }
    }
    /**
     * View identifiers, following the same layout as LayoutIds: inline constants plus blank finals
     * assigned in a static block.
     */
    public static final class ViewIds {
        public static final int action0 = 2131296279;
        public static final int action_bar = 2131296280;
        public static final int action_bar_activity_content = 2131296281;
        public static final int action_bar_container = 2131296282;
        public static final int action_bar_root = 2131296283;
        public static final int action_bar_spinner = 2131296284;
        public static final int action_bar_subtitle = 2131296285;
        public static final int action_bar_title = 2131296286;
        public static final int action_container = 2131296287;
        public static final int action_context_bar = 2131296288;
        public static final int action_divider = 2131296289;
        public static final int action_image = 2131296290;
        public static final int action_menu_divider = 2131296291;
        public static final int action_menu_presenter = 2131296292;
        public static final int action_mode_bar = 2131296293;
        public static final int action_mode_bar_stub = 2131296294;
        public static final int action_mode_close_button = 2131296295;
        public static final int action_text = 2131296297;
        public static final int actions = 2131296302;
        public static final int activity_chooser_view_content = 2131296304;
        public static final int add = 2131296310;
        public static final int adjust_height = 2131296313;
        public static final int adjust_width = 2131296314;
        public static final int adobe_csdk_actionbar_title = 2131296315;
        public static final int adobe_csdk_actionbar_toolbar = 2131296316;
        public static final int adobe_csdk_actionbar_toolbar_loki = 2131296317;
        public static final int adobe_csdk_buttons_create_new_folder = 2131296318;
        public static final int adobe_csdk_common_popup_banner_message = 2131296319;
        public static final int adobe_csdk_common_view_error_icon = 2131296320;
        public static final int adobe_csdk_common_view_error_message = 2131296321;
        public static final int adobe_csdk_creativesdk_foundation_auth_fragment_container = 2131296322;
        public static final int adobe_csdk_creativesdk_foundation_auth_progressBar = 2131296323;
        public static final int adobe_csdk_creativesdk_foundation_auth_signin_error = 2131296324;
        public static final int adobe_csdk_creativesdk_foundation_auth_webview_container = 2131296325;
        public static final int adobe_csdk_generic_dialog_fragment_edit_text = 2131296326;
        public static final int adobe_csdk_generic_dialog_fragment_error_container = 2131296327;
        public static final int adobe_csdk_generic_dialog_fragment_error_text = 2131296328;
        public static final int adobe_csdk_generic_dialog_fragment_negative_button = 2131296329;
        public static final int adobe_csdk_generic_dialog_fragment_postive_button = 2131296330;
        public static final int adobe_csdk_proxy_passWord = 2131296331;
        public static final int adobe_csdk_proxy_userName = 2131296332;
        public static final int adobe_csdk_proxy_warningMsg = 2131296333;
        public static final int alertTitle = 2131296337;
        public static final int always = 2131296339;
        public static final int async = 2131296341;
        public static final int auto = 2131296355;
        public static final int beginning = 2131296362;
        public static final int blocking = 2131296363;
        public static final int bottom = 2131296366;
        public static final int buttonPanel = 2131296386;
        public static final int cancel_action = 2131296427;
        /**
         * Assigned in the static initializer below rather than inline; listing it among the inline
         * constants does not change when it gets its value.
         */
        public static final int cloudapi_auth_activity_progress_bar;
        public static final int cloudapi_web_oauth;
        public static final int checkbox = 2131296446;
        public static final int chronometer = 2131296451;
        public static final int collapseActionView = 2131296461;
        public static final int contentPanel = 2131296476;
        public static final int custom = 2131296482;
        public static final int customPanel = 2131296483;
        public static final int dark = 2131296484;
        public static final int decor_content_parent = 2131296488;
        public static final int default_activity_button = 2131296489;
        public static final int disableHome = 2131296500;
        public static final int edit_query = 2131296517;
        public static final int end = 2131296520;
        public static final int end_padder = 2131296521;
        public static final int expand_activities_button = 2131296528;
        public static final int expanded_menu = 2131296529;
        public static final int forever = 2131296555;
        public static final int home = 2131296575;
        public static final int homeAsUp = 2131296576;
        public static final int icon = 2131296578;
        public static final int icon_group = 2131296580;
        public static final int icon_only = 2131296581;
        public static final int ifRoom = 2131296582;
        public static final int image = 2131296583;
        public static final int info = 2131296595;
        public static final int italic = 2131296614;
        public static final int left = 2131296673;
        public static final int light = 2131296675;
        public static final int line1 = 2131296676;
        public static final int line3 = 2131296677;
        public static final int listMode = 2131296681;
        public static final int list_item = 2131296683;
        public static final int media_actions = 2131296695;
        public static final int message = 2131296696;
        public static final int middle = 2131296699;
        public static final int multiply = 2131296702;
        public static final int never = 2131296705;
        public static final int none = 2131296709;
        public static final int normal = 2131296710;
        public static final int notification_background = 2131296711;
        public static final int notification_main_column = 2131296712;
        public static final int notification_main_column_container = 2131296713;
        public static final int parentPanel = 2131296735;
        public static final int progress_circular = 2131296803;
        public static final int progress_horizontal = 2131296804;
        public static final int radio = 2131296811;
        public static final int right = 2131296832;
        public static final int right_icon = 2131296833;
        public static final int right_side = 2131296834;
        public static final int screen = 2131296842;
        public static final int scrollIndicatorDown = 2131296844;
        public static final int scrollIndicatorUp = 2131296845;
        public static final int scrollView = 2131296846;
        public static final int search_badge = 2131296848;
        public static final int search_bar = 2131296849;
        public static final int search_button = 2131296850;
        public static final int search_close_btn = 2131296851;
        public static final int search_edit_frame = 2131296853;
        public static final int search_go_btn = 2131296854;
        public static final int search_mag_icon = 2131296855;
        public static final int search_plate = 2131296856;
        public static final int search_src_text = 2131296857;
        public static final int search_voice_btn = 2131296858;
        public static final int select_dialog_listview = 2131296859;
        public static final int shortcut = 2131296869;
        public static final int showCustom = 2131296870;
        public static final int showHome = 2131296871;
        public static final int showTitle = 2131296872;
        public static final int spacer = 2131296883;
        public static final int split_action_bar = 2131296884;
        public static final int src_atop = 2131296887;
        public static final int src_in = 2131296888;
        public static final int src_over = 2131296889;
        public static final int standard = 2131296890;
        public static final int start = 2131296892;
        public static final int status_bar_latest_event_content = 2131296893;
        public static final int submenuarrow = 2131296894;
        public static final int submit_area = 2131296895;
        public static final int tabMode = 2131296901;
        public static final int tag_transition_group = 2131296902;
        public static final int text = 2131296904;
        public static final int text2 = 2131296905;
        public static final int textSpacerNoButtons = 2131296908;
        public static final int textSpacerNoTitle = 2131296909;
        public static final int time = 2131296933;
        public static final int title = 2131296934;
        public static final int titleDividerNoCustom = 2131296935;
        public static final int title_template = 2131296936;
        public static final int top = 2131296940;
        public static final int topPanel = 2131296941;
        public static final int uniform = 2131296950;
        public static final int up = 2131296953;
        public static final int useLogo = 2131296963;
        public static final int wide = 2131296979;
        public static final int withText = 2131296984;
        public static final int wrap_content = 2131296998;

        static {
            // Both view blank finals get their single required assignment here; removing either
            // line is a compile error.
            cloudapi_auth_activity_progress_bar = 2131296459;
            cloudapi_web_oauth = 2131296460;
        }

        /**
         * Public no-argument constructor, matching the other holders.
         */
        public ViewIds() {
        }
    }
    /**
     * String identifiers. The first four fields are blank finals set in the static block, and the
     * rest are inline constants.
     */
    public static final class StringIds {
        /**
         * Read at run time from this field rather than inlined, as are the next three; no code
         * shown here checks that identifier values differ from one another.
         */
        public static final int cloudapi_adobe;
        public static final int cloudapi_box;
        public static final int cloudapi_dropbox;
        public static final int cloudapi_onedrive;

        public static final int abc_action_bar_home_description = 2131623936;
        public static final int abc_action_bar_up_description = 2131623937;
        public static final int abc_action_menu_overflow_description = 2131623938;
        public static final int abc_action_mode_done = 2131623939;
        public static final int abc_activity_chooser_view_see_all = 2131623940;
        public static final int abc_activitychooserview_choose_application = 2131623941;
        public static final int abc_capital_off = 2131623942;
        public static final int abc_capital_on = 2131623943;
        public static final int abc_font_family_body_1_material = 2131623944;
        public static final int abc_font_family_body_2_material = 2131623945;
        public static final int abc_font_family_button_material = 2131623946;
        public static final int abc_font_family_caption_material = 2131623947;
        public static final int abc_font_family_display_1_material = 2131623948;
        public static final int abc_font_family_display_2_material = 2131623949;
        public static final int abc_font_family_display_3_material = 2131623950;
        public static final int abc_font_family_display_4_material = 2131623951;
        public static final int abc_font_family_headline_material = 2131623952;
        public static final int abc_font_family_menu_material = 2131623953;
        public static final int abc_font_family_subhead_material = 2131623954;
        public static final int abc_font_family_title_material = 2131623955;
        public static final int abc_search_hint = 2131623956;
        public static final int abc_searchview_description_clear = 2131623957;
        public static final int abc_searchview_description_query = 2131623958;
        public static final int abc_searchview_description_search = 2131623959;
        public static final int abc_searchview_description_submit = 2131623960;
        public static final int abc_searchview_description_voice = 2131623961;
        public static final int abc_shareactionprovider_share_with = 2131623962;
        public static final int abc_shareactionprovider_share_with_application = 2131623963;
        public static final int abc_toolbar_collapse_description = 2131623964;
        public static final int adobe_csdk_auth_required = 2131623996;
        public static final int adobe_csdk_auth_sign_in_close = 2131623997;
        public static final int adobe_csdk_cancelLogIn = 2131623998;
        public static final int adobe_csdk_common_error_view_no_internet_connection = 2131623999;
        public static final int adobe_csdk_common_error_view_unknown_authenticate_error = 2131624000;
        public static final int adobe_csdk_creative_cloud = 2131624001;
        public static final int adobe_csdk_creative_sdk = 2131624002;
        public static final int adobe_csdk_error_not_entitled_to_video = 2131624003;
        public static final int adobe_csdk_id_authenticator_accesslabel = 2131624004;
        public static final int adobe_csdk_id_authenticator_add_account_error_onlyone = 2131624005;
        public static final int adobe_csdk_id_authenticator_settings_label = 2131624006;
        public static final int adobe_csdk_logIn = 2131624007;
        public static final int adobe_csdk_proxy_passwd_label = 2131624008;
        public static final int adobe_csdk_proxy_username_label = 2131624009;
        public static final int adobe_csdk_warning_msg = 2131624010;
        public static final int common_google_play_services_enable_button = 2131624203;
        public static final int common_google_play_services_enable_text = 2131624204;
        public static final int common_google_play_services_enable_title = 2131624205;
        public static final int common_google_play_services_install_button = 2131624206;
        public static final int common_google_play_services_install_title = 2131624208;
        public static final int common_google_play_services_notification_ticker = 2131624210;
        public static final int common_google_play_services_unknown_issue = 2131624211;
        public static final int common_google_play_services_unsupported_text = 2131624212;
        public static final int common_google_play_services_update_button = 2131624213;
        public static final int common_google_play_services_update_text = 2131624214;
        public static final int common_google_play_services_update_title = 2131624215;
        public static final int common_google_play_services_updating_text = 2131624216;
        public static final int common_google_play_services_wear_update_text = 2131624217;
        public static final int common_open_on_phone = 2131624218;
        public static final int common_signin_button_text = 2131624219;
        public static final int common_signin_button_text_long = 2131624220;
        public static final int search_menu_title = 2131624973;
        public static final int status_bar_notification_info_overflow = 2131625014;

        static {
            // Each of the four string blank finals is assigned exactly once here, when StringIds
            // is first initialized.
            cloudapi_adobe = 2131624182;
            cloudapi_box = 2131624183;
            cloudapi_dropbox = 2131624184;
            cloudapi_onedrive = 2131624185;
        }

        /**
         * Public no-argument constructor, matching LayoutIds and ViewIds.
         */
        public StringIds() {
        }
    }
}
