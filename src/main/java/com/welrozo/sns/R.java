package com.welrozo.sns;

public final class R {
	public static final class anim {
		public static final int browseclose = 0x7f040000;
		public static final int browseshow = 0x7f040001;
		public static final int zoom = 0x7f040002;
	}

	public static final class id {
		public static final int all_category = 0x7f0a0029;
		public static final int allcategorylist = 0x7f0a002a;
		public static final int app_name = 0x7f0a0002;
		public static final int app_version = 0x7f0a0003;
		public static final int board_pw = 0x7f0a000d;
		public static final int browse_advance = 0x7f0a0011;
		public static final int browse_back = 0x7f0a0010;
		public static final int browse_close = 0x7f0a0014;
		public static final int browse_opt = 0x7f0a0013;
		public static final int browse_refresh = 0x7f0a0012;
		public static final int category_name = 0x7f0a0007;
		public static final int content = 0x7f0a004c;
		public static final int del_favo = 0x7f0a0053;
		public static final int edit_reply = 0x7f0a0034;
		public static final int first_btn = 0x7f0a003b;
		public static final int first_btn_con = 0x7f0a0040;
		public static final int forget = 0x7f0a0027;
		public static final int forum_name = 0x7f0a000b;
		public static final int forumslist = 0x7f0a000c;
		public static final int go_back = 0x7f0a002b;
		public static final int hupubrowse = 0x7f0a000f;
		public static final int hupu_settings = 0x7f0a004f;
		public static final int imageView = 0x7f0a0008;
		public static final int imageView1 = 0x7f0a0001;
		public static final int imageView2 = 0x7f0a0005;
		public static final int large_image_page = 0x7f0a0020;
		public static final int last_btn = 0x7f0a003d;
		public static final int last_btn_con = 0x7f0a0043;
		public static final int light_num = 0x7f0a004b;
		public static final int list_title = 0x7f0a0023;
		public static final int loding = 0x7f0a001f;
		public static final int more_btn = 0x7f0a0037;
		public static final int more_btn_img = 0x7f0a0038;
		public static final int more_menu_con = 0x7f0a003a;
		public static final int navigation_title = 0x7f0a002c;
		public static final int navigationbar = 0x7f0a0000;
		public static final int next_btn = 0x7f0a003e;
		public static final int next_btn_con = 0x7f0a0042;
		public static final int page_info = 0x7f0a003f;
		public static final int position = 0x7f0a004a;
		public static final int postInfo = 0x7f0a0030;
		public static final int post_con = 0x7f0a0032;
		public static final int post_content = 0x7f0a0048;
		public static final int post_info = 0x7f0a0046;
		public static final int post_list = 0x7f0a0049;
		public static final int post_outline = 0x7f0a0044;
		public static final int post_title = 0x7f0a002f;
		public static final int post_uname = 0x7f0a0045;
		public static final int previous_btn = 0x7f0a003c;
		public static final int previous_btn_con = 0x7f0a0041;
		public static final int progress = 0x7f0a0009;
		public static final int publish = 0x7f0a0035;
		public static final int pwd = 0x7f0a0025;
		public static final int rate = 0x7f0a000a;
		public static final int reply_input = 0x7f0a0033;
		public static final int reply_input_btn = 0x7f0a0036;
		public static final int reply_list = 0x7f0a0039;
		public static final int root_layout = 0x7f0a0031;
		public static final int setting_info = 0x7f0a004e;
		public static final int setting_name = 0x7f0a004d;
		public static final int settings = 0x7f0a002d;
		public static final int settings_loading = 0x7f0a002e;
		public static final int show_large = 0x7f0a0022;
		public static final int show_large_con = 0x7f0a0021;
		public static final int show_pw = 0x7f0a000e;
		public static final int submit = 0x7f0a0026;
		public static final int textView1 = 0x7f0a0006;
		public static final int textView2 = 0x7f0a0004;
		public static final int toast_layout_root = 0x7f0a0050;
		public static final int toast_text = 0x7f0a0051;
		public static final int uname = 0x7f0a0024;
		public static final int user_forum = 0x7f0a0028;
		public static final int video_con = 0x7f0a0052;
		public static final int webview = 0x7f0a0015;
		public static final int webview_con = 0x7f0a0047;
		public static final int xlistview_footer_content = 0x7f0a0016;
		public static final int xlistview_footer_hint_textview = 0x7f0a0018;
		public static final int xlistview_footer_progressbar = 0x7f0a0017;
		public static final int xlistview_header_arrow = 0x7f0a001d;
		public static final int xlistview_header_content = 0x7f0a0019;
		public static final int xlistview_header_hint_textview = 0x7f0a001b;
		public static final int xlistview_header_progressbar = 0x7f0a001e;
		public static final int xlistview_header_text = 0x7f0a001a;
		public static final int xlistview_header_time = 0x7f0a001c;
	}

