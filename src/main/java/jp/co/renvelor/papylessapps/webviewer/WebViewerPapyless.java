/*
 * An Android activity that shows the store's web pages in an in-app WebView, with a top bar (back,
 * forward, reload), a bottom tab bar and a left drawer menu. onCreate picks the start URL from an
 * intent code and prepares a cookie string. onResume binds the views and listeners, rebuilds the
 * drawer and pushes the cookies into CookieManager. On the first resume it creates, configures and
 * loads the WebView; on later resumes it only re-applies menu visibility. The WebViewClient sorts
 * each navigation into one of several routes: other apps, info dialogs, external viewers, the
 * download or login activities, or reader pages that hide the menus. The static flg_read flag and
 * the static layout fields are shared with the static PapyWebView's touch handler.
 */
package jp.co.renvelor.papylessapps.webviewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.bookshelf.BookListActivity;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;
import jp.co.renvelor.papylessapps.help.HelpActivity;
import jp.co.renvelor.papylessapps.setting.AboutAppActivity;
import jp.co.renvelor.papylessapps.setting.SettingActivity;
import jp.co.renvelor.papylessapps.setting.SettingLoginActivity;
import jp.co.renvelor.papylessapps.setting.SettingMainActivity;

public class WebViewerPapyless  extends Activity {
	private static final String TAG = WebViewerPapyless.class.getSimpleName();

	/**
	 * Intent extra key for one of the WEB_VIEW_URL_CODE_* values. onCreate maps the value to a
	 * start URL and falls back to the TOP code when the extra is absent.
	 */
	public final static String WEB_VIEW_URL_CODE_NAME = "URL_CODE";
	public final static int WEB_VIEW_URL_CODE_TOP	 			= 1;
	public final static int WEB_VIEW_URL_CODE_LIBRARY			= 2;
	public final static int WEB_VIEW_URL_CODE_HELP				= 3;
	public final static int WEB_VIEW_URL_CODE_MAIL				= 4;
	public final static int WEB_VIEW_URL_CODE_SET				= 5;
	public final static int WEB_VIEW_URL_CODE_FREE				= 6;
	public final static int WEB_VIEW_URL_CODE_HELP_TOP			= 7;
	/**
	 * SET_COOKIE carries cookie text that onResume splits on commas. SET_URL carries an explicit
	 * URL, which is read only when the code is WEB_VIEW_URL_CODE_SET.
	 */
	public final static String WEB_VIEW_SET_COOKIE_NAME			= "SET_COOKIE";
	public final static String WEB_VIEW_URL_SET_NAME			= "SET_URL";

	/**
	 * Static so that the static PapyWebView and bottomMenueVisible can toggle them. getViews
	 * re-points them on every onResume, so they hold the views of the instance resumed most
	 * recently.
	 */
	private static LinearLayout layout_top;
	private static LinearLayout bottom_layout;
	private static LinearLayout bottom_pull_layout;

	private ProgressBar reload_progress_bar;

	private Button back_button;
	private Button reload_button;
	private Button forward_button;

	/**
	 * Tab derived from the page URL in onPageStarted. It stays -1 until a page starts, and
	 * onResume saves it only when it is positive.
	 */
	private int last_tab = -1;
	private ImageButton shop_button;
	private ImageButton cloud_button;
	private ImageButton free_button;
	private ImageButton pull_button;

	/**
	 * Backing list for the drawer. setLeftMenue replaces it with a new list on each resume, and
	 * the click listener reads it by position at click time.
	 */
	private ArrayList<LeftMenueData> left_menue_items = new ArrayList<LeftMenueData>();

	/**
	 * One drawer row. type decides what a click does: LMENUE_INTENT launches a screen, LMENUE_FUNC
	 * runs a local action, and other types are ignored. show_type decides which row layout getView
	 * shows, and can_touch is returned by isEnabled.
	 */
	private static class LeftMenueData {
		int type	 					= 0;
		String id						= "";
		String menue_name;
		String img_name;
		int menue_id;
		int show_type		 			= 0;
		boolean can_touch				= true;

		private LeftMenueData(int type,int menue_id, String id, String menue_name, String img_name,int show_type,boolean can_touch) {
			this.type					= type;
			this.id			 			= id;
			this.menue_name  			= menue_name;
			this.img_name	 			= img_name;
			this.menue_id	 			= menue_id;
			this.show_type				= show_type;
			this.can_touch				= can_touch;
		}
	}

	/**
	 * Holds the child views of one drawer row. It is stored as the row view's tag so getView can
	 * reuse convertView without calling findViewById again.
	 */
	private static class LeftMenueViewholder {
		LinearLayout menue_text_layout;
		LinearLayout menue_bar;
		TextView menue_bar_text;
		TextView menue_text;
		TextView menue_text_name;
		ImageView menue_img;
	}

	/**
	 * Row type values. LMENUE_BAR1 is also used as the show_type of section header rows.
	 */
	private static final int LMENUE_BAR1	 		= 0;
	private static final int LMENUE_INTENT	 		= 1; // 該当するactivityに飛ぶ
	private static final int LMENUE_FUNC	 		= 2; // activityとして生成しない。功績のみの動作
	private static final int LMENUE_BOOK	 		= 3; // 書籍

	/**
	 * menue_id values handled by the drawer click switch. The switch matches each constant
	 * directly, so the values need not be contiguous or in order.
	 */
	private static final int LMENUE_ID_BAR	 		= 0;
	private static final int LMENUE_ID_BOOKLIST		= 1; // 最近読んだ本をみる(当面なし）
	private static final int LMENUE_ID_SHELFLIST	= 2; // マイ書棚をみる(当面なし）
	private static final int LMENUE_ID_SHOWHELP		= 3; // ヘルプ画面を見る(当面なし）
	private static final int LMENUE_ID_SHOP			= 4; // 電子書籍を買う（ショップ）もどる
	private static final int LMENUE_ID_RENT			= 5; // 電子書籍をみる（本棚）
	private static final int LMENUE_ID_FREE			= 6; // 無料本をみる
	private static final int LMENUE_ID_SHELF		= 7; // 本棚をみる
	private static final int LMENUE_ID_SETTINGS		= 8; // 設定する
	private static final int LMENUE_ID_END	 		= 9; // アプリ終了
	private static final int LMENUE_ID_BOOK	 		= 10; // 書籍を利用するために処理

	private static final int LMENUE_ID_BOOKNONE 	= 11; // 書籍を利用するために処理
	private static final int LMENUE_ID_READ_CLEAR	= 12; // 既読クリア

