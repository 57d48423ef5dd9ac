/*
 * Shows a login form, works out a return URL from intent extras, signs in by HTTP POST in the
 * background and, on success, opens WebViewerPapyless with the resulting cookies. onCreate takes
 * back_url from the KEY_BACK_URL extra or, failing that, from the papy_ret and renta_ser entries
 * of the KEY_LOGIN_COOKIE string, and keeps the pairs it parses in arr_intent_cookie. It then
 * drops a back_url outside the service hosts and defaults an empty one to the top page. Saved
 * credentials are read from the database and decrypted into the fields, and onPause encrypts and
 * stores them again. AsyncLogin posts the credentials and merges the response cookies with
 * arr_intent_cookie; onPostExecute then passes them through setCookie into cookiestr before
 * startWebView launches the viewer and finishes this activity.
 */
package jp.co.renvelor.papylessapps.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.encrypt.PapyEncryptor;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBManager;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 設定画面 ログイン画面
 */
public class SettingLoginActivity extends Activity {
	private static final String TAG =  SettingLoginActivity.class.getSimpleName() ;
	/**
	 * These defaults are replaced from string resources in onCreate before any use, and
	 * isServiceUrl compares hosts against the replaced values.
	 */
	private String LOGIN_RET_READ = "https://secure.storefront.example/shop/sc/read.cgi";
	private String LOGIN_RET_READSET = "https://secure.storefront.example/shop/sc/read_set.cgi";
	private String LOGIN_RET_RENT = "http://www.storefront.example/shop/sc/frm/rent/";
	public static final String KEY_BACK_URL = "back_url";
	public static final String KEY_LOGIN_COOKIE = "login_cookie";
	public static final String LOGIN_COOKIE_PREF_NAME = "papyLoginCookie";

	private EditText edit_text_mail;
	private EditText edit_text_pass;

	private Button button_back;
	private Button button_login;
	private Button button_join;
	private Button button_unknown_pass;

	private CheckBox check_box_mail;
	private CheckBox check_box_pass;

	private LoginSetting login_setting;
	/**
	 * Comma-joined cookie strings built by setCookie and passed to the viewer as
	 * WEB_VIEW_SET_COOKIE_NAME.
	 */
	String cookiestr = "";

	private String userAgentString;

	private String back_url = "";
	private String login_cookie = "";
	/**
	 * Trimmed "name=value" entries from the incoming cookie extra, replayed by AsyncLogin.doLogin
	 * for names the login response does not set.
	 */
	private ArrayList<String> arr_intent_cookie = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LOGIN_RET_READ = getString(R.string.url_login_ret_read);
		LOGIN_RET_READSET = getString(R.string.url_login_ret_readset);
		LOGIN_RET_RENT = getString(R.string.url_login_ret_rent);
		userAgentString = PapylessCommClass.getAppBrowserUA(getApplicationContext());

		Intent intent = getIntent();
		arr_intent_cookie = new ArrayList<String>();

		back_url = intent.getStringExtra(KEY_BACK_URL);
		if(back_url==null){
			back_url = "";
		}else{
			Log.d(TAG,"back_url_i=" + back_url);
		}

