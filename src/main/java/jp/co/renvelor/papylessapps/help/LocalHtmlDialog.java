/*
 * Shows an HTML page in a full-screen dialog with a configured WebView and a close button. The
 * caller passes an inflated layout, a URL and an anchor. The anchor is appended to the URL and is
 * also kept in a field so that onPageFinished can set location.hash once the page loads and then
 * clear it. When a URL with a fragment fails, loadUrl splits it, keeps the fragment as the new
 * anchor and reloads the bare URL, so the same hash step runs after that load.
 */
package jp.co.renvelor.papylessapps.help;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

/**
 * ヘルプダイアログ 起動クラス
 */
public class LocalHtmlDialog {
	
	private static final String TAG = LocalHtmlDialog.class.getSimpleName();
	
	private WebView webView;

	/**
	 * Pending fragment shared by the page-finished callback and the retry path. An empty string
	 * means nothing to apply.
	 */
	private String anchor = "";
	
	/**
	 * ヘルプローカルhtmlダイアログ起動処理
	 * @param layout インフレータ結果
	 */
	public void startLocalHtmlDialog(Context context, View layout, String url, String _anchor) {

		anchor = _anchor;

		/**
		 * ヘルプWebview処理
		 */
		// Webview設定
        webView = (WebView) layout.findViewById(R.id.HelpDialog_webview_main);

		webView.requestFocus();

        // app-name追加
		String user_agent = webView.getSettings().getUserAgentString();
		// The user agent becomes the WebView default plus a space, the client name and the app
		// version with no separator between them.
		user_agent += " " + PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(context);
		webView.getSettings().setUserAgentString(user_agent);

		// Webviewの設定
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);			// JavaScriptを有効にする
		webSettings.setSaveFormData(false);				// フォームのデータを無効にする
		webSettings.setSavePassword(false);				// パスワードを保存しない
		webSettings.setSupportZoom(true);				// ズームを設定
		webSettings.setBuiltInZoomControls(true);		// 組み込みのズームコントロールを表示
		webSettings.setLoadWithOverviewMode(true);      // 外部webも初期表示から表示する
		webSettings.setUseWideViewPort(true);           // html表示幅最大
		webSettings.setAllowFileAccess(false);


		webView.setWebViewClient(new WebViewClient(){

			// ロードページ準備時
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			// ロード終了時
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// equals is called on anchor, so the caller must not pass a null anchor.
				if (!anchor.equals("")) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						// evaluateJavascript exists from KitKat on. Older releases run the same
						// script through a javascript: URL.
						view.evaluateJavascript("javascript:location.hash=\"" + anchor + "\"", null);
					} else {
						view.loadUrl("javascript:location.hash=\"" + anchor + "\"");
					}
					Log.d(TAG, "anchor=" + anchor);
				} else {
					Log.d(TAG, "anchor is not set=" + anchor);
				}

				// Clearing the anchor stops later page loads in this WebView from applying the
				// hash again.
				anchor = "";
			}

			// ロードエラー時
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A failing URL with a fragment is reloaded once without it. The fragment becomes
				// the anchor that onPageFinished applies. A URL without one is not loaded again.
				super.onReceivedError(view, errorCode, description, failingUrl);

				// anchor を取り除いてリトライ
				if (failingUrl.indexOf("#") != -1) {
					loadUrl(failingUrl);
				}
			}
		});

		// The anchor is concatenated as given, with no separator added by this code.
		String help_url = url + anchor;
		webView.loadUrl(help_url);

		// ダイアログ起動
		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setView(layout)
		.create();
		// The fullscreen flag is set on the dialog window before show() so that it applies from
		// the first frame.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();

		// CLOSEボタン
		final Button button = (Button) layout.findViewById(R.id.HelpDialog_close);
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Works because dialog is final and captured by this listener, which is attached
				// after show().
				dialog.dismiss();
			}
		});
	}

	private void loadUrl(String failingUrl) {

		int index = failingUrl.indexOf("#");

		// Only reached from onReceivedError once a '#' has been found, so this branch just clears
		// the anchor.
		if (index == -1) {
			anchor = "";
		} else {
			// Example: a failing "help.html#faq" sets anchor to "faq" and reloads "help.html", and
			// onPageFinished then sets location.hash to "faq".
			anchor = failingUrl.substring(index+1);
			Log.d(TAG, "anchor set=" + anchor);
			failingUrl = failingUrl.substring(0, index);
		}

		webView.loadUrl(failingUrl);

	}
}