	private static final int LMENUE_ID_LOGIN	 	= 13; // ログイン
	private static final int LMENUE_ID_JOIN			= 14; // 入会
	private static final int LMENUE_ID_WEBHELP  	= 15; // web上のヘルプ
	private static final int LMENUE_ID_SUPPORT  	= 16; // サポートページ
	private static final int LMENUE_ID_ABOUTAPP 	= 17; // アプリについて
	private static final int LMENUE_ID_INTHELP 	    = 20; // アプリ内部ヘルプ
	private static final int LMENUE_ID_SETTOP		= 19; // トップ画面

	private String show_url = "http://www.storefront.example";
	private String cookie_str;
	private int set_url_code = WEB_VIEW_URL_CODE_TOP;

	private ListView mDrawerList;
	private DrawerLayout mDrawer;

	private LeftMenueAdaptor left_adaptor;

	private PapyWebView webView;

	/**
	 * Resolves the start URL, logs a track entry for the chosen tab and prepares the cookie
	 * string. The WebView itself is only created in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each URL is the server string resource plus a path; the help-top path is a literal
		// rather than a resource.
		final String PAPYLESS_SERVER 		 		= getString(R.string.papy_server);
		final String WEB_VIEW_URL_TOP 		 		= PAPYLESS_SERVER + getString(R.string.path_top);
		final String WEB_VIEW_URL_LIBRARY	     	= PAPYLESS_SERVER + getString(R.string.path_rent) + "?rct=2&rbc=1002";
		final String WEB_VIEW_URL_HELP				= PAPYLESS_SERVER + getString(R.string.path_help);
		final String WEB_VIEW_URL_FREE				= PAPYLESS_SERVER + getString(R.string.path_free);
		final String WEB_VIEW_URL_MAIL				= PAPYLESS_SERVER + getString(R.string.path_inquiry);
		final String WEB_VIEW_URL_HELP_TOP			= PAPYLESS_SERVER + "/shop/sc/frm/page/help/help.htm";

		show_url	 								= WEB_VIEW_URL_TOP;

		Intent intent 								= getIntent();
		// An absent extra gives TOP. Any code not matched below also ends in the final else, which
		// keeps the TOP URL and logs the shop tab.
		set_url_code = intent.getIntExtra(WEB_VIEW_URL_CODE_NAME, WEB_VIEW_URL_CODE_TOP);
		show_url	 = WEB_VIEW_URL_TOP;


		if(set_url_code == WEB_VIEW_URL_CODE_LIBRARY) {
			show_url	 			= WEB_VIEW_URL_LIBRARY;
			TrackLogManager.writeTrackLog(getApplicationContext(),TrackLogManager.TNO_SEL_TAB_RENT,"");
		}
		else if (set_url_code == WEB_VIEW_URL_CODE_HELP) {
			show_url	 = WEB_VIEW_URL_HELP;
		}
		else if (set_url_code == WEB_VIEW_URL_CODE_HELP_TOP) {
			show_url	 = WEB_VIEW_URL_HELP_TOP;
		}
		else if (set_url_code == WEB_VIEW_URL_CODE_FREE) {
			show_url	 = WEB_VIEW_URL_FREE;
			// The free page gets the user hash as an h parameter when the hash is longer than one
			// character. "?" or "&" is chosen by whether the URL already has a query: a base with
			// no "?" and hash "abc" becomes base + "?h=abc".
			PapyUserData user_data	 = PapyUserDataManager.getUserData(this);
			String user_id_hash = user_data.getUserIDHashURL_Enc();
			if(user_id_hash.length() > 1) {
				if(show_url.indexOf("?") == -1) {
					show_url 			= show_url + "?h=" + user_id_hash;
				}
				else {
					show_url 			= show_url + "&h=" + user_id_hash;
				}
			}
			TrackLogManager.writeTrackLog(getApplicationContext(),TrackLogManager.TNO_SEL_TAB_FREE,"");
		}
		else if (set_url_code == WEB_VIEW_URL_CODE_MAIL) {
			show_url	 = WEB_VIEW_URL_MAIL;
		}
		else if (set_url_code == WEB_VIEW_URL_CODE_SET) {
			// If the SET code arrives without a URL extra, show_url keeps the TOP URL.
			String tmp_set_url			= intent.getStringExtra(WEB_VIEW_URL_SET_NAME);
			if(tmp_set_url != null) {
				show_url				= tmp_set_url;
			}
		}
		else {
			TrackLogManager.writeTrackLog(getApplicationContext(),TrackLogManager.TNO_SEL_TAB_SHOP,"");
		}
		// Starts sending the track entries written just above.
		TrackLogManager.startAsyncTrack(getApplicationContext());

		// With no cookie extra, the default cookie is used. An extra that lacks "rbc=1002;" has
		// the default text appended directly after it. The result is consumed once in onResume.
		cookie_str					= intent.getStringExtra(WEB_VIEW_SET_COOKIE_NAME);
		if(cookie_str == null) {
			cookie_str				= "rbc=1002;path=/;domain=.storefront.example";
		}
		else {
			if(!cookie_str.contains("rbc=1002;")) {
				cookie_str			= cookie_str + "rbc=1002;path=/;domain=.storefront.example";
			}
		}
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);


		// Creates the sync manager that onResume and onPause later reach through getInstance.
		CookieSyncManager.createInstance(this);

	}

	/**
	 * Runs on every return to the activity, so the views, listeners and drawer are rebound each
	 * time. The page is loaded only when webView is still null.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onResume() {
		super.onResume();

		// Reports RESULT_OK with a placeholder extra to any caller that started this activity for
		// a result.
		Intent data 	 							= new Intent();
		data.putExtra("123", "123");
		setResult(RESULT_OK, data);


		getViews();
		setListners();

		mDrawer 										= (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList	 									= (ListView)findViewById(R.id.left_menu_list);
		// This adapter wraps the current list and is replaced inside setLeftMenue below. The click
		// listener reads left_menue_items at click time, so it sees the rebuilt list.
		left_adaptor  									= new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
		mDrawerList.setAdapter(left_adaptor);
		setListViwListner();

		if(last_tab > 0) {
			PapyDataManager.saveLastTabID(getApplicationContext(),last_tab);
		}

		// writeDailyPing returns true when it wrote a ping; only then is an upload started.
		if(TrackLogManager.writeDailyPing(getApplicationContext())) {
			TrackLogManager.startAsyncTrack(getApplicationContext());
		}

		setLeftMenue();

		// Cookies are applied once. The string is split on commas, each part is set for the store
		// origin and synced, and after a one-second pause cookie_str is cleared so later resumes
		// skip this block. The pause happens before the first loadUrl below.
		if (cookie_str != null && cookie_str.length() > 1) {
			CookieManager.getInstance().setAcceptCookie(true);
			CookieSyncManager.getInstance().startSync();
			String url 				= "http://www.storefront.example";
			String[] strAry 		= cookie_str.split(",");
			for (int i = 0; i < strAry.length; i++) {
				CookieManager.getInstance().setCookie(url, strAry[i]);
				CookieSyncManager.getInstance().sync();
			}
			SystemClock.sleep(1000);
			cookie_str = "";
		}

		// First resume: find the WebView, attach the client, append the app name and version to
		// the user agent, enable JavaScript and zoom, then load show_url.
		if(webView == null) {
			webView 										= (PapyWebView)findViewById(R.id.Webview_PapyWebView_main);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebViewClient(myWebViewClient);
			// Both buttons stay disabled until onPageStarted or onPageFinished updates them from
			// the history.
			back_button.setEnabled(false);
			forward_button.setEnabled(false);
			webView.requestFocus();

			String userAgentString = webView.getSettings().getUserAgentString();
			userAgentString = userAgentString + " " + PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(this);
			webView.getSettings().setUserAgentString(userAgentString);

			WebSettings webSettings 						= webView.getSettings();
			//JavaScriptを許可する
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(false);

			// TEXT_AUTOSIZING is only applied on KitKat and later, matching the TargetApi
			// annotation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			}

			// WebChromeClient を設定しておかないとJavaScriptのalertなどが発動しない。
			webView.setWebChromeClient(new WebChromeClient(){});
			//ズームコントロールを表示可能
			webSettings.setBuiltInZoomControls(true);

			webView.loadUrl(show_url);
		}
		else {
			String tmp_url = webView.getUrl();
			chk_flg_read(tmp_url,"",false);
			if(flg_read == true && flg_stop_webview_loading == false) {
				webMenuwOn(false, true);
			}
			else {

				webMenuwOn(true, true);
			}
		}
	}

	/**
	 * The one-argument form passes flg_resume false, so showing the menus also shows the progress
	 * bar and the stop icon, as during a load.
	 */
	private void webMenuwOn(boolean flg_on) {webMenuwOn(flg_on, false);}
	/**
	 * true shows the top and bottom bars and unlocks the drawer; flg_resume picks the idle look
	 * (refresh icon) or the loading look (progress bar and stop icon). false hides both bars and
	 * the pull tab and locks the drawer closed, which is how reader pages are shown.
	 */
	private void webMenuwOn(boolean flg_on,boolean flg_resume) {
		if(flg_on == true) {
			layout_top.setVisibility(View.VISIBLE);
			bottomMenueVisible(true);
			if(flg_resume == true) {
				reload_progress_bar.setVisibility(View.GONE);
				reload_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.papy_ic_menu_refresh));
			}
			else {
				reload_progress_bar.setVisibility(View.VISIBLE);
				reload_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.papy_ic_menu_close_clear));
			}
			mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		else {
			layout_top.setVisibility(View.GONE);
			bottomMenueVisible(false);
			bottom_pull_layout.setVisibility(View.GONE);

			mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with startSync in onResume.
		super.onPause();

		CookieSyncManager.getInstance().stopSync();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Binds the toolbar and tab views. The progress bar starts hidden, which puts the reload
	 * button in reload mode, and the bottom bar starts shown.
	 */
	private void getViews(){
		layout_top				= (LinearLayout)findViewById(R.id.linearLayoutTop);
		reload_progress_bar		= (ProgressBar)findViewById(R.id.WebView_Progress_reload);
		reload_progress_bar.setVisibility(View.GONE);
		back_button				= (Button) findViewById(R.id.back_button);
		forward_button			= (Button) findViewById(R.id.forward_button);
		reload_button			= (Button) findViewById(R.id.reload_button);

		shop_button 			= (ImageButton) findViewById(R.id.menue_shop_button);
		cloud_button 			= (ImageButton) findViewById(R.id.menue_cloud_button);
		free_button 			= (ImageButton) findViewById(R.id.menue_free_button);
		pull_button 			= (ImageButton) findViewById(R.id.menue_pull_menue_button);
		bottom_layout 			= (LinearLayout) findViewById(R.id.menue_bottom_linearLayout);
		bottom_pull_layout		= (LinearLayout) findViewById(R.id.menue_bottom_linearLayout_pull);
		bottomMenueVisible(true);
}

	/**
	 * Every button gets its own ButtonClickListener, which dispatches on the view id.
	 */
	private void setListners(){
        back_button.setOnClickListener(new ButtonClickListener());
        Button lmenue_button;
        lmenue_button = (Button) findViewById(R.id.WebviewButton_lmenue);
        lmenue_button.setOnClickListener(new ButtonClickListener());

        lmenue_button = (Button) findViewById(R.id.WebviewButton_lmenue_papy);
        lmenue_button.setOnClickListener(new ButtonClickListener());

        forward_button.setOnClickListener(new ButtonClickListener());
        reload_button.setOnClickListener(new ButtonClickListener());
        shop_button.setOnClickListener(new ButtonClickListener());
        cloud_button.setOnClickListener(new ButtonClickListener());
        free_button.setOnClickListener(new ButtonClickListener());
        pull_button.setOnClickListener(new ButtonClickListener());

        ImageButton setting_button = (ImageButton) findViewById(R.id.menue_setting_button);
        setting_button.setOnClickListener(new ButtonClickListener());
        ImageButton library_button = (ImageButton) findViewById(R.id.menue_library_button);
        library_button.setOnClickListener(new ButtonClickListener());
	}

    /**
     * The tab buttons start a new WebViewerPapyless with a URL code instead of navigating the
     * current WebView, so each tab opens another activity on top.
     */
    class ButtonClickListener implements View.OnClickListener {

    	public void onClick(View v) {
    		switch(v.getId()) {
    		case R.id.menue_cloud_button:
    			Intent i_web_cloud 	= new Intent(getApplicationContext(), WebViewerPapyless.class);
    			i_web_cloud.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_LIBRARY);
    			startActivity(i_web_cloud);
    			break;

    		case R.id.menue_free_button:
    			Intent i_web_free 	= new Intent(getApplicationContext(), WebViewerPapyless.class);
    			i_web_free.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_FREE);
    			startActivity(i_web_free);
    			break;

    		case R.id.menue_shop_button:
    			Intent i_web 	= new Intent(getApplicationContext(), WebViewerPapyless.class);
    			i_web.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_TOP);
    			startActivity(i_web);
    			break;

    		case R.id.menue_library_button:
    			Intent i_bookshelf = new Intent(getApplicationContext(), BookshelfActivity.class);
                startActivity(i_bookshelf);
    			break;

    		case R.id.menue_setting_button:
    			startActivity(new Intent(getApplicationContext(), SettingActivity.class));

    			break;

			case R.id.WebviewButton_lmenue_papy:
			case R.id.WebviewButton_lmenue:
				mDrawer.openDrawer(Gravity.LEFT);
				break;
			case R.id.back_button:
				if (webView.canGoBack()) {
					webView.goBack();
				}
				break;
			case R.id.forward_button:
				if (webView.canGoForward()) {
					webView.goForward();
				}
				break;
			case R.id.reload_button:
				// Progress bar visibility doubles as the loading state: hidden means reload,
				// visible means stop. webMenuwOn(true) shows it when a page starts, and
				// onPageFinished hides it.
				if(reload_progress_bar.getVisibility() == View.GONE || reload_progress_bar.getVisibility() == View.INVISIBLE) {
					webView.reload();
				}
				else {
					webView.stopLoading();
				}
				break;

			// The pull tab brings back the bottom bar and hides itself.
			case R.id.menue_pull_menue_button:
			bottomMenueVisible(true);
			break;

				}
    	}
    }

	private WebViewClient myWebViewClient = new WebViewClient() {
		 private String mFailingUrl;
		 private String auth_prd_id   = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true means the app handled the URL and the WebView does not load it;
			// returning false lets the WebView load it.
			boolean flg_return = true;
			Log.d(TAG,"shouldOverrideUrlLoading_url=" + url);
			flg_stop_webview_loading = false;
			String check_server = "";


			//文字一致サーチ
			int server_index = url.indexOf("?");
			if(server_index == -1) {
				check_server = url;
			}
			else {
				check_server = url.substring(0,server_index);
			}

			flg_read = false;
			// This call shows the dialog, and it returns true only for "dred" reader URLs, after
			// stopping the load and opening the sound dialog. In every other case, flg_read
			// decides whether the menus are hidden before the routing below.
			flg_return = chk_flg_read(url,auth_prd_id,true);

			if(flg_return == true) {
				return true;
			}
			else {
				if(flg_read == true && flg_stop_webview_loading == false) {
					webMenuwOn(false);
				}
				else {
					webMenuwOn(true);
				}
			}


			if((check_server.indexOf(".archive.example") != -1 && url.indexOf("view_auth") != -1) ||
				 (check_server.indexOf(".vendor.example") != -1 && url.indexOf("view_auth") != -1) ||
				 (check_server.indexOf(".storefront.example") != -1 && url.indexOf("view_auth") != -1)) {
				String[] tmp_str_arr 			= url.split("/");
				if(tmp_str_arr.length > 7) {
					if(tmp_str_arr[4].equals("view_auth")) {
						auth_prd_id 			= tmp_str_arr[6];
					}
					else {
						auth_prd_id 			= "";	
					}
				}
				else {	
					auth_prd_id 			= "";	
				}
			}
			
			//url比較
			if (url.startsWith("control-auoneidsetting://") ||	// auone id 設定
			    url.startsWith("ast-servicestart://")	|| 		// ソフトバンクまとめて支払い
			    url.startsWith("auonemkt://")) {	 			// aumarket
				// Carrier and payment schemes go to whichever app handles them. If no app is found
				// this is only logged, and the navigation is still suppressed.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "no app for " + url);
				}
				return true;
			}
			else if (url.startsWith("intent://https//www.webmoney.ne.jp/") ||
						 url.startsWith("webmoneyapp://")) {
				Log.d(TAG,"webmoney");
				String msg = WebViewerPapyless.this.getString(R.string.pg_webview_webmoney);

				// url is passed as "", so the dialog has only the back button: nothing is opened,
				// the user is just informed.
				startBrowserCheckDialog(msg,"");
				webMenuwOn(true);
				return true;
			}
			else if(url.startsWith("intent:")) {
				Log.d(TAG,"intent://");
				String msg = WebViewerPapyless.this.getString(R.string.pg_webview_intent);

				startBrowserCheckDialog(msg,"");
				webMenuwOn(true);
				return true;

			}
			else if(url.startsWith("market:")) {
				Log.d(TAG,"market");
				String msg = WebViewerPapyless.this.getString(R.string.pg_webview_market);

				startBrowserCheckDialog(msg,"");
				webMenuwOn(true);
				return true;
			}
			else {
				// Only mailto builds an intent. The compose screen opens, and the current page is
				// reloaded behind it.
				Intent intent = null;
				if (url.startsWith("mailto:")) {
					intent = new Intent(Intent.ACTION_SENDTO,Uri.parse(url));
				}

				if(intent != null) {
					startActivity(intent);
					webView.reload();
					webMenuwOn(true);
					return true;
				}
				else if(url.startsWith("tel:") ||
						    url.startsWith("geo:") ||
						    url.startsWith("content:") ||
						    url.startsWith("file:///sdcard")
						) {
					Log.d(TAG,"other:");
					String msg = WebViewerPapyless.this.getString(R.string.pg_webview_service);

					// tel, geo, content and sdcard file URLs are not opened; only a message dialog
					// is shown.
					startBrowserCheckDialog(msg,"");
					webMenuwOn(true);
					return true;
				}
			}
			Log.d(TAG,"check_server=" + check_server);
			
			// Links to these hosts open outside the app through ACTION_VIEW. Setting
			// flg_stop_webview_loading keeps the menus visible afterwards.
			if(check_server.indexOf("play.google.com") != -1 ||
			   check_server.indexOf("plus.google.com") != -1 ||	
		   	   check_server.indexOf("m.google.com/app/plus/") != -1 ||
			   check_server.indexOf(".mixi.jp") != -1 ||
			   check_server.indexOf(".facebook.com") != -1 ||
			   check_server.indexOf("twitter.com") != -1 ||
			   check_server.indexOf("upppi.com") != -1 ||
			   check_server.indexOf("bookstore.yahoo.co.jp") != -1 ||
			   check_server.indexOf("line.me") != -1 ||
			   check_server.indexOf("www.tumblr.com") != -1) {

				Log.d(TAG,"server is not papy:" + check_server);
				webView.stopLoading();
				flg_stop_webview_loading = true;

				Uri uri = Uri.parse(url);
			    Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				webMenuwOn(true);
				return true;
			}

			// ダウンロード処理
			if((url.indexOf("dre") != -1 && url.indexOf("archive.example/sc/view_pack") != -1) ||
				(url.indexOf("dre") != -1 && url.indexOf("vendor.example/sc/view_pack") != -1) ||
				(url.indexOf("dre") != -1 && url.indexOf("storefront.example/sc/view_pack") != -1)) {
				Uri uri = Uri.parse(url);
			    Intent i = new Intent(WebViewerPapyless.this, DLStartActivity.class);
			    i.setData(uri);
			    startActivity(i);
				Log.d(TAG,"download url0:" + url);
	            mFailingUrl = null;
	            webView.stopLoading();
	            flg_stop_webview_loading = true;
	            return true;
			}
			else if(((url.indexOf("dcs.archive.example") != -1 || url.indexOf("dcs.vendor.example") != -1 || url.indexOf("dcs.storefront.example") != -1) && url.indexOf("&br_id=1") != -1) ||
				url.indexOf("?br_id=1") != -1) {
				Uri uri = Uri.parse(url);
			    Intent i = new Intent(WebViewerPapyless.this, DLStartActivity.class);
			    i.setData(uri);
			    startActivity(i);
				Log.d(TAG,"download url02:" + url);
	            webView.stopLoading();
	            flg_stop_webview_loading = true;
	            return true;
			}			
			else if(url.startsWith("renta://") &&
				(   url.indexOf("dcs.archive.example") != -1 ||
				 url.indexOf("dcs.vendor.example") != -1 ||
				 url.indexOf("dcs.storefront.example") != -1) &&
				 url.equals(mFailingUrl)) {
				Uri uri = Uri.parse(url);
			    Intent i = new Intent(WebViewerPapyless.this, DLStartActivity.class);
			    i.setData(uri);
			    startActivity(i);
				Log.d(TAG,"download url03:" + url);
	            webView.stopLoading();
	            flg_stop_webview_loading = true;
	            return true;
			}
			else {

				 // Login pages on these hosts open SettingLoginActivity unless the URL contains
				 // mode=off; in that case the method returns false and the WebView loads the page.
				 if(
					(url.indexOf("bill.vendor.example") != -1 && url.indexOf("login.cgi") != -1) ||
					(url.indexOf("checkr.vendor.example") != -1 && url.indexOf("login.cgi") != -1) ||
					(url.indexOf("secure.storefront.example") != -1 && url.indexOf("login.cgi") != -1) ||
					(url.indexOf("en-checkr.storefront.example") != -1  && url.indexOf("login.cgi") != -1)) {
					Log.d(TAG,"start_login=" + url);
					if(url.indexOf("mode=off") == -1) {
						String cookie 		= "";
						String back_url 	= "";
						// 外部からログイン設定をする場合のログイン設定画面へのインテント
						if(url.indexOf("tgt=") != -1) {
							Log.d(TAG,"back_url is exist");
							int index = url.indexOf("?");
							if(index >= 0) {
					    		String tmp_qry_str = url.substring(index);
					    		String[] tmp_qry_arr = tmp_qry_str.split("&");
					    		for(int i = 0;i < tmp_qry_arr.length;i++){
					    			String tmp_qry = tmp_qry_arr[i];
					    			if(tmp_qry.indexOf("tgt=") != -1) {
					    				back_url = tmp_qry.split("=", -1)[1];
					    				if(back_url.indexOf("http://shop.vendor.example") != -1) {
					    					back_url = back_url.replaceAll("http://shop.vendor.example", "http://www.storefront.example");
					    				}
					    				else if(back_url.indexOf("http://en-shop.vendor.example") != -1) {
					    					back_url = back_url.replaceAll("http://en-shop.vendor.example", "http://www.storefront.example");
					    				}
					    				try {
											back_url = URLDecoder.decode(back_url,"UTF-8");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
					    				if(back_url.indexOf(".storefront.example") == -1) {
					    					back_url = "";
					    				}

					    				Log.d(TAG,"back_url is " + back_url);
					    				break;
					    			}
					    		}
							}
				    	}
						else {
					        CookieManager cookie_manager 	= CookieManager.getInstance();
					        cookie 							= cookie_manager.getCookie(url);
						}

						Intent i_login 	= new Intent(WebViewerPapyless.this.getApplicationContext(), SettingLoginActivity.class);
						// Each extra is added only when present: back_url when non-empty, and the
						// cookie when longer than one character.
						if(back_url.length() > 0) {
							i_login.putExtra(SettingLoginActivity.KEY_BACK_URL,back_url);
						}
						if(cookie != null && cookie.length() > 1) {
							i_login.putExtra(SettingLoginActivity.KEY_LOGIN_COOKIE,cookie);
						}
						startActivity(i_login);
						webView.stopLoading();
		            	flg_stop_webview_loading = true;
						return true;
					}
				 }
			}
	    	// Reached for every URL not handled above; the WebView loads it itself.
	    	return false;
		}

		// Updates the back and forward buttons from the history and picks the active tab from the
		// URL. It then runs the reader check without the dialog to hide or show the menus.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d(TAG,"start_url=" + url);
            if (webView.canGoBack()) {
            	back_button.setEnabled(true);
            } else {
            	back_button.setEnabled(false);
            }
            if (webView.canGoForward()) {
            	forward_button.setEnabled(true);
            } else {
            	forward_button.setEnabled(false);
            }

            //このあたりの処理でメニュー表示、ローカルのコンテンツ判定すればよいもの
            Pattern p2 			= Pattern.compile("^http://([a-z]+-dre|dre|[a-z]+-dcs|dcs)[a-z]*[0-9]+.(archive.example|vendor.example|storefront.example)");
            Matcher m2 			= p2.matcher(url);            boolean flg_download_page = false;

            if(m2.find() ||
            	(url.indexOf("emr") != -1 && url.indexOf(".vendor.example") != -1 && url.indexOf("read.cgi") != -1) ||
            	(url.indexOf("emr") != -1 && url.indexOf(".storefront.example") != -1 && url.indexOf("read.cgi") != -1)
            	) {
            	flg_download_page = true;
            }
            
            // Download and reader pages leave the tab buttons and last_tab unchanged.
            if(flg_download_page == true) {
            }
            else if(
            	 url.indexOf("storefront.example/shop/sc/frm/rent") != -1 ||
            	 url.indexOf("archive.example/sc/view_pack") != -1 ||
            	 url.indexOf("vendor.example/sc/view_pack") != -1 ||
            	 url.indexOf("storefront.example/sc/view_pack") != -1) {
            	shop_button.setEnabled(true);shop_button.setClickable(true);
            	free_button.setEnabled(true);free_button.setClickable(true);
            	cloud_button.setEnabled(false);cloud_button.setClickable(false);
            	last_tab 		= PapylessCommClass.TAB_ID_RENT;
            	PapyDataManager.saveLastTabID(getApplicationContext(),last_tab);
            }
            else if(
            	 
            	 url.indexOf("storefront.example/shop/sc/frm/page/help/buy_ticket.htm") != -1)
            {
            	shop_button.setEnabled(true);shop_button.setClickable(true);
            	free_button.setEnabled(false);free_button.setClickable(false);
            	cloud_button.setEnabled(true);cloud_button.setClickable(true);
            	last_tab 		= PapylessCommClass.TAB_ID_FREE;
            	PapyDataManager.saveLastTabID(getApplicationContext(),last_tab);
            }
            else {
            	shop_button.setEnabled(false);shop_button.setClickable(false);
            	free_button.setEnabled(true);free_button.setClickable(true);
            	cloud_button.setEnabled(true);cloud_button.setClickable(true);
            	last_tab 		= PapylessCommClass.TAB_ID_SHOP;
            	PapyDataManager.saveLastTabID(getApplicationContext(),last_tab);
            }
            // Only shouldOverrideUrlLoading shows the sound dialog. Here the flag is recomputed
            // with the dialog off, and the one-argument webMenuwOn shows the progress bar for the
            // load.
            flg_read = false;

			chk_flg_read(url,auth_prd_id,false);
			if(flg_read == true && flg_stop_webview_loading == false) {
				webMenuwOn(false);
			}
			else {
				webMenuwOn(true);
			}
		}

		// Refreshes the back and forward buttons again. Hiding the progress bar switches the
		// reload button back to reload mode.
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
            if (webView.canGoBack()) {
            	back_button.setEnabled(true);
            } else {
            	back_button.setEnabled(false);
            }
            if (webView.canGoForward()) {
            	forward_button.setEnabled(true);
            } else {
            	forward_button.setEnabled(false);
            }


            reload_progress_bar.setVisibility(View.GONE);
            reload_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.papy_ic_menu_refresh));

			if(url.startsWith("renta://")) {
				Log.d(TAG,"finish_url:" + url);
			}
		}

        @Override
        public void onReceivedError(WebView _view, int errorCode, String description, String failingUrl) {
          mFailingUrl = failingUrl;
        }
	};

	/**
	 * Back closes an open drawer first, then steps back in the WebView history, and only finishes
	 * the activity when there is no history. Other keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(mDrawer.isDrawerOpen(Gravity.LEFT)) {
				mDrawer.closeDrawers();
			}
			else {
				 if (webView.canGoBack()) {
		                webView.goBack();
		            } else {
		            	finish();
		            }
			}
			return true;
		}
		return false;
	}

	/**
	 * Static so that PapyWebView's touch handler can read it. It is true while the current URL is
	 * a reader page; the menus are then hidden and a touch does not bring back the bottom bar.
	 */
	private static boolean flg_read = false;

	private boolean chk_flg_read(String url,String auth_prd_id,boolean slg_st_chk_dlg) {
		boolean flg_return = false;
		
		flg_read = false;
		if(url != null) {
			Pattern p2 					= Pattern.compile("^http://([a-z]+-dre|dre)[a-z]*[0-9]+.(archive.example|vendor.example|storefront.example)");
			Matcher m2 					= p2.matcher(url);
			// && binds tighter than ||, so the test1 host and archive.example must both appear for
			// that second condition.
			if(m2.find() ||
				url.indexOf("http://test1.") != -1 && url.indexOf("archive.example") != -1) {
				Log.d(TAG,"server is dre:" + url);
				flg_read = true;
				if(url.indexOf("/sc/view_zip/") != -1) {
					Log.d(TAG,"view_zip");
					flg_read = false;
				}
				if(url.indexOf("dred") != -1) {
	            	webView.stopLoading();
	            	flg_stop_webview_loading = true;
	            	flg_read = false;
	                boolean flg_sample = false;
					if (url.indexOf("/sample/") != -1) {
						flg_sample = true;
					}
					if(slg_st_chk_dlg == true) {
						// 再生できるかダイアログ
						startSoundCheckDialog(auth_prd_id,flg_sample);
						flg_return = true;
					}
				}
			}
		}

		return flg_return;
	}

	/**
	 * Rebuilds the whole drawer list on each call: header rows (type and show_type LMENUE_BAR1,
	 * not touchable), then action rows. Every action row has show_type LMENUE_FUNC, so getView
	 * shows it as plain text. The exit row has type LMENUE_FUNC and so opens the exit dialog
	 * instead of launching a screen.
	 */
	private void setLeftMenue() {
		left_menue_items	 	= new ArrayList<LeftMenueData>();

		left_menue_items.add(new LeftMenueData(LMENUE_BAR1,LMENUE_ID_BAR, "", getString(R.string.sidem_account), "", LMENUE_BAR1, false));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_JOIN, "", getString(R.string.sidem_join), "", LMENUE_FUNC, true));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_LOGIN, "", getString(R.string.sidem_sign_in), "", LMENUE_FUNC, true));

		left_menue_items.add(new LeftMenueData(LMENUE_BAR1,LMENUE_ID_BAR, "", getString(R.string.sidem_menue), "", LMENUE_BAR1, false));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SHOP, "", getString(R.string.sidem_m_shop), "", LMENUE_FUNC, true));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_RENT, "", getString(R.string.sidem_m_rent), "", LMENUE_FUNC, true));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_FREE, "", getString(R.string.sidem_m_free), "", LMENUE_FUNC, true));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SHELF, "", getString(R.string.sidem_m_shelf), "", LMENUE_FUNC, true));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SETTINGS, "", getString(R.string.sidem_m_settings), "", LMENUE_FUNC, true));
		
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_INTHELP, "", getString(R.string.sidem_help), "", LMENUE_FUNC, true));


		left_menue_items.add(new LeftMenueData(LMENUE_BAR1,LMENUE_ID_BAR, "", getString(R.string.sidem_info), "", LMENUE_BAR1, false));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_WEBHELP, "", getString(R.string.sidem_webhelp), "", LMENUE_FUNC, true));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SUPPORT, "", getString(R.string.sidem_support), "", LMENUE_FUNC, true));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_ABOUTAPP, "", getString(R.string.sidem_about_app), "", LMENUE_FUNC, true));

		left_menue_items.add(new LeftMenueData(LMENUE_BAR1,LMENUE_ID_BAR, "", getString(R.string.sidem_other), "", LMENUE_BAR1, false));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SETTOP, "", getString(R.string.sidem_set_app_top), "", LMENUE_FUNC, true));

		left_menue_items.add(new LeftMenueData(LMENUE_FUNC,LMENUE_ID_END, "", getString(R.string.sidem_finish), "", LMENUE_FUNC, true));

		// mDrawerList must already be found; onResume looks it up before calling this.
		left_adaptor  	= new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
		mDrawerList.setAdapter(left_adaptor);
	}

	/**
	 * Attaches the drawer click handler. It returns false only when the list view is missing.
	 */
	private boolean setListViwListner() {
		Log.d(TAG,"setListViwListner");
		boolean flg_return = true;

	     if(mDrawerList == null) {
	    	 return false;
	     }

	     mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		 LeftMenueData menue_data;
	    		 // position indexes left_menue_items directly, so the list must be in the same
	    		 // order the adapter shows. Header rows (type LMENUE_BAR1) match neither branch
	    		 // below.
	    		 menue_data									= left_menue_items.get(position);

		    	 if(menue_data.type != LMENUE_BOOK) {
		    		 if(menue_data.type == LMENUE_INTENT) {
				    	 mDrawer.closeDrawer(Gravity.LEFT);
				    	 // The drawer closes before any launch. An id with no case here does
				    	 // nothing.
				    	 switch(menue_data.menue_id) {
				    	 case LMENUE_ID_BOOKLIST:
				    		 Intent i_book_list 	= new Intent(getApplicationContext(), BookListActivity.class);
				    		 startActivity(i_book_list);
				    		 break;
				    	 case LMENUE_ID_SHOP:
				    		 Intent i_web 	= new Intent(getApplicationContext(), WebViewerPapyless.class);
				    		 i_web.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_TOP);
				    		 startActivity(i_web);
				    		 break;
				    	 case LMENUE_ID_RENT:
				    		 Intent i_web_cloud 	= new Intent(getApplicationContext(), WebViewerPapyless.class);
				    		 i_web_cloud.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_LIBRARY);
				    		 startActivity(i_web_cloud);
				    		 break;
				    	 case LMENUE_ID_FREE:
				    		 Intent i_web_free 	= new Intent(getApplicationContext(), WebViewerPapyless.class);
					    	 i_web_free.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_FREE);
					    	 startActivity(i_web_free);
				    		 break;
				    	 case LMENUE_ID_SHELF:
				    		 startActivity(new Intent(getApplicationContext(), BookshelfActivity.class));
				    		 break;
				    	 case LMENUE_ID_SETTINGS:
				    		 startActivity(new Intent(getApplicationContext(), SettingActivity.class));
				    		 break;
				    	 case LMENUE_ID_INTHELP://ヘルプ(クイックスタートガイド））
				    		 Intent i_inthelp 	= new Intent(getApplicationContext(), HelpActivity.class);
							 startActivity(i_inthelp);
				    		 break;
				    	 case LMENUE_ID_SETTOP:
				    		 Intent i_stop 	= new Intent(getApplicationContext(), SettingMainActivity.class);
				    		 startActivity(i_stop);
				    		 break;
				    	 // Join reuses this activity with the SET code and an explicit join page
				    	 // URL.
				    	 case LMENUE_ID_JOIN:
				    		 Intent i_join_web 	= new Intent(getApplicationContext(), WebViewerPapyless.class);
				    		 i_join_web.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_SET);
				    		 i_join_web.putExtra(WEB_VIEW_URL_SET_NAME,"https://secure.storefront.example/shop/sc/ssl/join_ent.cgi");
				    		 startActivity(i_join_web);
				    		 break;
				    	 case LMENUE_ID_LOGIN:
				    		 startActivity(new Intent(getApplicationContext(), SettingLoginActivity.class));
				    		 break;
				    	 case LMENUE_ID_WEBHELP:
				    		 Intent i_web_help 	= new Intent(getApplicationContext(), WebViewerPapyless.class);
				    		 i_web_help.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_HELP_TOP);
				    		 startActivity(i_web_help);
				    		 break;
				    	 case LMENUE_ID_SUPPORT:
				    		 Intent i_mail 	= new Intent(getApplicationContext(), WebViewerPapyless.class);
				    		 i_mail.putExtra(WEB_VIEW_URL_CODE_NAME,WEB_VIEW_URL_CODE_MAIL);
				    		 startActivity(i_mail);
				    		 break;
				    	 case LMENUE_ID_ABOUTAPP:
				    		 startActivity(new Intent(getApplicationContext(), AboutAppActivity.class));
				    		 break;
				    	 }

		    		 }
		    		 else if(menue_data.type == LMENUE_FUNC) {
				    	 mDrawer.closeDrawer(Gravity.LEFT);
				    	 switch(menue_data.menue_id) {
				    	 case LMENUE_ID_END:
				    		 show_end_check_dialog();
				    		 break;
				    	 }

		    		 }
		    	 }
		     }

		      });
		 return flg_return;
	}


	/**
	 * Passes 0 as the layout resource because getView inflates listview_col_leftmenue itself.
	 */
	public class LeftMenueAdaptor extends ArrayAdapter<LeftMenueData> {
		 ArrayList<LeftMenueData> items;
		 private LayoutInflater inflater;
		 public LeftMenueAdaptor(Context context, int layoutId, ArrayList<LeftMenueData> objects) {
	            super(context, 0, objects);
	            items 			= objects;
	            inflater 		= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 }

		 @Override
		 public View getView(final int position, View convertView, ViewGroup parent) {
			 LeftMenueViewholder view_holder;
			 View view = convertView;
			 LeftMenueData menue_data = null;

			 if(items != null && items.size() >= position) {
				 menue_data = items.get(position);
			 }

			 // Reuses the holder only when the recycled view carries one; otherwise it inflates a
			 // row and caches its children in a new holder.
			 if ((view != null) && (view.getTag() != null)) {
				 view_holder = (LeftMenueViewholder) view.getTag();
			 } else {
				 view_holder = new LeftMenueViewholder();
				 view = inflater.inflate(R.layout.listview_col_leftmenue, null);
				 view_holder.menue_text_layout 	= (LinearLayout)view.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_name);
				 view_holder.menue_bar 			= (LinearLayout)view.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_bar);

				 view_holder.menue_bar_text 	= (TextView)view.findViewById(R.id.istViewColLeftmenue_TextView_menu_bar);
				 view_holder.menue_text 		= (TextView)view.findViewById(R.id.istViewColLeftmenue_TextView_menu_text);

				 view_holder.menue_text_name 	= (TextView)view.findViewById(R.id.ListViewColLeftmenue_TextView_menue_name);
				 view_holder.menue_img 			= (ImageView)view.findViewById(R.id.ListViewColLeftmenue_ImageView_menue_img);
				 view.setTag(view_holder);
			 }

			 String menu_img_name 			= "";
			 int menu_type 					= 0;
			 String menu_id 				= "";
			 int menu_menu_id 				= 0;

			 if(items != null && items.size() >= position) {
				 view_holder.menue_text_name.setText(menue_data.menue_name);
				 view_holder.menue_text.setText(menue_data.menue_name);
				 view_holder.menue_bar_text.setText(menue_data.menue_name);
				 if(menue_data.img_name.length() > 0) {
					 menu_img_name 			= menue_data.img_name;
				 }
				 menu_type 					= menue_data.type;
				 menu_id 					= menue_data.id;
				 menu_menu_id 				= menue_data.menue_id;
			 }

			 // Rows with no img_name hide the image unless they are book rows other than BOOKNONE.
			 // A book row loads "<id>.jpg" from the app's files and falls back to the noimage
			 // drawable when the file is missing. Every row built by setLeftMenue has an empty
			 // img_name and a non-book type, so its image is hidden.
			 if(menu_img_name.length() < 1) {
				 if(menu_type != LMENUE_BOOK || menu_menu_id == LMENUE_ID_BOOKNONE) {
	        		 view_holder.menue_img.setVisibility(View.GONE);
				 }
				 else {
	        		 view_holder.menue_img.setVisibility(View.VISIBLE);

		 			 boolean isExists 	= false;
		        	 String cover_name  	= menu_id + ".jpg";
		        	 File file 			= getContext().getFileStreamPath(cover_name);
		        	 if(file.exists() == true) {
		        		 isExists 	= true;
		 				 InputStream in;
		 				try {
		 					in = getContext().openFileInput(cover_name);
		 					Bitmap bitmap01 			= BitmapFactory.decodeStream(in);
			       			 	view_holder.menue_img.setImageBitmap(bitmap01);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
		        	 }
		        	 else {
		        		 Log.d(TAG,"cover=" + cover_name + "is not exists");
		        	 }

		        	 if(isExists == false) {
		 				view_holder.menue_img.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_image_noimage));
		        	 }
				 }
			 } else {
				 String target_res_name ;
				 int 	res_id;

	        	 view_holder.menue_img.setVisibility(View.VISIBLE);
				 target_res_name = menu_img_name;
				 res_id = getResources().getIdentifier(target_res_name , "drawable", getPackageName());

				 if (res_id != 0) {
					 view_holder.menue_img.setImageResource(res_id);
				 }
			 }

			 // show_type picks which part of the row is visible: the header bar for LMENUE_BAR1,
			 // the name layout for LMENUE_INTENT, and plain text for anything else, including
			 // LMENUE_FUNC.
			 if(menue_data != null) {
				 if(menue_data.show_type == LMENUE_BAR1) {
					 view_holder.menue_bar.setVisibility(View.VISIBLE);
					 view_holder.menue_text_layout.setVisibility(View.GONE);
					 view_holder.menue_text.setVisibility(View.GONE);
				 }
				 else if(menue_data.show_type == LMENUE_INTENT) {
					 view_holder.menue_bar.setVisibility(View.GONE);
					 view_holder.menue_text_layout.setVisibility(View.VISIBLE);
					 view_holder.menue_text.setVisibility(View.GONE);
				 }
				 else {
					 view_holder.menue_bar.setVisibility(View.GONE);
					 view_holder.menue_text_layout.setVisibility(View.GONE);
					 view_holder.menue_text.setVisibility(View.VISIBLE);
				 }
			 }
			 return view;
		 }

		 /**
		  * Header rows return false, so the ListView treats them as not clickable.
		  */
		 @Override
		 public boolean isEnabled(int position) {
			 LeftMenueData data 		= getItem(position);
			 if(data.can_touch == false) return false;
			 return true;
		 }
	 }

	/**
	 * The browser button is added only when url is longer than 7 characters; every caller in this
	 * class passes "", so only the back button appears. The dialog can't be dismissed without
	 * tapping that button.
	 */
	private void startBrowserCheckDialog(String msg,final String url) {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
        alertDlg.setMessage(msg);
        if(url.length() > 7) {
	        alertDlg.setPositiveButton(getString(R.string.pg_webview_start_blowser),
	        		new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	    			    Uri uri = Uri.parse(url);
	    			    Intent i = new Intent(Intent.ACTION_VIEW, uri);
	    			    startActivity(i);

	                }
	        });
        }

        alertDlg.setNegativeButton(getString(R.string.pg_webview_stblow_back),
        		new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDlg.setCancelable(false);
        alertDlg.create().show();
    }

	/**
	 * OK opens the library URL in an outside viewer, or the browser top page when the content is a
	 * sample. Cancel and outside taps just close the dialog.
	 */
	private void startSoundCheckDialog(String prd_id,final boolean flg_sample) {
		final String PAPYLESS_SERVER 		 		= getString(R.string.papy_server);
		final String WEB_VIEW_URL_LIBRARY			= PAPYLESS_SERVER + getString(R.string.path_rent) + "?rct=2&rbc=1002";
		final String WEB_VIEW_URL_TOP_BROWSER 		= PAPYLESS_SERVER + getString(R.string.path_top_browser);

		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(this.getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(getString(R.string.pg_webview_sound_contents));
		alertDlg.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							Uri uri = Uri.parse(WEB_VIEW_URL_LIBRARY);
							if (flg_sample == true) {
								uri = Uri.parse(WEB_VIEW_URL_TOP_BROWSER);
							}
							 Intent i = new Intent(Intent.ACTION_VIEW, uri);
						     startActivity(i);
						}
				});
		alertDlg.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDlg.setCancelable(true);
		alertDlg.create().show();
	}

	/**
	 * OK starts the splash activity with CLEAR_TOP, which removes activities above an existing
	 * splash instance in the task, and passes flg_end=1.
	 */
	private void show_end_check_dialog() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(this.getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(getString(R.string.pg_dialog_finish_app));
		alertDlg.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					Intent i_end_app = new Intent(getApplicationContext(), MainSplashActivity.class);
					i_end_app.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i_end_app.putExtra("flg_end",1);
					startActivity(i_end_app);
				}
		});
		alertDlg.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		alertDlg.setCancelable(true);
		alertDlg.create().show();
	}

	/**
	 * WebView subclass used by the layout. The two-argument constructor is the one inflation from
	 * XML calls. A touch down shows the bottom bar again unless a reader page is open.
	 */
	public static class PapyWebView extends WebView {

		private float old_y 	= 0.0f;
		private int drag_dir 	= 1;

		public PapyWebView(Context context) {
			super(context);
		}

		public PapyWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public PapyWebView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public String getUrl() {
			return super.getUrl();
		}


		@Override
		public boolean onTouchEvent(MotionEvent event) {

			switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	if(flg_read != true) {
	    				bottomMenueVisible(true);
	            	}
	            	break;
			}

			// Runs for every touch action before the event goes to the WebView's own handling.
			old_y = event.getY();
			return super.onTouchEvent(event);
		}
	}

	/**
	 * The full bottom bar and the pull tab are mutually exclusive: exactly one of them is visible.
	 */
	private static void bottomMenueVisible(boolean flg_visible) {
    	if(flg_visible == true) {
    		bottom_layout.setVisibility(View.VISIBLE);
    		bottom_pull_layout.setVisibility(View.GONE);
    	}
    	else {
    		bottom_layout.setVisibility(View.GONE);
    		bottom_pull_layout.setVisibility(View.VISIBLE);
    	}
	}

	/**
	 * Returns true whenever the bottom bar is not VISIBLE, which covers both GONE and INVISIBLE.
	 */
	private static boolean isCloseMenue() {
		if(bottom_layout.getVisibility() != View.VISIBLE) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Set to true when the client stops a load and hands the URL elsewhere, and reset to false at
	 * the start of each shouldOverrideUrlLoading. While it is true, the menus stay shown even on
	 * reader URLs.
	 */
	private boolean flg_stop_webview_loading	= false;
}