		login_cookie = intent.getStringExtra(KEY_LOGIN_COOKIE);
		if( login_cookie != null ){
			Log.d(TAG,"cookie received");
			// The extra is a "; "-separated list, e.g. "papy_ret=abc; renta_ser=s123" gives two
			// entries that are each trimmed and split below.
			String[] oneCookie = login_cookie.split(";");
			String papy_ret = "";
			String renta_ser = "";
			for(String _oneCookie : oneCookie){
				if(_oneCookie==null || _oneCookie.isEmpty()){
					continue;
				}
				_oneCookie = _oneCookie.trim();
				if(_oneCookie.indexOf("=")==-1){
					continue;
				}
				// The split is on every "=", so only the first two pieces are used: "a=b=c" yields
				// name "a" and value "b".
				String[] set = _oneCookie.split("=");
				if(set.length >= 2){
					set[0] = set[0].trim();
					set[1] = set[1].trim();
					if( set.length > 1 && !( set[1].equals("") ) ){
						set[1] = set[1].trim();
					}

					// A value must be at least two characters long; a one-character papy_ret is
					// ignored.
					if( set.length > 1 && set[0].equals("papy_ret") && set[1].length()>1 ){
						papy_ret = set[1];
						//戻先URL
						try {
							Log.d(TAG,"back_url_c_1=" + papy_ret);
							// Decoding runs twice, so a value encoded twice comes out plain:
							// "%253A" becomes "%3A", then ":".
							papy_ret = URLDecoder.decode(papy_ret,"UTF-8");
							papy_ret = URLDecoder.decode(papy_ret,"UTF-8");
							// replaceAll reads its first argument as a regular expression, so each
							// "." in the host pattern matches any character.
							if( papy_ret.indexOf("http://shop.vendor.example")!=-1){
								papy_ret = papy_ret.replaceAll("http://shop.vendor.example","http://www.storefront.example");
							}else if( papy_ret.indexOf("http://en-shop.vendor.example")!=-1){
								papy_ret = papy_ret.replaceAll("http://en-shop.vendor.example", "http://www.storefront.example");
							}
							Log.d(TAG,"back_url_c=" + papy_ret);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					if( set.length > 1 && set[0].equals("renta_ser")  && set[1].length()>1  ){
						//レンタシリアル
						try {
							renta_ser = URLDecoder.decode(set[1],"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					// Every parsed pair is kept, papy_ret and renta_ser included, in its raw
					// undecoded form.
					arr_intent_cookie.add(_oneCookie);
				}
			}
			Log.d(TAG,"renta_ser=" + renta_ser + ",papy_ret=" + papy_ret);
			// Cookie-derived URLs are used only when the extra supplied no back_url.
			if(back_url.length()<1){
				if(renta_ser.length()>0){
					// "s123" -> read_set URL with series_id=123, "p45" -> pack_id=45. Any other
					// value must be digits from 1 to 999999998 and gives prd_tid=9-<value>.
					String ser_head = renta_ser.substring(0,1);
					// renta_ser is non-empty here, so taking its first character is safe; for
					// "p45" the result is LOGIN_RET_READSET + "?pack_id=45".
					if( ser_head.equals("s") || ser_head.equals("p") ){
						renta_ser = renta_ser.substring(1);
						String id_name = ser_head.equals("s") ? "series_id" : "pack_id";

						back_url = "" + LOGIN_RET_READSET + "?" + id_name + "=" + renta_ser;
					}else if(renta_ser.matches("\\d{1,9}") && Integer.parseInt(renta_ser)>0 && Integer.parseInt(renta_ser)<999999999){
						back_url = LOGIN_RET_READ + "?prd_tid=9-" + renta_ser;
					}
				}
				// papy_ret is the fallback when renta_ser is missing or not in an accepted form.
				if(back_url.length()<1 && papy_ret.length()>0){
					back_url = papy_ret;
				}
				Log.d(TAG,"back_url=" + back_url);
			}

		}else{
			login_cookie = "";
		}


		if(back_url.equals(LOGIN_RET_RENT)){
			back_url = LOGIN_RET_RENT;
		}

		// Any back_url, from the extra or from the cookie, must pass the host check; one that
		// fails is dropped here and replaced by the top page below.
		if(!back_url.equals("") && !isServiceUrl(back_url)){
			Log.d(TAG,"back_url ignored");
			back_url = "";
		}

		if(back_url.equals("")){
			// The top page is papy_server followed by path_top, the same URL the one-argument
			// startWebviewCheckDialog builds.
			back_url = "" + getString(R.string.papy_server) + getString(R.string.path_top);
		}

		// requestWindowFeature has to run before setContentView, so the title bar is removed
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_login);

		// setViews must run first because setListeners attaches to the buttons and fields it looks
		// up.
		setViews();
		setListeners();

		//ログイン情報取得
		PapyDBAdapter db_adapter = new PapyDBAdapter(getApplicationContext()) ;
		// The cursor is converted into login_setting before both the cursor and the adapter are
		// closed; setViewSetting and onPause use login_setting afterwards.
		db_adapter.open() ;
		Cursor mUserCursor = db_adapter.getUserData() ;
		login_setting = PapyDBManager.convertCursorToLoginSetting(this, mUserCursor);
		mUserCursor.close() ;
		db_adapter.close() ;

		// （復号化しつつ）フィールド類に適用
		setViewSetting();

	}


	/**
	 * 戻先URLがサービスのホストか判定
	 * @param url
	 * @return
	 */
	private boolean isServiceUrl(String url){
		// A URL containing a backslash is rejected before Uri parsing takes place.
		if(url.indexOf('\\')!=-1){
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		// Relative URLs and URLs without a host, such as "mailto:x", give a null host and are
		// rejected.
		if(scheme==null || host==null){
			return false;
		}
		if(!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")){
			return false;
		}
		host = host.toLowerCase(Locale.US);
		// This accepts the exact domain or any subdomain; "xstorefront.example" fails because the
		// suffix needs a leading dot.
		if(host.equals("storefront.example") || host.endsWith(".storefront.example")){
			return true;
		}
		// Otherwise the host must match, ignoring case, the host of the server URL or of one of
		// the three return URLs loaded in onCreate.
		String[] own_urls = { getString(R.string.papy_server), LOGIN_RET_READ, LOGIN_RET_READSET, LOGIN_RET_RENT };
		for(String own_url : own_urls){
			String own_host = Uri.parse(own_url).getHost();
			if(own_host!=null && own_host.equalsIgnoreCase(host)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 各ビュー取得
	 */
	private void setViews() {
		edit_text_mail = (EditText)findViewById(R.id.SettingLoginEdtiView_mail);
		edit_text_pass = (EditText)findViewById(R.id.SettingLoginEdtiView_pass);

		button_back = (Button)findViewById(R.id.SettingLoginButton_back);
		button_login = (Button)findViewById(R.id.SettingLoginButton_login);
		button_join = (Button)findViewById(R.id.SettingLoginButton_join);
		button_unknown_pass = (Button)findViewById(R.id.SettingLoginButton_unknown_pass);

		check_box_mail = (CheckBox)findViewById(R.id.SettingLoginCheckBox_mail);
		check_box_pass = (CheckBox)findViewById(R.id.SettingLoginCheckBox_pass);

	}

	/**
	 * リスナー登録
	 */
	private void setListeners() {
		button_back.setOnClickListener(new SettingButtonClickListener());
		button_login.setOnClickListener(new SettingButtonClickListener());
		button_join.setOnClickListener(new SettingButtonClickListener());
		button_unknown_pass.setOnClickListener(new SettingButtonClickListener());

		edit_text_pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only DONE starts a login, but returning true consumes every editor action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					doLogin();
				}
				return true;
			}
		});

	}

	/**
	 * 設定復元
	 */
	private void setViewSetting() {
		// This relies on onCreate having loaded login_setting; an empty stored value decrypts to
		// "" and clears the field.
		check_box_mail.setChecked(login_setting.getSaveId());
		check_box_pass.setChecked(login_setting.getSavePass());
		//復号
		edit_text_mail.setText(getDecryption(login_setting.getIdEnc()));
		edit_text_pass.setText(getDecryption(login_setting.getPassEnc()));
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		//設定保存

		login_setting.setSaveId(check_box_mail.isChecked());
		// setNewKey is called before the two encryptions below, so getEncryption uses whatever key
		// it leaves in login_setting.
		login_setting.setSavePass(check_box_pass.isChecked());
		PapyLoginSettingManager.setNewKey(login_setting);
		/* 暗号化 */
		login_setting.setIdEnc(getEncryption(edit_text_mail.getText().toString()));
		login_setting.setPassEnc(getEncryption(edit_text_pass.getText().toString()));

		// Saves both checkbox states and both encrypted values on every pause.
		PapyLoginSettingManager.setSettingDataDB(getApplicationContext(),login_setting);

	}


	/**
	 * Encrypts the ISO-8859-1 bytes of word with login_setting's key and returns the ciphertext as
	 * an ISO-8859-1 string, which maps each byte to one char so that getDecryption can get back
	 * the exact bytes. It returns "" when there is no key or the cipher throws.
	 */
	private String getEncryption(String word){
		String enc_word = "";
		byte[] encrypted;
		if(login_setting.getKey()==null){
			enc_word = "";
		}else{
			try {
				encrypted = PapyEncryptor.encrypt(word.getBytes("iso-8859-1"), login_setting.getKey());
				enc_word = new String(encrypted, "iso-8859-1");		//バイナリ文字列
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return enc_word;
	}


	/**
	 * Reverses getEncryption and returns "" for empty input, a missing key or a decryption
	 * failure, so the fields never receive null.
	 */
	private String getDecryption(String enc_word){
		String dec_word = "";
		byte[] plain;
		if(enc_word.length()<1){
			dec_word = "";
		}else if(login_setting.getKey()==null){
			dec_word = "";
		}else{
			try {
				try {
					plain = PapyEncryptor.decrypt(enc_word.getBytes("iso-8859-1"), login_setting.getKey());
					dec_word = new String(plain, "iso-8859-1");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}
		return dec_word;
	}


	/**
	 * WebViewCheck Dialog
	 * @param url_code
	 */
	private void startWebviewCheckDialog(final int url_code){
		// Only WEB_VIEW_URL_CODE_SET gets a URL (the top page); other codes pass "".
		String url = "";
		if(url_code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET){
			url = "" + getString(R.string.papy_server) + getString(R.string.path_top);
		}
		startWebviewCheckDialog(url_code,url);
	}
	/**
	 * WebViewCheck Dialog
	 * @param url_code
	 * @param url
	 */
	private void startWebviewCheckDialog(final int url_code,final String url){
		// Asks for confirmation before opening the viewer; the activity stays on the back stack.
		String msg = getString(R.string.com_msg_st_browser);
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(msg);


		alertDlg.setPositiveButton(
				getString(R.string.pg_webview_start_blowser),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Web起動
						if(url_code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET){
							// For WEB_VIEW_URL_CODE_SET the url travels with the code; the other
							// branch sends only the code and lets the viewer pick its page.
							Intent i_web = new Intent(getApplicationContext(),WebViewerPapyless.class);
							i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME,WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
							i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_SET_NAME,url);
							startActivity(i_web);//このアクティビティは破棄しない
						}else{
							Intent i_web = new Intent(getApplicationContext(),WebViewerPapyless.class);
							i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME,url_code);
							startActivity(i_web);//このアクティビティは破棄しない
						}
					}
		        });

		// The negative button does nothing beyond dismissing the dialog.
		alertDlg.setNegativeButton(
				getString(R.string.pg_webview_stblow_back),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		        });
		alertDlg.setCancelable(true);
		alertDlg.create().show();

	}//startWebviewCheckDialog



	/**
	 * One listener class serves all four buttons by switching on the view id.
	 */
	private class SettingButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.SettingLoginButton_back:
				SettingLoginActivity.this.finish();
				break;
			case R.id.SettingLoginButton_login:
				//ログインしてCookie取得したら
				//ブラウザ起動して完了
				doLogin();
				break;
			case R.id.SettingLoginButton_unknown_pass:
				// The two-argument overload is used so that these pages, not the top page, are
				// opened.
				startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_SET , getString(R.string.url_forget));
				break;
			case R.id.SettingLoginButton_join:
				startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_SET , getString(R.string.url_join_ent));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * ログイン処理開始
	 * @return
	 */
	private boolean doLogin(){
		// The checks run in order (no active network, a state other than CONNECTED or UNKNOWN,
		// empty id, empty password), and the first that fails shows its alert. Only when all pass
		// is AsyncLogin started and true returned.
		String userId = edit_text_mail.getText().toString();
        String userPw = edit_text_pass.getText().toString();
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getActiveNetworkInfo();
		boolean started = false;

		if( info == null ) {
			Log.d(TAG, "no network:");
			alertLoginFailer(LOGIN_ERR_NO_CONNECT_SERVICE);
		} else if (info.getState() != NetworkInfo.State.CONNECTED && info.getState() != NetworkInfo.State.UNKNOWN) {
			Log.d(TAG, "not connected:");
			alertLoginFailer(LOGIN_ERR_NO_CONNECTED);
		}else if(userId.length()<1){
			alertLoginFailer(LOGIN_ERR_INPUT_ID);
		}else if(userPw.length()<1){
			alertLoginFailer(LOGIN_ERR_INPUT_PASS);
		}else{
			AsyncLogin async_login = new AsyncLogin(this);
			async_login.execute(userId,userPw);
			started = true;
		}

		return started;
	}

