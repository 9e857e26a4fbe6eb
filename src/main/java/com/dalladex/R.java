package com.dalladex;

/**
 * 统一存放各种资源的资源类（R类）
 */
public final class R {
	public static final class array {
		public static final int colors = 0x7f060000;
	}

	public static final class attr {
		public static final int boundDrawable = 0x7f010031;
		public static final int colors = 0x7f010007;
		public static final int defaultDrawable = 0x7f010003;
		public static final int editable = 0x7f01001c;
		public static final int emptyDrawable = 0x7f010030;
		public static final int endVolume = 0x7f010018;
		public static final int firstOffsetX = 0x7f010025;
		public static final int firstProgress = 0x7f010029;
		public static final int firstThumb = 0x7f01001d;
		public static final int firstThumbHeight = 0x7f010022;
		public static final int firstThumbTextOffsetY = 0x7f01002d;
		public static final int firstThumbWidth = 0x7f010021;
		public static final int gap = 0x7f010032;
		public static final int max = 0x7f01002b;
		public static final int maxVolume = 0x7f010015;
		public static final int minVolume = 0x7f010016;
		public static final int progressDrawable = 0x7f01001f;
		public static final int progressOffsetY = 0x7f010027;
		public static final int ratioX = 0x7f010000;
		public static final int ratioY = 0x7f010001;
		public static final int scaleType = 0x7f010011;
		public static final int secondOffsetX = 0x7f010026;
		public static final int secondProgress = 0x7f01002a;
		public static final int secondThumb = 0x7f01001e;
		public static final int secondThumbHeight = 0x7f010024;
		public static final int secondThumbTextOffsetY = 0x7f01002e;
		public static final int secondThumbWidth = 0x7f010023;
		public static final int snapshotOffsetY = 0x7f01002c;
		public static final int startVolume = 0x7f010017;
		public static final int state_playing = 0x7f010033;
		public static final int tail = 0x7f010019;
		public static final int tailSize = 0x7f01001b;
		public static final int thumb = 0x7f010004;
		public static final int thumbHeight = 0x7f010006;
		public static final int thumbTextSize = 0x7f01002f;
		public static final int thumbWidth = 0x7f010005;
		public static final int tipBackground = 0x7f010008;
		public static final int tipHeight = 0x7f01000b;
		public static final int tipOffset = 0x7f010009;
		public static final int tipPadding = 0x7f01000c;
		public static final int tipPaddingBottom = 0x7f010010;
		public static final int tipPaddingLeft = 0x7f01000d;
		public static final int tipPaddingRight = 0x7f01000e;
		public static final int tipPaddingTop = 0x7f01000f;
		public static final int tipWidth = 0x7f01000a;
		public static final int trackDrawable = 0x7f010020;
		public static final int trackOffsetY = 0x7f010028;
		public static final int visibleAnimationStyle = 0x7f010002;
		public static final int volume = 0x7f010014;
		public static final int volumeBgDrawable = 0x7f010013;
		public static final int volumeDrawable = 0x7f010012;
		public static final int volumeSize = 0x7f01001a;
	}

	public static final class bool {
		public static final int ga_autoActivityTracking = 0x7f090000;
		public static final int ga_reportUncaughtExceptions = 0x7f090001;
	}

	public static final class color {
		public static final int base = 0x7f0b0002;
		/** 黑 */
		public static final int black = 0x7f0b0013;
		public static final int black_gray = 0x7f0b000c;
		public static final int black_translucent_25 = 0x7f0b0014;
		public static final int black_translucent_50 = 0x7f0b0015;
		public static final int black_translucent_75 = 0x7f0b0016;
		/** 蓝 */
		public static final int blue = 0x7f0b000d;
		public static final int bottom_bar_text = 0x7f0b001a;
		public static final int bottom_bar_title = 0x7f0b0029;
		public static final int button_blue = 0x7f0b001c;
		public static final int button_green = 0x7f0b001e;
		public static final int button_red = 0x7f0b001d;
		public static final int common_button_text = 0x7f0b002a;
		public static final int deepblue_item_bg_bound_end = 0x7f0b0020;
		public static final int deepblue_item_bg_bound_start = 0x7f0b001f;
		public static final int deepblue_item_bg_content_end = 0x7f0b0022;
		public static final int deepblue_item_bg_content_start = 0x7f0b0021;
		public static final int deepblue_item_highlight_end = 0x7f0b0024;
		public static final int deepblue_item_highlight_start = 0x7f0b0023;
		public static final int deepblue_thumb_bound_end = 0x7f0b0026;
		public static final int deepblue_thumb_bound_start = 0x7f0b0025;
		public static final int deepblue_thumb_content_end = 0x7f0b0028;
		public static final int deepblue_thumb_content_start = 0x7f0b0027;
		public static final int gray = 0x7f0b0006;
		public static final int gray_black = 0x7f0b0008;
		public static final int gray_dull = 0x7f0b0007;
		public static final int gray_lucid5 = 0x7f0b000b;
		public static final int gray_translucent_25 = 0x7f0b0017;
		public static final int gray_translucent_50 = 0x7f0b0018;
		public static final int gray_translucent_75 = 0x7f0b0019;
		public static final int gray_value = 0x7f0b000a;
		public static final int gray_white = 0x7f0b0009;
		/** 绿 */
		public static final int green = 0x7f0b0011;
		public static final int list_bg = 0x7f0b001b;
		public static final int operate_bar_title = 0x7f0b002b;
		/** 红 */
		public static final int red = 0x7f0b000f;
		public static final int red_dull = 0x7f0b0010;
		public static final int text_edit_menu_title = 0x7f0b002c;
		public static final int translucent = 0x7f0b0000;
		/** 透明 */
		public static final int transparent = 0x7f0b0001;
		/** 紫 */
		public static final int violet = 0x7f0b0012;
		/** 白 */
		public static final int white = 0x7f0b0003;
		public static final int white_gray = 0x7f0b0004;
		public static final int white_gray2 = 0x7f0b0005;
		/** 黄 */
		public static final int yellow = 0x7f0b000e;
	}

