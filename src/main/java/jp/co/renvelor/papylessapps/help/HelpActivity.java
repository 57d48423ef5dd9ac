/*
 * Shows the help menu and routes each of its four buttons through one click listener that switches
 * on the view id. The back button closes the screen. The app-top button inflates a dialog layout
 * and hands it to a new LocalHtmlDialog with the local help path and an empty anchor. The web-help
 * and support buttons open a confirmation dialog, and its positive button starts WebViewerPapyless
 * with a URL code extra, plus a URL extra only for the set code.
 */
package jp.co.renvelor.papylessapps.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

/**
 * 各ページのヘルプを起動するアクティビティ
 */
public class HelpActivity  extends Activity {

	private static final String TAG = HelpActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		versionName = PapylessCommClass.getAppVersionName(this);
		// The window feature request above has to come before the content is set, or the framework
		// throws.
		setContentView(R.layout.activity_help_html);
		
		// Listeners are attached only after setContentView, because findViewById returns null
		// until the layout is inflated.
		setListener();
	}
    
	/**
	 * リスナ設定
	 */
    private void setListener() {

		Button button;
		button = (Button) findViewById(R.id.HelpHtml_Button_back);
		button.setOnClickListener(new HelpClickListener());

		button = (Button) findViewById(R.id.HelpHtml_Button_app_top);
		button.setOnClickListener(new HelpClickListener());

		button = (Button) findViewById(R.id.HelpHtml_Button_go_web_help);
		button.setOnClickListener(new HelpClickListener());

		button = (Button) findViewById(R.id.HelpHtml_Button_support);
		button.setOnClickListener(new HelpClickListener());
    }
    
    private String versionName = "ver:";

	private void startLocalHtmlDialog(String url, String anchor) {

        LayoutInflater inflater = LayoutInflater.from(this);
        // With a null root the dialog layout comes back unattached. With a non-null root, inflate
        // attaches it to that root and returns the root instead. LocalHtmlDialog searches
        // whichever view comes back.
        View layout = inflater.inflate(R.layout.dialog_help_html, (ViewGroup) findViewById(R.id.HelpDialog_LinearLayout_main));

		// ヘルプWebview処理
        LocalHtmlDialog local_html = new LocalHtmlDialog();
		// A new LocalHtmlDialog is made for each click, so its WebView reference and pending
		// anchor belong to that one dialog.
		local_html.startLocalHtmlDialog(this, layout, url, anchor);
	}

	/**
   	 * WebView起動チェックダイアログ
   	 */
   	private void startWebviewCheckDialog(int url_code) {

   		// Only WEB_VIEW_URL_CODE_SET gets a URL: the server string followed by the top path. Other
   		// codes keep an empty string, which the positive button never sends.
   		String url = "";
   		if (url_code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET) {
   			url = getString(R.string.papy_server)
        			+ getString(R.string.path_top);    		// TOPページ
   		}
		// The one-argument form only works out the URL. The dialog is built by the overload below.
		startWebviewCheckDialog(url_code, url);
	}

   	/**
   	 * url_code and url are final so that the anonymous positive-button listener can read them when
   	 * the user confirms.
   	 */
   	private void startWebviewCheckDialog(final int url_code, final String url) {

   		String msg = getString(R.string.com_msg_st_browser);

   		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
   		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
   		alertDlg.setMessage(msg);
   		alertDlg.setPositiveButton(getString(R.string.pg_webview_start_blowser),
   				new DialogInterface.OnClickListener() {
   			public void onClick(DialogInterface dialog, int which) {

   				Intent i_web;

   				// WEB_VIEW_URL_CODE_SET is the only code that also sends a URL. Other codes send the
   				// code alone.
   				if (url_code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET) {
   					i_web = new Intent(getApplicationContext(), WebViewerPapyless.class);
   					i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
   					i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_SET_NAME, url);
   					startActivity(i_web);

   				} else {

   					// Webviewを起動する
   					i_web = new Intent(getApplicationContext(), WebViewerPapyless.class);
   					i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, url_code);
   					startActivity(i_web);
   				}
   			}
   		});
   		// 戻るがおされた場合
   		alertDlg.setNegativeButton(getString(R.string.pg_webview_stblow_back),
   				new DialogInterface.OnClickListener() {
   			// The negative button needs no work, since AlertDialog dismisses itself after any
   			// button click.
   			public void onClick(DialogInterface dialog, int which) {

   			}
   		});
   		// Being cancelable lets the back key or an outside tap close the dialog without starting
   		// the viewer.
   		alertDlg.setCancelable(true);
   		AlertDialog dlg = alertDlg.create();
   		dlg.show();
	}
    
    private class HelpClickListener implements View.OnClickListener {

    	@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.HelpHtml_Button_back:
				finish();
				break;

			case R.id.HelpHtml_Button_app_top:
				// An empty anchor means the local path is loaded unchanged, and onPageFinished
				// sets no location hash.
				startLocalHtmlDialog(PapylessCommClass.LOCAL_HELP_PATH, "");
				break;

			case R.id.HelpHtml_Button_go_web_help:
				// The help and mail codes reach the viewer without a URL.
				startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_HELP);
				break;

			case R.id.HelpHtml_Button_support:
				startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_MAIL);
				break;

			// Clicks from views without a case are ignored.
			default:
				break;
			}
		}
	}
}
