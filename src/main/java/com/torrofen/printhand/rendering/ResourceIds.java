/*
 * Declares fixed int identifiers in three nested groups, one for views, one for strings and one
 * for layouts, and contains no logic. Each is a static final int initialized with a literal, so
 * Java treats it as a compile-time constant and copies the value into every class that reads it; a
 * changed number reaches callers only after they are recompiled. The groups occupy separate
 * numeric ranges, with ViewIds below LayoutIds below StringIds, so no value in one group equals a
 * value in another. All three groups are plain ints, so the compiler cannot tell a layout
 * identifier from a view or string identifier, and passing one where another is expected still
 * compiles.
 */
package com.torrofen.printhand.rendering;

/**
 * Declares nothing but the three nested classes, so it serves only as a qualifier: code writes
 * ResourceIds.ViewIds.title, or imports a nested class to use the short names.
 */
public final class ResourceIds {
    /**
     * Values rise strictly from 2131296279 to 2131296998 in the order listed, so a new entry can
     * be placed by value and checked for a clash against its two neighbours alone. The numbering
     * has gaps: action_text is 2131296297 and the next entry, actions, is 2131296302. A value
     * therefore cannot be worked out from an entry's position.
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
        /**
         * Shares its name with StringIds.action_settings but not its value (2131296296 here,
         * 2131623994 there), so the name must stay qualified by its group. Statically importing
         * both groups makes the bare name ambiguous, and Java rejects any use of it.
         */
        public static final int action_settings = 2131296296;
        public static final int action_text = 2131296297;
        public static final int actions = 2131296302;
        public static final int activity_chooser_view_content = 2131296304;
        public static final int add = 2131296310;
        public static final int alertTitle = 2131296337;
        public static final int async = 2131296341;
        public static final int auto = 2131296355;
        public static final int barrier = 2131296361;
        public static final int blocking = 2131296363;
        public static final int bottom = 2131296366;
        public static final int buttonPanel = 2131296386;
        public static final int cancel_action = 2131296427;
        public static final int center = 2131296430;
        public static final int chains = 2131296433;
        public static final int checkbox = 2131296446;
        public static final int chronometer = 2131296451;
        public static final int clickRemove = 2131296452;
        public static final int container = 2131296475;
        public static final int contentPanel = 2131296476;
        public static final int coordinator = 2131296479;
        public static final int custom = 2131296482;
        public static final int customPanel = 2131296483;
        public static final int decor_content_parent = 2131296488;
        public static final int default_activity_button = 2131296489;
        public static final int design_bottom_sheet = 2131296490;
        public static final int design_menu_item_action_area = 2131296491;
        public static final int design_menu_item_action_area_stub = 2131296492;
        public static final int design_menu_item_text = 2131296493;
        public static final int design_navigation_view = 2131296494;
        public static final int dimensions = 2131296498;
        public static final int direct = 2131296499;
        public static final int edit_query = 2131296517;
        public static final int end = 2131296520;
        public static final int end_padder = 2131296521;
        public static final int expand_activities_button = 2131296528;
        public static final int expanded_menu = 2131296529;
        public static final int file_icon = 2131296533;
        public static final int fill = 2131296550;
        public static final int fixed = 2131296553;
        public static final int flingRemove = 2131296554;
        public static final int forever = 2131296555;
        public static final int fragment = 2131296556;
        public static final int ghost_view = 2131296567;
        public static final int gone = 2131296568;
        public static final int home = 2131296575;
        public static final int icon = 2131296578;
        public static final int icon_group = 2131296580;
        public static final int image = 2131296583;
        public static final int info = 2131296595;
        public static final int invisible = 2131296612;
        public static final int italic = 2131296614;
        public static final int item_page_num = 2131296629;
        public static final int item_surface = 2131296641;
        public static final int item_touch_helper_previous_elevation = 2131296646;
        public static final int largeLabel = 2131296670;
        public static final int left = 2131296673;
        public static final int line1 = 2131296676;
        public static final int line3 = 2131296677;
        public static final int listMode = 2131296681;
        public static final int list_item = 2131296683;
        public static final int list_preview = 2131296686;
        public static final int masked = 2131296694;
        public static final int media_actions = 2131296695;
        public static final int message = 2131296696;
        public static final int mini = 2131296700;
        public static final int multiply = 2131296702;
        public static final int navigation_header_container = 2131296704;
        /**
         * This run from none to onMove holds eight consecutive values, 2131296709 to 2131296716,
         * so a new entry cannot take a number inside it without duplicating an existing one.
         */
        public static final int none = 2131296709;
        public static final int normal = 2131296710;
        public static final int notification_background = 2131296711;
        public static final int notification_main_column = 2131296712;
        public static final int notification_main_column_container = 2131296713;
        public static final int onDown = 2131296714;
        public static final int onLongPress = 2131296715;
        public static final int onMove = 2131296716;
        public static final int packed = 2131296724;
        public static final int parallax = 2131296728;
        public static final int parent = 2131296734;
        public static final int parentPanel = 2131296735;
        public static final int parent_matrix = 2131296736;
        public static final int percent = 2131296740;
        public static final int pin = 2131296741;
        public static final int preview_description = 2131296765;
        public static final int preview_name = 2131296766;
        public static final int preview_prefix = 2131296767;
        public static final int progress = 2131296800;
        public static final int progress_circular = 2131296803;
        public static final int progress_horizontal = 2131296804;
        public static final int radio = 2131296811;
        public static final int right = 2131296832;
        public static final int right_icon = 2131296833;
        public static final int right_side = 2131296834;
        public static final int save_image_matrix = 2131296837;
        public static final int save_non_transition_alpha = 2131296838;
        public static final int save_scale_type = 2131296839;
        public static final int screen = 2131296842;
        public static final int scrollIndicatorDown = 2131296844;
        public static final int scrollIndicatorUp = 2131296845;
        public static final int scrollView = 2131296846;
        public static final int scrollable = 2131296847;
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
        public static final int smallLabel = 2131296875;
        public static final int snackbar_action = 2131296877;
        public static final int snackbar_text = 2131296878;
        public static final int spacer = 2131296883;
        public static final int split_action_bar = 2131296884;
        public static final int spread = 2131296885;
        public static final int spread_inside = 2131296886;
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
        public static final int text_input_password_toggle = 2131296916;
        public static final int textinput_counter = 2131296928;
        public static final int textinput_error = 2131296929;
        public static final int time = 2131296933;
        public static final int title = 2131296934;
        public static final int titleDividerNoCustom = 2131296935;
        public static final int title_template = 2131296936;
        public static final int toolbar = 2131296938;
        public static final int top = 2131296940;
        public static final int topPanel = 2131296941;
        public static final int touch_outside = 2131296943;
        public static final int transition_current_scene = 2131296944;
        public static final int transition_layout_save = 2131296945;
        public static final int transition_position = 2131296946;
        public static final int transition_scene_layoutid_cache = 2131296947;
        public static final int transition_transform = 2131296948;
        public static final int uniform = 2131296950;
        public static final int up = 2131296953;
        public static final int view_offset_helper = 2131296966;
        public static final int visible = 2131296967;
        public static final int wrap = 2131296997;
        /**
         * The largest ViewIds value, 2131296998, is still below the smallest LayoutIds value,
         * 2131427329, which keeps the two groups from sharing any number.
         */
        public static final int wrap_content = 2131296998;
    }

    /**
     * Values rise strictly from 2131623936 to 2131625014, above every ViewIds and LayoutIds value.
     * The blank lines inside the class mark jumps in numbering, such as desc at 2131624225
     * followed by option_align at 2131624731.
     */
    public static final class StringIds {
        /**
         * The abc_ run fills 29 consecutive values, 2131623936 to 2131623964, one per entry, so no
         * free number lies inside it.
         */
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
        public static final int action_settings = 2131623994;
        public static final int appbar_scrolling_view_behavior = 2131624073;
        public static final int bottom_sheet_behavior = 2131624087;
        public static final int button_no = 2131624131;
        public static final int button_yes = 2131624177;
        public static final int character_counter_pattern = 2131624181;
        public static final int desc = 2131624225;

        /**
         * The option_ block is contiguous, 36 entries on the 36 values 2131624731 to 2131624766.
         * Each setting is followed directly by the entries sharing its prefix; for example,
         * option_font_size is 2131624738 and its large, normal and small entries are 2131624739 to
         * 2131624741. A number inside the block cannot be reused.
         */
        public static final int option_align = 2131624731;
        public static final int option_align_centered = 2131624732;
        public static final int option_align_topleft = 2131624733;
        public static final int option_color = 2131624734;
        public static final int option_color_color = 2131624735;
        public static final int option_color_grayscale = 2131624736;
        public static final int option_columns = 2131624737;
        public static final int option_font_size = 2131624738;
        public static final int option_font_size_large = 2131624739;
        public static final int option_font_size_normal = 2131624740;
        public static final int option_font_size_small = 2131624741;
        public static final int option_page_margins = 2131624742;
        public static final int option_page_margins_no = 2131624743;
        public static final int option_page_order = 2131624744;
        public static final int option_page_order_horizontal = 2131624745;
        public static final int option_page_order_vertical = 2131624746;
        public static final int option_page_orientation = 2131624747;
        public static final int option_page_orientation_auto = 2131624748;
        public static final int option_page_orientation_landscape = 2131624749;
        public static final int option_page_orientation_portrait = 2131624750;
        public static final int option_pages_per_sheet = 2131624751;
        public static final int option_pages_per_sheet_1 = 2131624752;
        public static final int option_pages_per_sheet_2 = 2131624753;
        public static final int option_picture_size = 2131624754;
        public static final int option_picture_size_fit = 2131624755;
        public static final int option_picture_size_original = 2131624756;
        public static final int option_printable_area = 2131624757;
        public static final int option_printable_area_fit_to_paper_size = 2131624758;
        public static final int option_printable_area_fit_to_printable_area = 2131624759;
        public static final int option_printable_area_original_size = 2131624760;
        public static final int option_scale = 2131624761;
        public static final int option_scale_inside = 2131624762;
        public static final int option_scale_outside = 2131624763;
        public static final int option_show_printable_area_margins = 2131624764;
        public static final int option_show_printable_area_margins_no = 2131624765;
        public static final int option_show_printable_area_margins_yes = 2131624766;

        /**
         * These five entries take the consecutive values 2131624835 to 2131624839.
         */
        public static final int password_toggle_content_description = 2131624835;
        public static final int path_password_eye = 2131624836;
        public static final int path_password_eye_mask_strike_through = 2131624837;
        public static final int path_password_eye_mask_visible = 2131624838;
        public static final int path_password_strike_through = 2131624839;
        public static final int search_menu_title = 2131624973;
        public static final int status_bar_notification_info_overflow = 2131625014;
    }

    /**
     * Values span 2131427329 to 2131427599, but they are not all listed in value order. A new
     * entry must therefore be checked against the whole list, not just its neighbours, to keep
     * values distinct.
     */
    public static final class LayoutIds {
        /**
         * The abc_ layouts fill 27 consecutive values, 2131427329 to 2131427355, so any new layout
         * needs a number outside that run.
         */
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
        public static final int activity_preview_render = 2131427375;
        /**
         * At 2131427458 this value is larger than the next entry, 2131427406. Declaration order
         * has no effect on the values, but position in the list no longer follows numeric order
         * here.
         */
        public static final int fragment_activity_preview = 2131427458;
        public static final int content_activity_preview = 2131427406;
        /**
         * The design_ run holds 14 consecutive values, 2131427411 to 2131427424. The notification_
         * run after it holds 15 consecutive values, 2131427542 to 2131427556.
         */
        public static final int design_bottom_navigation_item = 2131427411;
        public static final int design_bottom_sheet_dialog = 2131427412;
        public static final int design_layout_snackbar = 2131427413;
        public static final int design_layout_snackbar_include = 2131427414;
        public static final int design_layout_tab_icon = 2131427415;
        public static final int design_layout_tab_text = 2131427416;
        public static final int design_menu_item_action_area = 2131427417;
        public static final int design_navigation_item = 2131427418;
        public static final int design_navigation_item_header = 2131427419;
        public static final int design_navigation_item_separator = 2131427420;
        public static final int design_navigation_item_subheader = 2131427421;
        public static final int design_navigation_menu = 2131427422;
        public static final int design_navigation_menu_item = 2131427423;
        public static final int design_text_input_password_icon = 2131427424;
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
        public static final int preview_rendering_dashboard_bottom = 2131427570;
        public static final int preview_rendering_dashboard_top = 2131427571;
        public static final int render_page_preview = 2131427574;
        public static final int select_dialog_item_material = 2131427594;
        public static final int select_dialog_multichoice_material = 2131427595;
        public static final int select_dialog_singlechoice_material = 2131427596;
        public static final int support_simple_spinner_dropdown_item = 2131427599;
    }
}