	public static final class dimen {
		public static final int bottom_bar_height = 0x7f0c000e;
		public static final int bottom_bar_icon_height = 0x7f0c0010;
		public static final int bottom_bar_icon_width = 0x7f0c000f;
		public static final int bottom_bar_title_size = 0x7f0c0011;
		public static final int button_corner_radius = 0x7f0c0000;
		public static final int grid_check_height = 0x7f0c0007;
		public static final int grid_check_width = 0x7f0c0006;
		public static final int grid_item_border = 0x7f0c0005;
		public static final int grid_play_music_height = 0x7f0c0009;
		public static final int grid_play_music_width = 0x7f0c0008;
		public static final int operate_bar_height = 0x7f0c000a;
		public static final int operate_bar_icon_height = 0x7f0c000c;
		public static final int operate_bar_icon_width = 0x7f0c000b;
		public static final int operate_bar_title_size = 0x7f0c000d;
		public static final int seekbar_corner_radius = 0x7f0c0001;
		public static final int seekbar_thumb_height = 0x7f0c0004;
		public static final int seekbar_thumb_width = 0x7f0c0003;
		public static final int seekbar_track_inset = 0x7f0c0002;
		public static final int tab_height = 0x7f0c0012;
		public static final int tab_top_highlight_offset = 0x7f0c0013;
	}