	public static final class menu {
		public static final int favo = 0x7f090000;
	}

	public static final class style {
		public static final int imocha_adactivity_style = 0x7f070000;
		public static final int login_edittext_style = 0x7f070001;
		public static final int reply_edittext_style = 0x7f070002;
	}

	public static final class color {
		public static final int app_bg = 0x7f060000;
		public static final int app_name = 0x7f060010;
		public static final int app_version = 0x7f060011;
		public static final int transparent = 0x7f060012;
		public static final int black = 0x7f060004;
		public static final int category_list_text = 0x7f060006;
		public static final int forums_bg = 0x7f060009;
		public static final int gray = 0x7f060007;
		public static final int hp_transparent = 0x7f060003;
		public static final int nav_button = 0x7f060008;
		public static final int pull_refresh_text = 0x7f06000a;
		public static final int post_content = 0x7f06000b;
		public static final int post_position = 0x7f06000c;
		public static final int setting_name = 0x7f06000f;
		public static final int toast_bg = 0x7f060002;
		public static final int toast_text_bg = 0x7f060001;
		public static final int uname = 0x7f06000d;
		public static final int uname_info = 0x7f06000e;
		public static final int white = 0x7f060005;
	}

	public static final class attr {
	}

	public static final class drawable {
		public static final int arrow = 0x7f020000;
		public static final int dialog_progress_round = 0x7f020001;
		public static final int dialog_progress_round_large = 0x7f020002;
		public static final int edittext_nom = 0x7f020003;
		public static final int edittext_select = 0x7f020004;
		public static final int edittext_select_bg = 0x7f020005;
		public static final int first_page = 0x7f020006;
		public static final int first_page_unable = 0x7f020007;
		public static final int forums_bg = 0x7f020008;
		public static final int forums_bg_first = 0x7f020009;
		public static final int forums_bg_last = 0x7f02000a;
		public static final int forums_bg_select = 0x7f02000b;
		public static final int goicon = 0x7f02000c;
		public static final int hupu_back_0 = 0x7f02000d;
		public static final int hupu_back_1 = 0x7f02000e;
		public static final int hupu_button_0 = 0x7f02000f;
		public static final int hupu_button_1 = 0x7f020010;
		public static final int hupu_button_unable = 0x7f020011;
		public static final int hupu_publish_0 = 0x7f020012;
		public static final int hupu_publish_1 = 0x7f020013;
		public static final int icon = 0x7f020014;
		public static final int imocha_icon0 = 0x7f020015;
		public static final int imocha_icon1 = 0x7f020016;
		public static final int imocha_icon2 = 0x7f020017;
		public static final int imocha_icon3 = 0x7f020018;
		public static final int imocha_icon4 = 0x7f020019;
		public static final int imocha_icon5 = 0x7f02001a;
		public static final int imocha_icon6 = 0x7f02001b;
		public static final int imocha_icon7 = 0x7f02001c;
		public static final int last_page = 0x7f02001d;
		public static final int last_page_unable = 0x7f02001e;
		public static final int lg = 0x7f02001f;
		public static final int line = 0x7f020020;
		public static final int list_select_bg_blue = 0x7f020021;
		public static final int loading = 0x7f020022;
		public static final int loading_large = 0x7f020023;
		public static final int logo = 0x7f020024;
		public static final int menu_bg = 0x7f020025;
		public static final int menu_del_favo = 0x7f020026;
		public static final int more_menu = 0x7f020027;
		public static final int next_page = 0x7f020028;
		public static final int next_page_unable = 0x7f020029;
		public static final int post_list_select_bg_blue = 0x7f02002a;
		public static final int previous_page = 0x7f02002b;
		public static final int previous_page_unable = 0x7f02002c;
		public static final int reply_bg = 0x7f02002d;
		public static final int reply_input = 0x7f02002e;
		public static final int reply_input_select_bg = 0x7f02002f;
		public static final int reply_nomal = 0x7f020030;
		public static final int section_title = 0x7f020031;
		public static final int setting_click_bg = 0x7f020032;
		public static final int splash = 0x7f020033;
		public static final int submit_nom = 0x7f020034;
		public static final int submit_press = 0x7f020035;
		public static final int tabbar_left_nom = 0x7f020036;
		public static final int tabbar_left_select = 0x7f020037;
		public static final int tabbar_right_nom = 0x7f020038;
		public static final int tabbar_right_select = 0x7f020039;
		public static final int toastbg = 0x7f02003a;
		public static final int top = 0x7f02003b;
	}

