package com.e23.ajn;

import com.tencent.tauth.Tencent;

public class MyConstants {

	public static class Config {
		// 服务器地址
		public static String appc = "http://app.portal.example/";
		public static String appcms = "http://cms.portal.example/";
		public static String square = "http://szb.portal.example/";
		public static String mallbaseurl = "http://mall.portal.example/";
		public static String mallurl = mallbaseurl + "index.php?app=ijinan";

		// 左侧菜单：首页、商城、图片、视频、三份报纸（与单选按钮顺序一致）
		public static String[] leftnames = { "首页", "商城", "图片", "视频", "济南日报", "济南时报", "都市女报" };
		public static String[] leftcids = { "0", "0", "11527", "11528", "jinrb", "jnsb", "dsnb" };

		// 屏幕宽度，启动时设置
		public static int s_width = 0;

		// 未读数
		public static int myat = 0;
		public static int mymessage = 0;
		public static int mypltome = 0;

		public static int versionCode = 1;
		public static String ver = "V1.0";

		public static boolean hdlistrefresh = false;
		public static boolean returnpl = false;
		public static int returnplsum = 0;

		public static String bbsformstr = "";
		public static String allforumstr = "";
		public static int home_vp_index = 0;
		public static String username = "";

		// 微信、QQ
		public static String APP_ID = "wx0000000000000000";
		public static String mAppid = "100000000";
		public static Tencent mTencent;
	}
}