	public static final class drawable {
		public static final int bubble_1 = 0x7f020000;
		public static final int bubble_1_b = 0x7f020001;
		public static final int bubble_2 = 0x7f020002;
		public static final int bubble_2_b = 0x7f020003;
		public static final int bubble_3 = 0x7f020004;
		public static final int bubble_3_b = 0x7f020005;
		public static final int bubble_4 = 0x7f020006;
		public static final int bubble_4_b = 0x7f020007;
		public static final int bubble_5 = 0x7f020008;
		public static final int bubble_5_b = 0x7f020009;
		public static final int bubble_6 = 0x7f02000a;
		public static final int bubble_6_b = 0x7f02000b;
		public static final int button_add = 0x7f02000c;
		public static final int button_add_default = 0x7f02000d;
		public static final int button_add_pressed = 0x7f02000e;
		public static final int button_crop = 0x7f02000f;
		public static final int button_crop_default = 0x7f020010;
		public static final int button_crop_pressed = 0x7f020011;
		public static final int button_duration = 0x7f020012;
		public static final int button_duration_default = 0x7f020013;
		public static final int button_duration_pressed = 0x7f020014;
		public static final int button_green = 0x7f020015;
		public static final int button_green_default = 0x7f020016;
		public static final int button_green_pressed = 0x7f020017;
		public static final int button_green_small = 0x7f020018;
		public static final int button_green_small_default = 0x7f020019;
		public static final int button_green_small_pressed = 0x7f02001a;
		public static final int button_music = 0x7f02001b;
		public static final int button_music_default = 0x7f02001c;
		public static final int button_music_pressed = 0x7f02001d;
		public static final int button_options = 0x7f02001e;
		public static final int button_options_default = 0x7f02001f;
		public static final int button_options_pressed = 0x7f020020;
		public static final int button_pause = 0x7f020021;
		public static final int button_pause_default = 0x7f020022;
		public static final int button_pause_pressed = 0x7f020023;
		public static final int button_play = 0x7f020024;
		public static final int button_red = 0x7f020025;
		public static final int button_red_default = 0x7f020026;
		public static final int button_red_pressed = 0x7f020027;
		public static final int button_red_small = 0x7f020028;
		public static final int button_red_small_default = 0x7f020029;
		public static final int button_red_small_pressed = 0x7f02002a;
		public static final int button_rotate = 0x7f02002b;
		public static final int button_rotate_default = 0x7f02002c;
		public static final int button_rotate_pressed = 0x7f02002d;
		public static final int button_stop = 0x7f02002e;
		public static final int button_tab = 0x7f02002f;
		public static final int button_tab_selected = 0x7f020030;
		public static final int button_text = 0x7f020031;
		public static final int button_text_default = 0x7f020032;
		public static final int button_text_pressed = 0x7f020033;
		public static final int button_voice = 0x7f020034;
		public static final int button_voice_default = 0x7f020035;
		public static final int button_voice_pressed = 0x7f020036;
		public static final int cancel = 0x7f020037;
		public static final int checked = 0x7f020038;
		public static final int checked_mask = 0x7f020039;
		public static final int chrysanthemum = 0x7f02003a;
		public static final int color_tip = 0x7f02003b;
		public static final int common_button_blue = 0x7f02003c;
		public static final int common_button_body_mask = 0x7f02003d;
		public static final int common_button_body_mask_disabled = 0x7f02003e;
		public static final int common_button_body_mask_pressed = 0x7f02003f;
		public static final int common_button_bound_mask = 0x7f020040;
		public static final int common_button_bound_mask_pressed = 0x7f020041;
		public static final int common_button_green = 0x7f020042;
		public static final int common_button_red = 0x7f020043;
		public static final int confirm = 0x7f020044;
		public static final int deepblue_seekbar = 0x7f020045;
		public static final int deepblue_seekbar_progress = 0x7f020046;
		public static final int deepblue_seekbar_thumb = 0x7f020047;
		public static final int deepblue_seekbar_track = 0x7f020048;
		public static final int delete = 0x7f020049;
		public static final int delete_checked = 0x7f02004a;
		public static final int delete_voice = 0x7f02004b;
		public static final int delete_voice_default = 0x7f02004c;
		public static final int delete_voice_pressed = 0x7f02004d;
		public static final int dialog_bg = 0x7f02004e;
		public static final int floating_input_bg = 0x7f02004f;
		public static final int floating_input_box_bg = 0x7f020050;
		public static final int grid_item_bg = 0x7f020051;
		public static final int grid_item_bg_default = 0x7f020052;
		public static final int grid_item_bg_selected = 0x7f020053;
		public static final int handler = 0x7f020054;
		public static final int handler_crop = 0x7f020055;
		public static final int handler_crop_2 = 0x7f020056;
		public static final int ic_launcher = 0x7f020057;
		public static final int import_file = 0x7f020058;
		public static final int import_file_default = 0x7f020059;
		public static final int import_file_pressed = 0x7f02005a;
		public static final int item_bg = 0x7f02005b;
		public static final int launcher = 0x7f02005c;
		public static final int loading_large = 0x7f02005d;
		public static final int loading_medium = 0x7f02005e;
		public static final int loading_small = 0x7f02005f;
		public static final int logo = 0x7f020060;
		public static final int music_default = 0x7f020061;
		public static final int music_fengxin = 0x7f020062;
		public static final int music_fuwa = 0x7f020063;
		public static final int music_gongti = 0x7f020064;
		public static final int music_haixing = 0x7f020065;
		public static final int music_jiale = 0x7f020066;
		public static final int music_local = 0x7f020067;
		public static final int music_none = 0x7f020068;
		public static final int music_yuanshan = 0x7f020069;
		public static final int none = 0x7f02006a;
		public static final int notification = 0x7f02006b;
		public static final int operate_bar_bg = 0x7f02006c;
		public static final int panel_bg = 0x7f02006d;
		public static final int play = 0x7f02006e;
		public static final int play_default = 0x7f02006f;
		public static final int play_pressed = 0x7f020070;
		public static final int playing = 0x7f020071;
		public static final int progress_dur_bg = 0x7f020072;
		public static final int progress_dur_thumb = 0x7f020073;
		public static final int progress_trans_bg = 0x7f020074;
		public static final int progress_trans_thumb = 0x7f020075;
		public static final int recycle = 0x7f020076;
		public static final int round = 0x7f020077;
		public static final int round_bg = 0x7f020078;
		public static final int round_blue = 0x7f020079;
		public static final int select = 0x7f02007a;
		public static final int selected = 0x7f02007b;
		public static final int share_163 = 0x7f02007c;
		public static final int share_kaixin = 0x7f02007d;
		public static final int share_qq = 0x7f02007e;
		public static final int share_renren = 0x7f02007f;
		public static final int share_sina = 0x7f020080;
		public static final int share_sohu = 0x7f020081;
		public static final int stop = 0x7f020082;
		public static final int stop_record = 0x7f020083;
		public static final int stop_record_default = 0x7f020084;
		public static final int stop_record_pressed = 0x7f020085;
		public static final int switch_bg = 0x7f020086;
		public static final int switch_bg_checked = 0x7f020087;
		public static final int switch_bg_normal = 0x7f020088;
		public static final int switch_thumb = 0x7f020089;
		public static final int text_sytle_panel_bg = 0x7f02008a;
		public static final int top_back = 0x7f02008b;
		public static final int top_back_default = 0x7f02008c;
		public static final int top_back_pressed = 0x7f02008d;
		public static final int top_bg = 0x7f02008e;
		public static final int top_close = 0x7f02008f;
		public static final int top_close_default = 0x7f020090;
		public static final int top_close_pressed = 0x7f020091;
		public static final int top_next = 0x7f020092;
		public static final int top_next_default = 0x7f020093;
		public static final int top_next_pressed = 0x7f020094;
		public static final int top_submit = 0x7f020095;
		public static final int top_submit_default = 0x7f020096;
		public static final int top_submit_pressed = 0x7f020097;
		public static final int topbar_tab = 0x7f020098;
		public static final int topbar_tab_default = 0x7f020099;
		public static final int topbar_tab_selected = 0x7f02009a;
		public static final int transparent = 0x7f02009b;
		public static final int voice_clear = 0x7f02009c;
		public static final int voice_clear_default = 0x7f02009d;
		public static final int voice_clear_pressed = 0x7f02009e;
		public static final int voice_remake = 0x7f02009f;
		public static final int voice_remake_default = 0x7f0200a0;
		public static final int voice_remake_pressed = 0x7f0200a1;
	}

