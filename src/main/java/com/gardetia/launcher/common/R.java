package com.gardetia.launcher.common;

public final class R {

	public static final class xml {

		/* aapt resource value: 0x7f040000*/
		public static final int kwhidkeyconfig = 0x7f040000;
		/* aapt resource value: 0x7f040001*/
		public static final int systeminfo = 0x7f040001;

	}


	public static final class style {

		/* aapt resource value: 0x7f060000*/
		/**
		 * 默认生成的AppBaseTheme常量。
		 * style AppBaseTheme
		 */
		public static final int AppBaseTheme = 0x7f060000;
		/* aapt resource value: 0x7f060001*/
		/**
		 * 默认生成的AppTheme常量。
		 * style AppTheme
		 */
		public static final int AppTheme = 0x7f060001;

	}


	public static final class string {

		/* aapt resource value: 0x7f050000*/
		/**
		 * 默认生成的app_name字符串常量。
		 */
		public static final int app_name = 0x7f050000;

	}


	public static final class layout {

		/* aapt resource value: 0x7f030000*/
		public static final int svrlayout = 0x7f030000;

	}


	public static final class id {

		/* aapt resource value: 0x7f070000*/
		public static final int progressbar0 = 0x7f070000;

	}


	public static final class drawable {

		/* aapt resource value: 0x7f020000*/
		public static final int ic_launcher = 0x7f020000;

	}


	public static final class attr {

	}
}