	public static final class layout {
		public static final int about = 0x7f030000;
		public static final int category = 0x7f030001;
		public static final int download_notification_layout = 0x7f030002;
		public static final int forum = 0x7f030003;
		public static final int forum_list = 0x7f030004;
		public static final int forum_pw_dialog = 0x7f030005;
		public static final int hupubrowse = 0x7f030006;
		public static final int hupulistview_footer = 0x7f030007;
		public static final int hupulistview_header = 0x7f030008;
		public static final int large_image = 0x7f030009;
		public static final int list_title = 0x7f03000a;
		public static final int login = 0x7f03000b;
		public static final int main = 0x7f03000c;
		public static final int navigationbar = 0x7f03000d;
		public static final int post = 0x7f03000e;
		public static final int post_content = 0x7f03000f;
		public static final int post_info = 0x7f030010;
		public static final int post_list = 0x7f030011;
		public static final int reply = 0x7f030012;
		public static final int setting = 0x7f030013;
		public static final int settings = 0x7f030014;
		public static final int splash = 0x7f030015;
		public static final int toast_connect_hint = 0x7f030016;
		public static final int toast_layout = 0x7f030017;
		public static final int video = 0x7f030018;
	}

	public static final class string {
		public static final int all_category = 0x7f080003;
		public static final int all_replies = 0x7f08000d;
		public static final int app_name = 0x7f080000;
		public static final int board_pw_hint = 0x7f080031;
		public static final int browse_close = 0x7f080014;
		public static final int browse_go_back = 0x7f080010;
		public static final int browse_go_forward = 0x7f080011;
		public static final int browse_opt = 0x7f080013;
		public static final int browse_refresh = 0x7f080012;
		public static final int company_site = 0x7f08002f;
		public static final int copyright = 0x7f08002e;
		public static final int del_favo = 0x7f08000f;
		public static final int download_init_value = 0x7f080032;
		public static final int file_name = 0x7f080033;
		public static final int forget_pwd = 0x7f08002c;
		public static final int go_back = 0x7f080004;
		public static final int hint_pwd = 0x7f08002b;
		public static final int hint_uname = 0x7f08002a;
		public static final int home_title = 0x7f080001;
		public static final int light = 0x7f08000a;
		public static final int lights = 0x7f08000c;
		public static final int login_error = 0x7f08002d;
		public static final int publish = 0x7f080016;
		public static final int pull_to_refresh_pull_label = 0x7f080018;
		public static final int pull_to_refresh_refreshing_label = 0x7f08001a;
		public static final int pull_to_refresh_release_label = 0x7f080019;
		public static final int pull_to_refresh_tap_label = 0x7f08001b;
		public static final int pull_to_refresh_time = 0x7f08001c;
		public static final int recommend = 0x7f080006;
		public static final int recommended = 0x7f08000e;
		public static final int regist = 0x7f080008;
		public static final int reply = 0x7f08000b;
		public static final int reply_input_hint = 0x7f080015;
		public static final int setting_about = 0x7f080029;
		public static final int setting_account = 0x7f080025;
		public static final int setting_exit = 0x7f080024;
		public static final int setting_feedback = 0x7f080027;
		public static final int setting_grade = 0x7f080026;
		public static final int setting_login = 0x7f080023;
		public static final int setting_update = 0x7f080028;
		public static final int settings = 0x7f080005;
		public static final int show_pw = 0x7f080030;
		public static final int show_src = 0x7f080017;
		public static final int spurs = 0x7f080009;
		public static final int store = 0x7f080007;
		public static final int user_forum = 0x7f080002;
		public static final int xlistview_footer_hint_normal = 0x7f080021;
		public static final int xlistview_footer_hint_ready = 0x7f080022;
		public static final int xlistview_header_hint_loading = 0x7f08001f;
		public static final int xlistview_header_hint_normal = 0x7f08001d;
		public static final int xlistview_header_hint_ready = 0x7f08001e;
		public static final int xlistview_header_last_time = 0x7f080020;
	}

	public static final class raw {
		public static final int hint_info = 0x7f050000;
		public static final int snsapi = 0x7f050001;
	}
}