	public static final class id {
		public static final int back = 0x7f050063;
		public static final int black_panel = 0x7f050053;
		public static final int body = 0x7f050069;
		public static final int body_mask = 0x7f05006a;
		public static final int bound = 0x7f050067;
		public static final int bound_mask = 0x7f050068;
		public static final int btn_add = 0x7f050015;
		public static final int btn_bubble = 0x7f05001a;
		public static final int btn_clear = 0x7f050034;
		public static final int btn_crop = 0x7f050010;
		public static final int btn_duration = 0x7f050012;
		public static final int btn_import = 0x7f050045;
		public static final int btn_music = 0x7f050016;
		public static final int btn_options = 0x7f050018;
		public static final int btn_record = 0x7f050032;
		public static final int btn_remake = 0x7f050033;
		public static final int btn_rotate = 0x7f050011;
		public static final int btn_style = 0x7f05001b;
		public static final int btn_text = 0x7f050013;
		public static final int btn_voice = 0x7f050017;
		public static final int bubble1 = 0x7f05001e;
		public static final int bubble2 = 0x7f05001f;
		public static final int bubble3 = 0x7f050020;
		public static final int bubble4 = 0x7f050021;
		public static final int bubble5 = 0x7f050022;
		public static final int bubble6 = 0x7f050023;
		public static final int bubble_none = 0x7f05001d;
		public static final int bubbles = 0x7f05001c;
		public static final int button_play = 0x7f05005a;
		public static final int button_stop = 0x7f050059;
		public static final int cancel = 0x7f05000a;
		public static final int clear = 0x7f05000b;
		public static final int clip_counter = 0x7f05003e;
		public static final int color_sample = 0x7f050025;
		public static final int confirm = 0x7f050009;
		public static final int container = 0x7f050066;
		public static final int control_overlay = 0x7f050052;
		public static final int controlbar = 0x7f050058;
		public static final int cover = 0x7f05005f;
		public static final int cover_play = 0x7f050061;
		public static final int cover_thumb = 0x7f050060;
		public static final int crop = 0x7f050006;
		public static final int croper = 0x7f05000e;
		public static final int delete = 0x7f050051;
		public static final int empty_local = 0x7f050043;
		public static final int end = 0x7f050005;
		public static final int fill = 0x7f050007;
		public static final int fit = 0x7f050003;
		public static final int frame = 0x7f05003c;
		public static final int grid_local = 0x7f050042;
		public static final int grid_predefined = 0x7f050041;
		public static final int image = 0x7f05004d;
		public static final int image_list = 0x7f050014;
		public static final int image_loading = 0x7f050055;
		public static final int input = 0x7f050008;
		public static final int layout_head = 0x7f050062;
		public static final int list = 0x7f05003d;
		public static final int loading = 0x7f050054;
		public static final int main_menu = 0x7f050019;
		public static final int message = 0x7f050047;
		public static final int negative = 0x7f05004a;
		public static final int neutral = 0x7f050049;
		public static final int next = 0x7f050065;
		public static final int off = 0x7f050002;
		public static final int on = 0x7f050000;
		public static final int onIfUncached = 0x7f050001;
		public static final int palette = 0x7f050026;
		public static final int path = 0x7f050036;
		public static final int percent = 0x7f05004b;
		public static final int play = 0x7f05004f;
		public static final int player = 0x7f050031;
		public static final int player_frame = 0x7f050030;
		public static final int positive = 0x7f050048;
		public static final int preview = 0x7f05000f;
		public static final int preview_container = 0x7f05000d;
		public static final int seekbar = 0x7f05005b;
		public static final int seekbar_global_duration = 0x7f05003a;
		public static final int seekbar_transition_duration = 0x7f05003b;
		public static final int share = 0x7f050038;
		public static final int start = 0x7f050004;
		public static final int status = 0x7f050035;
		public static final int styles = 0x7f050024;
		public static final int submit = 0x7f050064;
		public static final int switch_bold = 0x7f050027;
		public static final int switch_dynamic_image = 0x7f050039;
		public static final int switch_shadow = 0x7f050028;
		public static final int tab_local = 0x7f050040;
		public static final int tab_predefined = 0x7f05003f;
		public static final int text_duration = 0x7f05005e;
		public static final int text_editor = 0x7f05000c;
		public static final int text_error = 0x7f050057;
		public static final int text_loading = 0x7f050056;
		public static final int text_playtime = 0x7f05005c;
		public static final int text_slash = 0x7f05005d;
		public static final int thumb = 0x7f05004e;
		public static final int thumbnail = 0x7f050050;
		public static final int title = 0x7f050046;
		public static final int title_dlg = 0x7f05004c;
		public static final int video_list = 0x7f050037;
		public static final int vol_1 = 0x7f05002a;
		public static final int vol_2 = 0x7f05002b;
		public static final int vol_3 = 0x7f05002c;
		public static final int vol_4 = 0x7f05002d;
		public static final int vol_5 = 0x7f05002e;
		public static final int vol_6 = 0x7f05002f;
		public static final int vols = 0x7f050029;
		public static final int volume = 0x7f050044;
	}

