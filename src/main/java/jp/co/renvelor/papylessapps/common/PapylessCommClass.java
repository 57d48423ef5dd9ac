/*
 * Shared static helpers and constants for an Android app. The helpers read the installed app's
 * version name, build a browser-style user agent with an app tag, fill a Point with the display
 * size, replace the last match of a substring, and give date and seconds-based time values.
 * getAppBrowserUA joins the WebView user agent from getAppBaseUA with getAppVersionName. The only
 * state is the public static fields, and APP_CLIENT_NAME and APP_HTTP_CLIENT_NAME are not final,
 * so any caller can change them.
 */
package jp.co.renvelor.papylessapps.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.Display;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

public class PapylessCommClass {
	@SuppressLint("SimpleDateFormat")
	/**apk ver 名取得*/
	public static String getAppVersionName( Context _ctx )
	{
		// Stays "UnKnown" when the package lookup throws NameNotFoundException, which is only
		// printed.
		String versionName = "UnKnown";
		PackageManager pm = _ctx.getPackageManager();
		try {
			// Looks up this app's own package, and only versionName is read from the result.
			PackageInfo packageInfo =  pm.getPackageInfo( _ctx.getPackageName(), PackageManager.GET_ACTIVITIES );
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}
	
	/**APP UA 取得*/
	private static String getAppBaseUA( Context mContext ) {
		// A new WebView is built on each call only to read its default user-agent string.
		WebView _webview = new WebView(mContext);
		String ua = _webview.getSettings().getUserAgentString();
		// A string under five characters counts as a failed read, so the JVM's http.agent property
		// is used instead.
		if (ua.length() < 5) {
			/* 取得できなかったらこれで */
			ua = System.getProperty("http.agent");
		}
		return ua;
	}
	
	/**
	 * Browser並びの　Base UAに追加
	 */
	public static String APP_CLIENT_NAME = "EnRentaApp/";
	public static String APP_HTTP_CLIENT_NAME = " HttpClient";
	public static String getAppBrowserUA( Context ctx ){
		// For example, a base agent "Mozilla/5.0 (X)" and version "1.2" give "Mozilla/5.0 (X)
		// EnRentaApp/1.2".
		return getAppBaseUA(ctx) + " " + APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(ctx);
	}	
	
	@SuppressLint("NewApi")
	@SuppressWarnings("rawtypes")
	public static void overrideGetSize(Display display,  Point outSize ) {
		try { 
            // getSize(Point) is found by reflection so that a Display without it falls into the
            // NoSuchMethodException branch, which fills outSize from getWidth and getHeight
            // instead. Any other reflection failure is only printed and leaves outSize unchanged.
            Class diplayClass = Display.class; 
            Class pointClass = Class.forName("android.graphics.Point");
            Method newGetSize = diplayClass.getMethod("getSize", pointClass);
            newGetSize.invoke(display, outSize);
        }catch (NoSuchMethodException e) {
        	outSize.x = display.getWidth();
        	outSize.y = display.getHeight();		
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}	
	
	static public String replaceLast(String str, String oldStr, String newStr) {
		// For example, replaceLast("a.b.b", "b", "c") finds idx 4 and joins "a.b." + "c" + "" into
		// "a.b.c". When oldStr is absent, str is returned as is.
		int idx = str.lastIndexOf(oldStr);
		if (idx > -1) {
			str = str.substring( 0, idx ) + newStr + str.substring( idx + oldStr.length(), str.length() );
		}
		return str;
	}
	
	/**Papyless myLib.db date format*/
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat getPapyDBDateFormat()
	{
		// Returns a new instance on each call, since a SimpleDateFormat keeps mutable state. HH
		// gives the 24-hour clock.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	/**UNIX時間の取得*/
	public static int getIntUNIXTIME()
	{
		// Milliseconds divided by 1000 give whole seconds. The int cast wraps once that count
		// passes Integer.MAX_VALUE (2147483647).
		int unix_time = (int)( System.currentTimeMillis() / 1000L );
		return unix_time;
	}
	
	
	
	//------------------------------------------
	// Pref関連 共通
	//------------------------------------------
	//Pref ファイル名
	public static final String papy_app_prefer_name = "co_papy_app_data";
	
	//------------------------------------------
	// 開く方 関連
	//------------------------------------------	
	//画像タップ時の　どのエリアｗ使うか
	public static final int SCREAN_TYPE_TAP = 0;
	public static final int SCREAN_TYPE_ALL  = 1;
	public static final int SCREAN_TYPE_NONE = 2;
	//推奨Q EPUB
	public static final int HEIGHT_Q_BORDER = 150000;
	//映像表示デフォルト
	public static final int IMAGE_VIEWER_DEF_SINGLE_QUA = 1;
	public static final int IMAGE_VIEWER_DEF_SPREAD_QUA = 2;
	
	//タップの幅
	public static final int TAP_WIDTH_MAX = 3;
	/**
	 * The tap width runs from TAP_WIDTH_MIN 0 to TAP_WIDTH_MAX 3, and the default equals the
	 * maximum.
	 */
	public static final int TAP_WIDTH_MIN = 0;
	public static final int TAP_WIDTH_DEF = 3;
	
	public static final String LOCAL_HELP_PATH = "file:///android_asset/help/localHTML.html";
	
	
	//開き方気流 左か右か
	public static final int OPEN_STYLE_RIGHT = 1;
	/**
	 * Right and left are +1 and -1, opposite signs of the same size.
	 */
	public static final int OPEN_STYLE_LEFT = -1;	
	
	//開く時の方向の設定
	public static final int DEV_DIRECTION_VERTICAL = 0;
	public static final int DEV_DIRECTION_HORIZON = 1;
	
	
	//開く方 ----- Pref -- ImageView --------------------
	//画像用Preference Key
	public static final String ImageViewPreferKeyHead = "img_view_";
	public static final String ImageViewPreferKeyShowTop = "img_view_show_top";
	public static final String ImageViewPreferKeySpread = "img_view_spread" ;
	public static final String ImageViewPreferKeyQuaAuto = "img_view_image_quarity_auto" ;
	public static final String ImageViewPreferKeyFit = "img_view_fit";
	public static final String ImageViewPreferKeyTapWidth = "img_view_tap_width";
	/**
	 * Holds only a suffix without the img_view_ head, and BookShelfPreferKeyLastPage spells out
	 * the same suffix after BookShelfPreferKeyHead.
	 */
	public static final String ImageViewPreferKeyLastPageBottom = "_last_page" ;
	public static final String ImageViewPreferKeyShowImageQToast = "img_view_imageq_toast" ;
	public static final String ImageViewPreferKeyShowLimitToast = "img_view_limit_toast" ;
	public static final String ImageViewPreferKeySingleQua = "img_view_image_quarity_single" ;
	public static final String ImageViewPreferKeySpreadQua = "img_view_image_quarity_spread" ;
	
	
	//開く方 ----- Pref -- myshelf --------------------
	//Key Head
	public static final String BookShelfPreferKeyHead = "bookshelf_data_";
	//最後に開かれたもの
	public static final String BookShelfPreferKeyLastPage = "bookshelf_data__last_page";

	//------------------------------------------
	// 開く方 関連 END
	//------------------------------------------
	
	//一時ファイル一覧
	public final static String FILE_NAME_VERSION = "papy_app_ver";
	public final static String FILE_NAME_VERSION_UP = "papy_app_ver_up";

	public final static int ST_TAB_ID_AUTO = 0;
	public final static int ST_TAB_ID_FREE = 1;
	public final static int ST_TAB_ID_SHELF = 2;
	public final static int ST_TAB_ID_SHOP = 3;
	public final static String TabPreferKeyStartPageSetting = "tab_data_start_page_setting"; 
	public final static String TabPreferKeyLastPage = "tab_data_last_page";
	
	/**
	 * These tab ids are numbered apart from the ST_TAB_ID_ set above: shop is 2 here but 3 there,
	 * and shelf is 4 here but 2 there, so the two sets cannot be swapped.
	 */
	public final static int TAB_ID_FREE = 1;
	public final static int TAB_ID_SHOP = 2;
	public final static int TAB_ID_RENT = 3;
	public final static int TAB_ID_SHELF = 4;
	
	//本棚の本数の制限
	public final static int MAX_SHELF_NUM = 50;
	public final static int MAX_SHELF_NAME = 50;
	
	//------------------------------------------
	// 本棚 関連
	//------------------------------------------
	public static final String BookHistoryPreferKeyHead = "bookhistory_data_";
	/**
	 * Built as BookHistoryPreferKeyHead followed by "_download", as the read key is followed by
	 * "_read".
	 */
	public static final String BookHistoryPreferKeyDL = "bookhistory_data__download";
	public static final String BookHistoryPreferKeyRead = "bookhistory_data__read";
	
	public final static int MAX_BOOK_NUM = 0;
	
	
}