	/**
	 * Codes that select the message shown by alertLoginFailer.
	 */
	private static final int LOGIN_ERR_INPUT_ID = 1;
	private static final int LOGIN_ERR_INPUT_PASS = 2;
	private static final int LOGIN_ERR_FAILER = 3;
	private static final int LOGIN_ERR_NO_CONNECT_SERVICE = 4;
	private static final int LOGIN_ERR_NO_CONNECTED = 5;
	/**
	 * ログイン異常処理
	 * @param alert_id
	 */
	private void alertLoginFailer(int alert_id){
		// An unlisted id shows a dialog with a title and no message.
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.pg_login_err_dlg_title));

		if(alert_id==LOGIN_ERR_INPUT_ID){
			alertDlg.setMessage(getString(R.string.pg_login_err_input_id));
		}else if(alert_id==LOGIN_ERR_INPUT_PASS){
			alertDlg.setMessage(getString(R.string.pg_login_err_input_pass));
		}else if(alert_id==LOGIN_ERR_NO_CONNECT_SERVICE){
			alertDlg.setMessage(getString(R.string.pg_login_err_network1));
		}else if(alert_id==LOGIN_ERR_NO_CONNECTED){
			alertDlg.setMessage(getString(R.string.pg_login_err_network2));
		}else if(alert_id==LOGIN_ERR_FAILER){
			alertDlg.setMessage(getString(R.string.pg_login_err_def));
		}

		alertDlg.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDlg.create().show();
	}

	/**
	 * Cookieをセット
	 */
	private void setCookie(List<String> mLoginCookies){
		//Cookieセット
		cookiestr = "";
		// Each cookie is followed by a comma, so ["a=1;path=/", "b=2;path=/"] gives
		// "a=1;path=/,b=2;path=/,".
		for (String cookie : mLoginCookies) {
			cookiestr += cookie+",";
		}
	}

	//WebViewを立ち上げる
	private void startWebView(){
		Intent i_web = new Intent(getApplicationContext(),WebViewerPapyless.class);
		// CLEAR_TOP reuses an existing viewer already in the task instead of stacking a new one on
		// top of it.
		i_web.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i_web.putExtra(WebViewerPapyless.WEB_VIEW_SET_COOKIE_NAME,cookiestr);
		if(back_url.length()>0){
			i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME,WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
			i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_SET_NAME,back_url);
		}

		startActivity(i_web);
		// Finishing here stops Back from returning to the login form after a successful login.
		this.finish();
	}

	// バックグランド処理
	public class AsyncLogin extends AsyncTask<String, Void, List<String>> implements DialogInterface.OnCancelListener {

		private String TAG_PAPY = "__SampleApp__";

		private ProgressDialog dialog;
		private Context context;

		/**
		 * Written in doInBackground and read in onPostExecute to choose between the failure alert
		 * and opening the viewer.
		 */
		private boolean flg_login_success = false;

		private ArrayList<String> mLoginCookies;
		public AsyncLogin(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG_PAPY , "onPreExecute" );
			super.onPreExecute();

			// The dialog is cancelable with this task as its cancel listener, so dismissing it
			// with Back cancels the login.
			dialog = new ProgressDialog(context);
			dialog.setTitle("Sign in");
			dialog.setMessage(getString(R.string.pg_now_logging));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(this);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();
		}

		@Override
		protected List<String> doInBackground(String... params) {

			String userId = params[0];
	        String userPw = params[1];

			if(doLogin(userId, userPw)){
				Log.d(TAG_PAPY , "login sccess" );
				dialog.setProgress(100);
				dialog.dismiss();
				flg_login_success = true;
			}else{
				flg_login_success = false;
				Log.d(TAG_PAPY , "login error" );
			}
			// The cookie list is returned even on failure, and onPostExecute then ignores it.
			return mLoginCookies;
		}

		@Override
		protected void onPostExecute(List<String> mLoginCookies) {
			super.onPostExecute(mLoginCookies);
			dialog.setProgress(100);
			dialog.dismiss();

			/*取得データ表示 */
			if(flg_login_success==false){
				alertLoginFailer(LOGIN_ERR_FAILER);
			}else{
				setCookie(mLoginCookies);
				startWebView();
			}
		}


		/**
		 * Posts mode/id/pw as a form and reports success only when the status is 200 or 201 and
		 * the response leaves a USC1 cookie whose value is not "off"; every other path returns
		 * false.
		 */
		private boolean doLogin(String userId,String userPw) {
			boolean flg_login = false ;
			String login = getString(R.string.url_login);
			String agent = userAgentString;

			List<NameValuePair> data = new ArrayList<NameValuePair>();
			// A new client is made for each attempt, so its cookie store holds only what this
			// response set.
			DefaultHttpClient client = new DefaultHttpClient();

			// POST送信用URI
			HttpPost post = new HttpPost(login);

			// 送信データの登録
			data.add(new BasicNameValuePair("mode", "std"));
			data.add(new BasicNameValuePair("id", userId));
			data.add(new BasicNameValuePair("pw", userPw));


			// The list is recreated on each call, so cookies from an earlier attempt never carry
			// over.
			mLoginCookies = new ArrayList<String>();
			try {
				// User-Agentの設定
				post.setHeader("Cookie", "chk=0; USC1=off; rbc=1002;");
				post.setHeader("User-Agent", agent);
				post.setEntity(new UrlEncodedFormEntity(data));

				// POST送信
				HttpResponse response = client.execute(post);
				int status = response.getStatusLine().getStatusCode();

                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
	        		CookieStore store = client.getCookieStore();
					store.clearExpired(new Date());//期限切れを削除

					mLoginCookies.clear();
					ArrayList<String> arr_cookie_name = new ArrayList<String>();
					List<Cookie> cookies = store.getCookies();
					if (!cookies.isEmpty()) {
						for (Cookie	cookie : cookies) {
							if(cookie!=null){
								// Only cookies whose domain is exactly ".storefront.example" are passed
								// on.
								if(".storefront.example".equals(cookie.getDomain())){
									// Each kept cookie is rewritten with a fixed path and domain,
									// whatever its original attributes.
									String str = cookie.getName() + "=" + cookie.getValue() + ";path=/;domain=.storefront.example";

									// An rbc value below 1000 is replaced: "rbc=5" becomes
									// "rbc=1002;path=/;domain=.storefront.example".
									if(cookie.getName().equals("rbc")){
										int rbc = Integer.parseInt(cookie.getValue());
										if(rbc<1000){
											str = "rbc=1002;path=/;domain=.storefront.example";
										}
									}
									mLoginCookies.add(str);
									arr_cookie_name.add(cookie.getName());
								}
							}
						}
					}

					// Incoming cookies are added only when the response set no cookie of that
					// name, and USC1 is always skipped: with "a=1" and "rbc=9" incoming and rbc in
					// the response, only "a=1;path=/;domain=.storefront.example" is added.
					int count = arr_intent_cookie.size();
					for(int i=0;i < count;i++){
						String intent_cookie = arr_intent_cookie.get(i);
						String[] set = intent_cookie.split("=");

						set[0] = set[0].trim();
						set[1] = set[1].trim();

						// ログイン応答に無いCookieのみ引き継ぐ（USC1は除外）
						if(!arr_cookie_name.contains(set[0]) && !set[0].equals("USC1")){
							String str = set[0] + "=" + set[1] + ";path=/;domain=.storefront.example";
							mLoginCookies.add( str );
						}

					}

			        String usc1 = null;
					// USC1 is searched among all stored cookies, not only those on the storefront
					// domain.
					for (Cookie	cookie : cookies) {
						if(cookie.getName().equals("USC1")){
							usc1 = cookie.getValue();
							break;
						}
					}

					if(usc1==null){
						Log.d(TAG,"none USC1");
						return flg_login;
					}else{
						if(usc1.equals("off")){
							Log.d(TAG,"logout");
							return flg_login;
						}
					}

					return true ;
		        }
			}catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				// Runs on every path, including the early returns above, so the client's
				// connections are always released.
				client.getConnectionManager().shutdown();
			}
			return flg_login ;
		}


		@Override
		protected void onCancelled() {
			Log.d(TAG_PAPY  , "onCancelled" );
			// After a cancel AsyncTask skips onPostExecute, so no failure alert appears.
			dialog.dismiss();
		}


		protected void onPostExecute(Long result) {
			Log.d(TAG_PAPY , "onPostExecute - " + result);
			dialog.dismiss();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Log.d(TAG_PAPY , "Dialog onCancell... calling cancel(true)" );
			// Passing true allows the running request thread to be interrupted.
			cancel(true);
		}
	}


}