	public static final class integer {
		public static final int ga_dispatchPeriod = 0x7f0a0000;
	}

	public static final class layout {
		public static final int activity_add_text = 0x7f030000;
		public static final int activity_edit = 0x7f030001;
		public static final int activity_edit_text = 0x7f030002;
		public static final int activity_edit_voice = 0x7f030003;
		public static final int activity_finish = 0x7f030004;
		public static final int activity_options = 0x7f030005;
		public static final int activity_preview = 0x7f030006;
		public static final int activity_select_image = 0x7f030007;
		public static final int activity_select_music = 0x7f030008;
		public static final int activity_test = 0x7f030009;
		public static final int activity_welcome = 0x7f03000a;
		public static final int date_seperator = 0x7f03000b;
		public static final int dialog = 0x7f03000c;
		public static final int dialog_converting = 0x7f03000d;
		public static final int floating_input = 0x7f03000e;
		public static final int image_row = 0x7f03000f;
		public static final int item_audio = 0x7f030010;
		public static final int item_clip = 0x7f030011;
		public static final int item_clip_2 = 0x7f030012;
		public static final int item_predefined = 0x7f030013;
		public static final int item_video = 0x7f030014;
		public static final int menu_bar = 0x7f030015;
		public static final int menu_bar_item = 0x7f030016;
		public static final int player_control_panel = 0x7f030017;
		public static final int player_cover = 0x7f030018;
		public static final int top_bar = 0x7f030019;
	}

	public static final class raw {
		public static final int fengxin = 0x7f040000;
		public static final int fuwa = 0x7f040001;
		public static final int gongti = 0x7f040002;
		public static final int haixing = 0x7f040003;
		public static final int jiale = 0x7f040004;
		public static final int yuanshan = 0x7f040005;
	}

