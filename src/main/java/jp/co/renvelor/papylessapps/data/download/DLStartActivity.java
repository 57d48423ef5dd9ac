/*
 * Handles a book download link opened in the app: onResume turns the intent's URI into a host,
 * path, query and product ID, and asks the user to confirm, or to confirm overwriting a copy
 * already stored. It then loads the resulting page in an off-screen WebView. When that WebView
 * finishes a page whose URL contains view_pack, it passes that URL and the free internal storage
 * to DLContentsIntentService, whose GET_ACTION broadcasts update a progress dialog until the cover
 * arrives, and then the splash screen or the bookshelf is opened. The flags dl_flg, flg_finish_dl
 * and flg_cancel carry state across lifecycle calls, dialog clicks and broadcasts, and the
 * receiver only listens between onResume and onPause.
 */
package jp.co.renvelor.papylessapps.data.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyContentsResManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

public class DLStartActivity extends Activity {
	private static final String TAG = DLStartActivity.class.getSimpleName();

	/**
	 * Reply action handed to the service; the receiver treats only this action as a progress
	 * report, and every other registered action as a download error.
	 */
	private static final String GET_ACTION = "co.papy.papylessapps.GET";
	public static final String KEY_FROM = "from";

	/**
	 * Error codes compared with the service's RESPONSE_ERR_TYPE extra: DL_ERR_SIZE picks the
	 * device storage message, and any other value picks the generic error message.
	 */
	private final int DL_ERR_SIZE = 1;
	private final int DL_ERR_OTHER = 2;
	/**
	 * Confirmation dialog kept so that showDownloadDialog does not open a second one while this
	 * one is still showing.
	 */
	AlertDialog alertDlg = null;
	/**
	 * Set once a URI has been accepted or the overwrite has been confirmed; while it is true,
	 * onResume skips parsing, so coming back to this screen does not restart the flow.
	 */
	private boolean dl_flg = false;
	/**
	 * Set by cancelDownload and by the error path; finishPreDownload checks it so that a late
	 * cover broadcast cannot open another screen.
	 */
	private boolean flg_cancel=false;
	/**
	 * Makes finishPreDownload act only once, even if more than one cover result arrives.
	 */
	private boolean flg_finish_dl = false;
	/**
	 * Product ID taken from the URI, used to check whether the content is already stored; it stays
	 * empty when no ID can be found.
	 */
	private String now_dl_prd_id = "";

	/**
	 * True when the intent's "from" extra is "top"; on success this opens the splash screen
	 * instead of the bookshelf.
	 */
	private boolean flg_from_browser = false;
	/** ダイアログ */
	private AlertDialog dl_alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        flg_finish_dl = false;

        // A result is set at creation, so a caller that started this activity for a result gets
        // RESULT_OK however the activity ends.
        Intent data = new Intent();
        data.putExtra("123","123");
        setResult(Activity.RESULT_OK, data);

