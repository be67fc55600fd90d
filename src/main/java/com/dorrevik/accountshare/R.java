package com.dorrevik.accountshare;

public final class R {

	public static final class layout {
		public static final int activity_main = 2130968610;
	}

	public static final class string {
		public static final int action_settings = 2131165251;
		public static final int app_name = 2131165252;
		public static final int hello_world = 2131165371;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131296268;
		public static final int AppTheme = 2131296423;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 2131230749;

		public static final int activity_vertical_margin = 2131230810;
	}

	public static final class id {
		public static final int container = 2131624227;
	}
}