	public static final class string {
		public static final int app_name = 0x7f070000;
		public static final int btn_abandon = 0x7f07000e;
		public static final int btn_add = 0x7f070021;
		public static final int btn_add_clip = 0x7f07000f;
		public static final int btn_bubble = 0x7f07001a;
		public static final int btn_cancel = 0x7f070011;
		public static final int btn_crop = 0x7f07001d;
		public static final int btn_duration = 0x7f07001f;
		public static final int btn_edit = 0x7f070012;
		public static final int btn_effect = 0x7f070014;
		public static final int btn_font = 0x7f07001b;
		public static final int btn_listen = 0x7f070019;
		public static final int btn_music = 0x7f070022;
		public static final int btn_ok = 0x7f07000b;
		public static final int btn_options = 0x7f070024;
		public static final int btn_quit = 0x7f07000c;
		public static final int btn_record_ing = 0x7f070018;
		public static final int btn_record_press = 0x7f070017;
		public static final int btn_record_processing = 0x7f070016;
		public static final int btn_record_start = 0x7f070015;
		public static final int btn_remake = 0x7f07000d;
		public static final int btn_rotate = 0x7f07001e;
		public static final int btn_set_time = 0x7f070010;
		public static final int btn_share = 0x7f070013;
		public static final int btn_style = 0x7f07001c;
		public static final int btn_text = 0x7f070020;
		public static final int btn_voice = 0x7f070023;
		public static final int dialog_abandon_all_message = 0x7f07005c;
		public static final int dialog_abandon_all_title = 0x7f07005b;
		public static final int dialog_abandon_changes_message = 0x7f07004c;
		public static final int dialog_abandon_changes_title = 0x7f07004b;
		public static final int dialog_abandon_voice_data_message = 0x7f07004e;
		public static final int dialog_abandon_voice_data_title = 0x7f07004d;
		public static final int dialog_choose_effect_message = 0x7f070056;
		public static final int dialog_choose_effect_title = 0x7f070055;
		public static final int dialog_choose_music_message = 0x7f070058;
		public static final int dialog_choose_music_title = 0x7f070057;
		public static final int dialog_choose_video_or_image_message = 0x7f07005a;
		public static final int dialog_choose_video_or_image_title = 0x7f070059;
		public static final int dialog_clear_voice_data_message = 0x7f070050;
		public static final int dialog_clear_voice_data_title = 0x7f07004f;
		public static final int dialog_converting = 0x7f070046;
		public static final int dialog_export_failed_message = 0x7f070054;
		public static final int dialog_export_failed_title = 0x7f070053;
		public static final int dialog_need_clip_message = 0x7f07004a;
		public static final int dialog_need_clip_title = 0x7f070049;
		public static final int dialog_quit_message = 0x7f070048;
		public static final int dialog_quit_title = 0x7f070047;
		public static final int dialog_remake_voice_data_message = 0x7f070052;
		public static final int dialog_remake_voice_data_title = 0x7f070051;
		public static final int error_player_media_not_found = 0x7f070079;
		public static final int error_player_network_unavailiable = 0x7f070077;
		public static final int error_player_server_unavailiable = 0x7f070078;
		public static final int error_player_unknown = 0x7f070076;
		public static final int ga_trackingId = 0x7f070001;
		public static final int hint_floating_input = 0x7f070033;
		public static final int menu_btn_confirm = 0x7f070026;
		public static final int menu_btn_dur_3 = 0x7f070027;
		public static final int menu_btn_dur_4 = 0x7f070028;
		public static final int menu_btn_dur_5 = 0x7f070029;
		public static final int menu_btn_dur_6 = 0x7f07002a;
		public static final int menu_btn_dur_7 = 0x7f07002b;
		public static final int menu_btn_dur_8 = 0x7f07002c;
		public static final int menu_btn_reset = 0x7f070025;
		public static final int notification_content_text = 0x7f070061;
		public static final int notification_content_title = 0x7f070060;
		public static final int notification_title = 0x7f07005f;
		public static final int switch_image_dynamic = 0x7f070031;
		public static final int switch_landscape = 0x7f070032;
		public static final int tab_image_list = 0x7f07002e;
		public static final int tab_loacl_music = 0x7f070030;
		public static final int tab_predefined_music = 0x7f07002f;
		public static final int tab_video_list = 0x7f07002d;
		public static final int tail_percent = 0x7f070034;
		public static final int text_buffering = 0x7f070035;
		public static final int text_choose_effect = 0x7f07006f;
		public static final int text_click_to_change_image_duration = 0x7f070039;
		public static final int text_click_to_change_volume = 0x7f070038;
		public static final int text_converting = 0x7f070062;
		public static final int text_converting_canceled = 0x7f070063;
		public static final int text_edit_clips = 0x7f07003a;
		public static final int text_edit_video = 0x7f07003b;
		public static final int text_effect_blackwhite = 0x7f070073;
		public static final int text_effect_cartoon = 0x7f070072;
		public static final int text_effect_electronic = 0x7f070071;
		public static final int text_effect_negative = 0x7f070074;
		public static final int text_effect_none = 0x7f070070;
		public static final int text_effect_sketch = 0x7f070075;
		public static final int text_export_failed = 0x7f070065;
		public static final int text_export_success = 0x7f070066;
		public static final int text_exporting = 0x7f070064;
		public static final int text_image_duration_tail = 0x7f070037;
		public static final int text_music_fengxing = 0x7f070069;
		public static final int text_music_fuwa = 0x7f07006a;
		public static final int text_music_gongti = 0x7f07006b;
		public static final int text_music_haixing = 0x7f07006c;
		public static final int text_music_jiale = 0x7f07006d;
		public static final int text_music_local = 0x7f070068;
		public static final int text_music_none = 0x7f070067;
		public static final int text_music_yuanshan = 0x7f07006e;
		public static final int text_no_image = 0x7f070040;
		public static final int text_no_music = 0x7f070041;
		public static final int text_no_video = 0x7f07003f;
		public static final int text_set_global_duration = 0x7f070044;
		public static final int text_set_transition_duration = 0x7f070045;
		public static final int text_time_options = 0x7f070043;
		public static final int text_time_setting_controller_tail = 0x7f070036;
		public static final int text_use_vlook = 0x7f07003c;
		public static final int text_video_image_options = 0x7f070042;
		public static final int text_welocome_content = 0x7f07003e;
		public static final int text_welocome_title = 0x7f07003d;
		public static final int title_edit = 0x7f070007;
		public static final int title_edit_text = 0x7f070003;
		public static final int title_edit_voice = 0x7f070006;
		public static final int title_finish = 0x7f070009;
		public static final int title_options = 0x7f07000a;
		public static final int title_preview = 0x7f070008;
		public static final int title_select_image = 0x7f070004;
		public static final int title_select_music = 0x7f070005;
		public static final int title_welcome = 0x7f070002;
		public static final int toast_convert_error = 0x7f07005e;
		public static final int toast_too_many_image = 0x7f07005d;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f080000;
		public static final int AppTheme = 0x7f080001;
		public static final int Common = 0x7f080023;
		public static final int Common_Button = 0x7f080024;
		public static final int Common_Button_Blue = 0x7f080025;
		public static final int Common_Button_Green = 0x7f080027;
		public static final int Common_Button_Red = 0x7f080026;
		public static final int DallaDex = 0x7f080002;
		public static final int DallaDex_BottomBar = 0x7f08000c;
		public static final int DallaDex_BottomBarButton = 0x7f08000d;
		public static final int DallaDex_BottomBarIcon = 0x7f08000e;
		public static final int DallaDex_BottomBarTitle = 0x7f08000f;
		public static final int DallaDex_Button = 0x7f080016;
		public static final int DallaDex_Button_Green = 0x7f080017;
		public static final int DallaDex_Button_Red = 0x7f080018;
		public static final int DallaDex_EditTextMenu = 0x7f080022;
		public static final int DallaDex_Grid = 0x7f08001c;
		public static final int DallaDex_GridItem = 0x7f08001d;
		public static final int DallaDex_GridText = 0x7f08001e;
		public static final int DallaDex_OperateBar = 0x7f080008;
		public static final int DallaDex_OperateBarButton = 0x7f080009;
		public static final int DallaDex_OperateBarIcon = 0x7f08000a;
		public static final int DallaDex_OperateBarTitle = 0x7f08000b;
		public static final int DallaDex_Panel = 0x7f080013;
		public static final int DallaDex_RoundController = 0x7f08001f;
		public static final int DallaDex_RoundController_Blue = 0x7f080021;
		public static final int DallaDex_RoundController_Green = 0x7f080020;
		public static final int DallaDex_SeekBar = 0x7f080015;
		public static final int DallaDex_SmallButton = 0x7f080019;
		public static final int DallaDex_SmallButton_Green = 0x7f08001a;
		public static final int DallaDex_SmallButton_Red = 0x7f08001b;
		public static final int DallaDex_SubTitle = 0x7f080012;
		public static final int DallaDex_Tab = 0x7f080014;
		public static final int DallaDex_TabButton = 0x7f080011;
		public static final int DallaDex_TabButtonBar = 0x7f080010;
		public static final int DallaDex_Topbar = 0x7f080003;
		public static final int DallaDex_TopbarButton = 0x7f080005;
		public static final int DallaDex_TopbarButton_Left = 0x7f080006;
		public static final int DallaDex_TopbarButton_Right = 0x7f080007;
		public static final int DallaDex_TopbarTitle = 0x7f080004;
	}