        // Must run before setContentView, or Android throws when the window feature is requested.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // メイン画面のレイアウトを設定
		setContentView(R.layout.activity_start_download);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// BroadcastReceiver登録
        registerReceiver(receiver, new IntentFilter(GET_ACTION));
        // The same receiver is registered once for each action; the single unregisterReceiver in
        // onPause removes all of these registrations at once.
        registerReceiver(receiver, new IntentFilter("android.intent.action.VIEW_DOWNLOADS"));
        registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
        registerReceiver(receiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
        Log.d(TAG, "onResume:registerReceiver");

        // Parsing happens only on the first resume that has not started a download; on later
        // resumes only the receiver is registered again.
        if (!dl_flg) {
        	Log.d(TAG, "onResume:no download");

	        String from =  getIntent().getStringExtra(KEY_FROM);
	        if(from != null && from.equals("top")){
	        	flg_from_browser = true;
	        }

        	Uri uri = getIntent().getData();
        	if(uri != null) {
        		Log.d(TAG, "onResume:uri=" + uri.toString());
        		String qry = uri.getQuery();
        		String path = uri.getPath();
        		String host = uri.getHost();

        		// A new request starts uncancelled, so an earlier cancel cannot block the
        		// navigation after this download finishes.
        		flg_cancel=false;
        		Log.d(TAG, "Download:qry=" + qry + "path=" + path);

        		boolean flg_dl = false;
        		now_dl_prd_id = "";

        		// go=パラメータで転送先URLが指定された形式のチェック
				if ((path.indexOf("/sc/android.cgi") != -1 || path.indexOf("/sc/android_en.cgi") != -1) && qry != null && qry.indexOf("go=") != -1) {
        			String[] tmp_str_arr = qry.substring(3).split("\\?");
					if (tmp_str_arr.length >= 2) {
        				String new_qry = tmp_str_arr[1];
        				Log.d(TAG, "new_qry=" + new_qry);

        				tmp_str_arr = tmp_str_arr[0].split("/sc/view_pack");
        				Log.d(TAG, "tmp_str_arr1_0=" + tmp_str_arr[0]);
        				if (tmp_str_arr.length >= 2) {
        					Log.d(TAG, "tmp_str_arr1_1=" + tmp_str_arr[1]);
		        			String[] go_url_arr = tmp_str_arr[0].split("/");
		        			// Only a store host may be named as the new host.
		        			if (go_url_arr.length >= 3 && go_url_arr[2].matches("[\\w.-]*\\.(storefront|vendor|archive)\\.example")) {
		        				// The rewrite only happens when the host passes the pattern check;
		        				// otherwise the original host, path and query go on to the checks
		        				// below.
		        				String new_host = go_url_arr[2];
		        				Log.d(TAG, "new_host=" + new_host);
		        				String new_path = "/sc/view_pack"+tmp_str_arr[1];
		        				Log.d(TAG, "new_path=" + new_path);

				        		// From here on, a redirected link is treated exactly like a direct
				        		// view_pack link.
				        		host = new_host;
				        		path = new_path;
				        		qry = new_qry;
		        			}
        				}
        			}
        		}

				// In the csrv form the path is prefixed with a fixed server name, because getDLUrl
				// later builds the URL as "http:" + "//" + path.
				if (path.indexOf("/sc/dc/csrv") != -1 && qry != null) {
        			// csrv形式のURLの場合
        			path = "contents-server.example" + path;
        			Log.d(TAG, "get contents");
       				// The query is scanned for the first pid parameter; flg_dl is already true, so
       				// a missing or oddly shaped pid still leads on with an empty product ID.
       				String[] tmp_qry_arr = qry.split("&");

       				flg_dl = true;
        			Log.d(TAG, "qry=" + qry);
        			for (int i =0;i<tmp_qry_arr.length; i++) {
        				String[] tmp_str_arr = tmp_qry_arr[i].split("=");
        				if (tmp_str_arr.length >= 2 && tmp_str_arr[0].equals("pid")) {
        					String[] prd_arr = tmp_str_arr[1].split("-");
        					if (prd_arr.length == 3) {
        						// Only a three-part pid is accepted, and its first part is
        						// replaced by 9: pid=1-23-45 gives 9-23-45; other shapes leave the
        						// ID empty.
        						now_dl_prd_id = "9-" + prd_arr[1] + "-" + prd_arr[2];
        					}
        					break;
        				}
        			}
        			Log.d(TAG, "prd_id=" + now_dl_prd_id);
        		}else if(path.indexOf("/sc/view_pack/") != -1){
        			// view_pack形式のURLの場合
        			flg_dl = true;

        			Log.d(TAG, "host=" + host);
        			// The host is put in front so that the split below counts from it: host h and
        			// path /sc/view_pack/a/9-1-2 give [h, sc, view_pack, a, 9-1-2], and element 4
        			// is 9-1-2.
        			path = host + path;
        			Log.d(TAG, "path2=" + path);

        			String[] tmp_str_arr = path.split("/");
        			now_dl_prd_id = tmp_str_arr.length > 4 ? tmp_str_arr[4] : "";

        			Log.d(TAG, "prd_id=" + now_dl_prd_id);

        			// A segment with no dash is not taken as a product ID; the link is rejected
        			// and the wrong-URL toast is shown.
        			if (now_dl_prd_id.indexOf("-") == -1) {
        				now_dl_prd_id = "";
        				flg_dl = false;
        			}
        		}

        		if (flg_dl) {
            		// 既に指定のコンテンツが存在するかチェック
           			PapyContentsResManager con_manager = new PapyContentsResManager();
           			// If the index resource for this ID already exists, the download waits for the
           			// overwrite dialog, and dl_flg stays false until OK is pressed there.
           			if (con_manager.papyResIsExists(this, "idx", now_dl_prd_id)) {
            			// 既に存在するので、上書き保存するか確認する。
       					// 確認を取った後に処理するので、ここではデータが無いようにする。
       					getIntent().setData(null);
            			showOverrideDialog(path,qry);
            		}
            		else {

           				// 保存数チェック
       					PapyDBAdapter db_adapter = new PapyDBAdapter(this);
       					db_adapter.open();
       					int max_book_num = db_adapter.getBookCount();
       					db_adapter.close();

       					Log.d(TAG, "max_book_num:" + max_book_num);

						// コンテンツ情報を取得する
						dl_flg = true;
						// The intent data is cleared and dl_flg is set, so later resumes do not
						// parse the same link again.
						getIntent().setData(null);
						showDownloadDialog(path,qry);
            		}
        		}
        		else {
        			// A link that fits neither form ends the activity through cancelDownload, so
        			// the cancel toast follows this one.
        			Toast.makeText(this, getString(R.string.pg_dlstart_wrong_url), Toast.LENGTH_LONG).show();
        			cancelDownload();
        		}
        	}
        	else {
        		Toast.makeText(this, getString(R.string.pg_dlstart_none_url), Toast.LENGTH_LONG).show();
        		cancelDownload();
        	}
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

		// BroadcastReceiver解除
		unregisterReceiver(receiver);
		Log.d(TAG, "unregisterReceiver");

		System.gc();
	}

	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back is consumed and cancels the download; all other keys return false so that default
        // handling applies.
        boolean ret=true;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                Log.d(TAG, "onKeyDown:KEYCODE_BACK");
                // キャンセル
                cancelDownload();
                break;
            default:
                ret=false;
                break;
        }
        return ret;
    }

	/**
	 * 事前ダウンロードを中止する。
	 */
	private void cancelDownload() {
		// Closes the progress dialog and sets flg_cancel before finish(), so a broadcast that
		// arrives before teardown cannot open another screen.
		Log.d(TAG, "cancelDownload");
		disposeDLDialog();
		flg_cancel = true;
		Toast.makeText(this, getString(R.string.pg_dlstart_dl_canceled), Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * 事前ダウンロード終了時処理
	 */
	private void finishPreDownload() {
		Log.d(TAG, "finishPreDownload");
		// Cover results may arrive more than once; only the first one shows the toast and leads
		// on.
		if (!flg_finish_dl) {
			Log.d(TAG, "finishPreDownload:flg_finish_dl");
			flg_finish_dl = true;
			Toast.makeText(this, getString(R.string.pg_dlstart_dl_pre_end), Toast.LENGTH_LONG).show();
			disposeDLDialog();

            // After a cancel or an error only the toast is shown and no screen is opened.
            if (!flg_cancel) {
            	Log.d(TAG, "finishPreDownload:not cancel");
				if (flg_from_browser) {
		            Intent i_top_app = new Intent(getApplicationContext(),
		            		MainSplashActivity.class);
		            // With CLEAR_TOP, if the splash activity is already in the task, the
		            // activities above it are closed and it is brought forward.
		            i_top_app.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            i_top_app.putExtra(KEY_FROM, "dl_start");
		            startActivity(i_top_app);
					finish();
				}
				else {
					// 本棚を開く
    		        Intent intent_book_shelf = new Intent(getBaseContext(), BookshelfActivity.class);
    		        // The bookshelf opens with sort number 0.
    		        intent_book_shelf.putExtra(BookshelfActivity.INTENT_KEY_SORT_NO, 0);
    				startActivity(intent_book_shelf);
    				finish();
				}
	        }
		}
	}

	/**
	 * 事前ダウンロードをエラーで終了時処理
	 */
	private void finishPreDownloadAtError(int err_type) {
		Log.d(TAG, "finishPreDownloadAtError");
		// Setting both flags means a cover result that arrives later neither shows the finish
		// toast nor opens a screen; the error dialog's OK then calls cancelDownload to end the
		// activity.
		flg_finish_dl = true;
		flg_cancel = true;
		disposeDLDialog();
        startErrorDialog(err_type);
	}

    private void startErrorDialog(int err_type) {
    	Log.d(TAG, "setDLDialog");
    	// A new dialog is built only when the one held in dl_alertDialog is not showing; the
    	// caller dismisses the progress dialog first, so that dialog does not block this one.
    	boolean flg_make_dialog = true;

		if (dl_alertDialog != null) {
			Log.d(TAG, "dl_alertDialog is not null");
			if(dl_alertDialog.isShowing()) {
				Log.d(TAG, "dl_alertDialog is showing");
				flg_make_dialog = false;
			}
		}

		if (flg_make_dialog) {

			Log.d(TAG, "flg_make_dialog = true");

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        // ダイアログの設定
	        alertDialogBuilder.setTitle(getString(R.string.pg_dlstart_dl_pre_err));      //タイトル

	        String err_msg = "";
	        // DL_ERR_SIZE shows the two device storage strings; any other code shows the four
	        // generic error strings joined together.
	        if(err_type == DL_ERR_SIZE){
	        	///////////////////////////////////////////////////////
	        	// 端末メモリ容量エラー
	        	///////////////////////////////////////////////////////
	        	err_msg += getString(R.string.pg_dlstart_dl_pre_err_devmemory1);
	        	err_msg += getString(R.string.pg_dlstart_dl_pre_err_devmemory2);
	        }else{
	        	/////////////////////////////////////////////////////////////////////////////////////////
	        	// 端末メモリ以外のエラーの場合
	        	/////////////////////////////////////////////////////////////////////////////////////////
	        	err_msg += getString(R.string.pg_dlstart_dl_pre_err_msg1);
				err_msg += getString(R.string.pg_dlstart_dl_pre_err_msg2);
				err_msg += getString(R.string.pg_dlstart_dl_pre_err_msg3);
				err_msg += getString(R.string.pg_dlstart_dl_pre_err_msg4);
	        }
	        alertDialogBuilder.setMessage(err_msg);         //内容

	        alertDialogBuilder.setCancelable(false);      // deviceのbackボタンでダイアログが閉じないようにする
	        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {	// OKが押下された場合
				public void onClick(DialogInterface dialog, int which) {
					//OKが押下された場合
		        	cancelDownload();
				}
			});

	        // ダイアログの作成と表示
	        dl_alertDialog = alertDialogBuilder.create();         // ダイアログの作成
	        dl_alertDialog.show();                // ダイアログ表示
		}
    }

    /**
     * Progress dialog kept in dl_alertDialog; changeDLDialogMessage rewrites its text as
     * broadcasts arrive, and its Cancel button ends the activity.
     */
    private void setDLDialog() {
    	Log.d(TAG, "setDLDialog");
    	boolean flg_make_dialog = true;

		if (dl_alertDialog != null) {
			Log.d(TAG, "dl_alertDialog is not null");
			if(dl_alertDialog.isShowing()) {
				Log.d(TAG, "dl_alertDialog is showing");
				flg_make_dialog = false;
			}
		}

		if (flg_make_dialog) {
			Log.d(TAG, "flg_make_dialog = true");

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        // ダイアログの設定
	        alertDialogBuilder.setTitle(getString(R.string.pg_dlstart_dl_pre));      //タイトル
	        alertDialogBuilder.setMessage(getString(R.string.pg_dlstart_dl_pre_url));         //内容

	        alertDialogBuilder.setCancelable(false);      // deviceのbackボタンでダイアログが閉じないようにする
	        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {	// Cancelが押下された場合
				public void onClick(DialogInterface dialog, int which) {
					//Cancelが押下された場合
		        	cancelDownload();
				}
			});

	        // ダイアログの作成と表示
	        dl_alertDialog = alertDialogBuilder.create();         // ダイアログの作成
	        dl_alertDialog.show();                // ダイアログ表示
		}
    }

    /**
     * 表示中のダイアログのメッセージを変更する
     * @param showText	表示するメッセージ
     */
    private void changeDLDialogMessage( String showText ) {
    	Log.d(TAG, "changeDLDialogMessage");
    	// Does nothing when no dialog is held or showing, so progress broadcasts that arrive
    	// before setDLDialog or after dismissal are dropped quietly.
    	if ( dl_alertDialog != null ) {
			Log.d(TAG, "dl_alertDialog is not null");
			if( dl_alertDialog.isShowing() ) {
				Log.d(TAG, "dl_alertDialog is showing");
				dl_alertDialog.setMessage( showText );
			}
    	}
    }

    /**
     * 表示中のダイアログを閉じる
     */
    private void disposeDLDialog()
    {
    	Log.d(TAG, "disposeDLDialog");
    	// Only dismisses the dialog; the reference is kept, so the isShowing checks elsewhere
    	// still see a dialog that is no longer shown.
    	if( dl_alertDialog != null ){
			Log.d(TAG, "disposeDLDialog is null");
			if ( dl_alertDialog.isShowing() ){
				Log.d(TAG, "disposeDLDialog is showing");
				dl_alertDialog.dismiss();
			}
		}
    }

    /**
     * 上書き保存ダイアログ
     */
    private void showOverrideDialog(final String path,final String qry){
    	AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
    	alertDlgBuilder.setTitle(getString(R.string.pg_dialog_confirm));
    	alertDlgBuilder.setMessage(getString(R.string.pg_dlstart_dl_pre_overwrite_msg));
    	// OK sets dl_flg and goes on to the download confirmation; Cancel finishes without the
    	// cancel toast and without setting flg_cancel.
    	alertDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			// コンテンツ情報を取得する
    			dl_flg = true;
    			showDownloadDialog(path,qry);
    		}
    	});
    	alertDlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
    		}
    	});
    	alertDlgBuilder.setCancelable(false);
		alertDlgBuilder.create().show();
    }

    /**
     * 他の書籍がダウンロード中である事を伝えるダイアログ
     */
    private void showNowDownloadingDialog(){
    	AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
		alertDlgBuilder.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlgBuilder.setMessage(getString(R.string.pg_dlstart_dl_pre_err_nowdl));
		// OK simply finishes, so the other download already in progress is left running.
		alertDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {finish();
			}
		});
		alertDlgBuilder.setCancelable(false);
		alertDlgBuilder.create().show();
    }

    /**
     * 保存数制限以上の場合のダイアログ表示
     */
    private void showBookNumOverDialog(final Uri uri){
    	AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
		alertDlgBuilder.setTitle(getString(R.string.pg_dialog_confirm));
		// The limit message is formatted with 0 as its argument, and the delete hint is appended
		// to it.
		String msg = getString(R.string.pg_dialog_dl_limit_over, 0);
		msg +=  getString(R.string.pg_dialog_dl_limit_over_del_msg);
		alertDlgBuilder.setMessage(msg);
		alertDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The original link is passed on, so the bookshelf, opened in delete mode,
				// receives it.
				Intent i = new Intent(getApplicationContext(), BookshelfActivity.class);
				i.setData(uri);
				i.putExtra(BookshelfActivity.INTENT_KEY_MODE, BookshelfActivity.REQUEST_CODE_SHELF_MODE_DEL);
				startActivity(i);
				finish();
			}
		});
		alertDlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDlgBuilder.setCancelable(false);
		alertDlgBuilder.create().show();
    }

    /**
     * ダウンロードの確認ダイアログ表示
     */
	private void showDownloadDialog(final String path,final String qry) {
		Log.d(TAG, "showDownloadDialog");
		// A new confirmation is built only if none exists or the previous one is no longer
		// showing.
		boolean flg_show_dialog = false;
		if (alertDlg == null) {
			Log.d(TAG, "alertDlg is null");
			flg_show_dialog = true;
		}
		else {
			Log.d(TAG, "alertDlg is not null");
			if (!alertDlg.isShowing()) {
				Log.d(TAG, "alertDlg is not show");
				flg_show_dialog = true;
			}
		}
		if (flg_show_dialog) {
			Log.d(TAG, "flg_show_dialog is true");
			AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
			alertDlgBuilder.setTitle(getString(R.string.pg_dialog_confirm));
			alertDlgBuilder.setMessage(getString(R.string.pg_dlstart_chk_dl_start));
			alertDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getDLUrl(path, qry);
				}
			});

			alertDlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelDownload();
				}
			});
			alertDlg = alertDlgBuilder.create();
			alertDlg.show();
		}
	}

	/**
	 * コンテンツ入手URL取得
	 * @param path
	 * @param qry
	 */
	private void getDLUrl(String path, String qry) {
		Log.d(TAG, "getDLUrl");
		PapyDataManager papy_data_manager = new PapyDataManager();
		// A null list is treated as empty, so with no recorded downloads the new one may start.
		ArrayList<String> nowDLBookArr = papy_data_manager.getNowDLBookArray(this);

		if(nowDLBookArr == null){
			Log.d(TAG, "NowDL Book List is null");
			nowDLBookArr = new ArrayList<String>(20);
		}
		Log.d(TAG, ":NowDL Book List num=" + nowDLBookArr.size());

		boolean dl_ok = false;
		if(nowDLBookArr.size() >0){
			Log.d(TAG, "NowDL Book is exists.");

			// Only the first recorded product is checked: if its download has ended, this one may
			// start; otherwise the "already downloading" dialog is shown and nothing is loaded.
			String dl_prd_id = nowDLBookArr.get(0);
			boolean chkEnd = papy_data_manager.checkDLEnd(this, dl_prd_id);
			if(chkEnd){
				Log.d(TAG, "DL END:" + dl_prd_id);
				dl_ok = true;
			}else{
				Log.d(TAG, "Now DL:" + dl_prd_id);
				showNowDownloadingDialog();
			}
		}
		else {
			dl_ok = true;
		}

		if (dl_ok) {
            // The progress dialog is shown before the page starts loading, so the messages set by
            // onPageFinished and by the broadcasts have a dialog to update.
            setDLDialog();

            // The WebView is built on the application context and never added to a layout; it only
            // loads the server page and its redirects, with JavaScript enabled.
            WebView webView = new WebView(getApplicationContext());
            webView.requestFocus();
            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(false);

            webView.setWebChromeClient(new WebChromeClient() {

            });

            // ユーザエージェントの設定
            String userAgentString = webView.getSettings().getUserAgentString();
            // The app's client name, version and HTTP client name are appended to the default user
            // agent string.
            userAgentString += " " + PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(this) + PapylessCommClass.APP_HTTP_CLIENT_NAME;
            webView.getSettings().setUserAgentString(userAgentString);

            // webViewクライアント
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "shouldOverrideUrlLoading");
                    // Returning false lets the WebView follow redirects itself, so onPageFinished
                    // sees each page that is reached.
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    Log.d(TAG,"PageStart::url=" + url);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                	Log.d(TAG, "PageFinish::url=" + url);
                	// Each finished page whose URL contains view_pack starts the service, and that
                	// URL, not the one first loaded, is used for the download.
                	if(url.indexOf("view_pack") != -1){
	                    // 事前ダウンロードを行う
	                	changeDLDialogMessage(getString(R.string.pg_dlstart_dl_pre_getbiblio));
	                    startAsyncDL(url);
                	}
                }
            });
            String download_url ="//"+path;
            Log.d(TAG,"download_url=" + download_url +"?"+qry);
            webView.loadUrl("http:"+download_url+"?"+qry);
		}
	}

	/**
	 * コンテンツダウンロード
	 * @param dl_url	ダウンロードURL
	 */
	private void startAsyncDL(String dl_url) {
		Log.d(TAG, "startAsyncDL:" + dl_url);
    	Intent intent = new Intent(getBaseContext(), DLContentsIntentService.class);
        intent.putExtra(DLContentsIntentService.INTENT_KEY_DL_URL, dl_url);
        // Free space on the volume of the app's internal files directory, in bytes, is sent with
        // the URL and with GET_ACTION, the action the service is given for its replies.
        File path = new File(this.getFilesDir().getAbsoluteFile().toString());
        long freeBytesInternal = path.getFreeSpace();
        intent.putExtra(DLContentsIntentService.INTENT_KEY_FREE_SIZE, freeBytesInternal);
        intent.putExtra(DLContentsIntentService.INTENT_KEY_ACTION, GET_ACTION);
        startService(intent);
	}

    // コンテンツアクセス処理のレスポンスを受けるReceiver
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // GET_ACTION results with BIBLIO or INDEX update the dialog text, COVER completes the
            // download, and ERROR ends it; any other registered action also ends with the generic
            // error.
            String action_name = intent.getAction();

            Log.d(TAG, "action=" + action_name);

            if (action_name.equals(GET_ACTION)) {
	            String result = intent.getStringExtra(DLContentsIntentService.RESPONSE_RESULT_KEY);
	            // A broadcast with no result is only logged.
	            if (result == null) {
		            Log.d(TAG, "intent is null");
	            }
	            else {
		            if (result.equals(DLContentsIntentService.RESPONSE_RESULT_OK)) {
		                String response_type = intent.getStringExtra(DLContentsIntentService.RESPONSE_TYPE_KEY);
		                if (response_type.equals(DLContentsIntentService.RESPONSE_TYPE_BIBLIO) || response_type.equals(DLContentsIntentService.RESPONSE_TYPE_COVER) || response_type.equals(DLContentsIntentService.RESPONSE_TYPE_INDEX)) {
			            	String response_prd_id = intent.getStringExtra(DLContentsIntentService.RESPONSE_PRDID);
			        		// This reads the same extra as result above, so it always equals
			        		// RESPONSE_RESULT_OK at this point.
			        		String response_result = intent.getStringExtra(DLContentsIntentService.RESPONSE_RESULT_KEY);
		        			Log.d(TAG, "response_type=" + response_type + "response_prd_id=" + response_prd_id + "response_result=" + response_result);

		        			if (response_type.equals(DLContentsIntentService.RESPONSE_TYPE_BIBLIO)) {
		        				// ページ情報取得完了
			                    changeDLDialogMessage(getString(R.string.pg_dlstart_dl_pre_getpage));
			                } else if (response_type.equals(DLContentsIntentService.RESPONSE_TYPE_INDEX)) {
			                	// 画像情報取得完了
			                    changeDLDialogMessage(getString(R.string.pg_dlstart_dl_pre_getimg));
			                } else if (response_type.equals(DLContentsIntentService.RESPONSE_TYPE_COVER)) {
			                    // カバーイメージ取得完了
			                	finishPreDownload();
			                }
		                }
		                else if (response_type.equals(DLContentsIntentService.RESPONSE_TYPE_ERROR)) {
		                	// ファイルダウンロードエラー
		                	Log.e(TAG, " DL Error Received. ");
		                	// A missing error type defaults to DL_ERR_OTHER; only DL_ERR_SIZE
		                	// selects the storage message.
		                	int err_no = intent.getIntExtra(DLContentsIntentService.RESPONSE_ERR_TYPE, DL_ERR_OTHER);
		                	if(err_no == DL_ERR_SIZE){
		                		finishPreDownloadAtError(DL_ERR_SIZE);
		                	}else{
		                		finishPreDownloadAtError(DL_ERR_OTHER);
		                	}
		                }
		            }
	            }
            }
            else {
            	// どれかのダウンロードエラーの場合
            	Log.e(TAG, " DL Error Received. ");
        		// Any of the three system download actions received here is treated as a failed
        		// download and shows the generic error dialog.
        		finishPreDownloadAtError(DL_ERR_OTHER);
            }
        }
    };
}
