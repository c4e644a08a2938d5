package be.dratano.phoneme.fpmidp;

public final class R {

	public static final class attr {
	}

	public static final class drawable {

		public static final int bg = 0x7f020000;
		public static final int duke = 0x7f020001;
		public static final int ic_menu_close_clear_cancel = 0x7f020002;
		public static final int ic_menu_preferences = 0x7f020003;
		public static final int ic_menu_rotate = 0x7f020004;
		public static final int ic_menu_sort_alphabetically = 0x7f020005;
		public static final int icon = 0x7f020006;
		public static final int keyboard = 0x7f020007;
		public static final int ic_launcher = 0x7f020008;
	}

	public static final class id {

		public static final int TextView01 = 0x7f07000b;
		public static final int TextView02 = 0x7f07000c;
		public static final int bottom_container = 0x7f070008;
		public static final int center_container = 0x7f070004;
		public static final int clear = 0x7f070014;
		public static final int close = 0x7f070016;
		public static final int consoleView = 0x7f070005;
		public static final int file_manager = 0x7f070013;
		public static final int horView = 0x7f07000e;
		public static final int inputEdit = 0x7f07000a;
		public static final int inputLabel = 0x7f070009;
		public static final int keyboard = 0x7f070018;
		public static final int layout = 0x7f070000;
		public static final int left_container = 0x7f070003;
		public static final int ListView01 = 0x7f070015;
		public static final int logView = 0x7f07000d;
		public static final int outputView = 0x7f070006;
		public static final int pathEdit = 0x7f070011;
		public static final int pathLabel = 0x7f070010;
		public static final int preferences = 0x7f070017;
		public static final int preview = 0x7f070001;
		public static final int right_container = 0x7f070007;
		public static final int runButton = 0x7f070012;
		public static final int textView = 0x7f07000f;
		public static final int top_container = 0x7f070002;
	}

	public static final class layout {

		public static final int camera = 0x7f030000;
		public static final int console = 0x7f030001;
		public static final int listview = 0x7f030002;
		public static final int log = 0x7f030003;
		public static final int main = 0x7f030004;
	}

	public static final class menu {

		public static final int main = 0x7f060000;
	}

	public static final class string {

		public static final int app_name = 0x7f050000;
		public static final int camera_name = 0x7f050005;
		public static final int console_name = 0x7f050001;
		public static final int fb_name = 0x7f050004;
		public static final int file_name = 0x7f050008;
		public static final int log_name = 0x7f050003;
		public static final int menu_close = 0x7f05000b;
		public static final int menu_flip = 0x7f05000f;
		public static final int menu_keyboard = 0x7f05000d;
		public static final int menu_logcat = 0x7f050010;
		public static final int menu_preferences = 0x7f05000c;
		public static final int menu_sip = 0x7f05000e;
		public static final int midlet_name = 0x7f050002;
		public static final int no_filemanager_installed = 0x7f050007;
		public static final int open_button = 0x7f05000a;
		public static final int open_title = 0x7f050009;
		public static final int pref_name = 0x7f050006;
		public static final int notification_title = 0x7f050011;
		public static final int notification_message = 0x7f050012;
	}

	public static final class xml {

		public static final int preferences = 0x7f040000;
	}
}