	public static final class styleable {
		public static final int[] playing = { R.attr.state_playing };
		public static final int playing_state_playing = 0;

		public static final int[] BitmapView = { R.attr.scaleType };
		public static final int BitmapView_scaleType = 0;

		public static final int[] CacheImageView = {
				R.attr.visibleAnimationStyle, R.attr.defaultDrawable };
		public static final int CacheImageView_visibleAnimationStyle = 0;
		public static final int CacheImageView_defaultDrawable = 1;

		public static final int[] ClipListView = { R.attr.gap };
		public static final int ClipListView_gap = 0;

		public static final int[] Palette = { R.attr.colors,
				R.attr.tipBackground, R.attr.tipOffset, R.attr.tipWidth,
				R.attr.tipHeight, R.attr.tipPadding, R.attr.tipPaddingLeft,
				R.attr.tipPaddingRight, R.attr.tipPaddingTop,
				R.attr.tipPaddingBottom };
		public static final int Palette_colors = 0;
		public static final int Palette_tipBackground = 1;
		public static final int Palette_tipOffset = 2;
		public static final int Palette_tipWidth = 3;
		public static final int Palette_tipHeight = 4;
		public static final int Palette_tipPadding = 5;
		public static final int Palette_tipPaddingLeft = 6;
		public static final int Palette_tipPaddingRight = 7;
		public static final int Palette_tipPaddingTop = 8;
		public static final int Palette_tipPaddingBottom = 9;

		public static final int[] RoundController = { R.attr.volumeDrawable,
				R.attr.volumeBgDrawable, R.attr.volume, R.attr.maxVolume,
				R.attr.minVolume, R.attr.startVolume, R.attr.endVolume,
				R.attr.tail, R.attr.volumeSize, R.attr.tailSize, R.attr.editable };
		public static final int RoundController_volumeDrawable = 0;
		public static final int RoundController_volumeBgDrawable = 1;
		public static final int RoundController_volume = 2;
		public static final int RoundController_maxVolume = 3;
		public static final int RoundController_minVolume = 4;
		public static final int RoundController_startVolume = 5;
		public static final int RoundController_endVolume = 6;
		public static final int RoundController_tail = 7;
		public static final int RoundController_volumeSize = 8;
		public static final int RoundController_tailSize = 9;
		public static final int RoundController_editable = 10;

		public static final int[] FixedAspectLayout = { R.attr.ratioX,
				R.attr.ratioY };
		public static final int FixedAspectLayout_ratioX = 0;
		public static final int FixedAspectLayout_ratioY = 1;

		public static final int[] Switch = { R.attr.thumb,
				R.attr.thumbWidth, R.attr.thumbHeight };
		public static final int Switch_thumb = 0;
		public static final int Switch_thumbWidth = 1;
		public static final int Switch_thumbHeight = 2;

		public static final int[] ImageRow = { R.attr.gap };
		public static final int ImageRow_gap = 0;

		public static final int[] MaskButton = { R.attr.emptyDrawable,
				R.attr.boundDrawable };
		public static final int MaskButton_emptyDrawable = 0;
		public static final int MaskButton_boundDrawable = 1;

		public static final int[] RangeSeekBar = { R.attr.firstThumb,
				R.attr.secondThumb, R.attr.progressDrawable,
				R.attr.trackDrawable, R.attr.firstThumbWidth,
				R.attr.firstThumbHeight, R.attr.secondThumbWidth,
				R.attr.secondThumbHeight, R.attr.firstOffsetX,
				R.attr.secondOffsetX, R.attr.progressOffsetY,
				R.attr.trackOffsetY, R.attr.firstProgress,
				R.attr.secondProgress, R.attr.max };
		public static final int RangeSeekBar_firstThumb = 0;
		public static final int RangeSeekBar_secondThumb = 1;
		public static final int RangeSeekBar_progressDrawable = 2;
		public static final int RangeSeekBar_trackDrawable = 3;
		public static final int RangeSeekBar_firstThumbWidth = 4;
		public static final int RangeSeekBar_firstThumbHeight = 5;
		public static final int RangeSeekBar_secondThumbWidth = 6;
		public static final int RangeSeekBar_secondThumbHeight = 7;
		public static final int RangeSeekBar_firstOffsetX = 8;
		public static final int RangeSeekBar_secondOffsetX = 9;
		public static final int RangeSeekBar_progressOffsetY = 10;
		public static final int RangeSeekBar_trackOffsetY = 11;
		public static final int RangeSeekBar_firstProgress = 12;
		public static final int RangeSeekBar_secondProgress = 13;
		public static final int RangeSeekBar_max = 14;

		public static final int[] VideoSlider = {
				R.attr.snapshotOffsetY, R.attr.firstThumbTextOffsetY,
				R.attr.secondThumbTextOffsetY, R.attr.thumbTextSize };
		public static final int VideoSlider_snapshotOffsetY = 0;
		public static final int VideoSlider_firstThumbTextOffsetY = 1;
		public static final int VideoSlider_secondThumbTextOffsetY = 2;
		public static final int VideoSlider_thumbTextSize = 3;
	}

}
