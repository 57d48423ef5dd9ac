/*
 * Decides which screen opens when the app starts and stays beneath it in the task. onCreate checks
 * the launching intent in a fixed order: flg_end=1 finishes at once, a return from the download
 * start screen opens the bookshelf, and an ACTION_VIEW intent with data hands that URI to the
 * download start screen. Otherwise it may show a version-up dialog, then startFirstScreen picks
 * the bookshelf or a web viewer from the start tab setting. onRestart finishes the activity, so
 * coming back to it ends the app.
 */
package jp.co.renvelor.papylessapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyStartProcess;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

/**
 * 起動画面<br>
 * タスクの一番下に残り、flg_end=1 で呼ばれたら終了する(=アプリ終了)。
 */
public class MainSplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so these two lines
		// cannot swap.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		Intent intent = getIntent();
		// アプリ終了
		if (intent.getIntExtra("flg_end", 0) == 1) {
			// Returning here skips every screen-opening branch below, so a relaunch with flg_end=1
			// only ends this bottom activity.
			finish();
			return;
		}
		// ダウンロード開始画面からの戻り
		if ("dl_start".equals(intent.getStringExtra(DLStartActivity.KEY_FROM))) {
			// The splash starts the next screen without finishing, so it stays at the bottom of
			// the task and onRestart ends the app later.
			startActivity(new Intent(this, BookshelfActivity.class));
			return;
		}
		// ブラウザのダウンロードリンクから起動
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			Intent i_dl = new Intent(this, DLStartActivity.class);
			// The browser's URI is passed on unchanged, and KEY_FROM "top" tells the download
			// screen that the launcher started it.
			i_dl.setData(intent.getData());
			i_dl.putExtra(DLStartActivity.KEY_FROM, "top");
			startActivity(i_dl);
			return;
		}

		// An empty message means there is nothing to announce. A non-empty one is shown in a
		// non-cancelable dialog, so the first screen opens only after OK is pressed.
		String versionup_msg = PapyStartProcess.get_versionup_msg(this);
		if (versionup_msg.length() > 0) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.versionup_title))
					.setMessage(versionup_msg)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startFirstScreen();
						}
					}).show();
		} else {
			startFirstScreen();
		}
	}

	@Override
	protected void onRestart() {
		// Any return to this activity after it has started a screen ends it, which is how leaving
		// the first screen closes the app.
		super.onRestart();
		// 最初の画面から戻ってきた場合はアプリを終了する
		finish();
	}

	/**
	 * 起動ページ設定の画面を開く
	 */
	private void startFirstScreen() {
		// In auto mode the last tab is mapped to a start tab. For example, a last tab of
		// TAB_ID_RENT opens the library web viewer directly and returns, and any unrecognised last
		// tab falls back to the shelf.
		int start_tab = PapyDataManager.getStartTabSetting(this);
		if (start_tab == PapylessCommClass.ST_TAB_ID_AUTO) {
			int last_tab = PapyDataManager.getLastTabID(this);
			if (last_tab == PapylessCommClass.TAB_ID_FREE) {
				start_tab = PapylessCommClass.ST_TAB_ID_FREE;
			} else if (last_tab == PapylessCommClass.TAB_ID_SHOP) {
				start_tab = PapylessCommClass.ST_TAB_ID_SHOP;
			} else if (last_tab == PapylessCommClass.TAB_ID_RENT) {
				startWebViewer(WebViewerPapyless.WEB_VIEW_URL_CODE_LIBRARY);
				return;
			} else {
				start_tab = PapylessCommClass.ST_TAB_ID_SHELF;
			}
		}
		if (start_tab == PapylessCommClass.ST_TAB_ID_FREE) {
			startWebViewer(WebViewerPapyless.WEB_VIEW_URL_CODE_FREE);
		} else if (start_tab == PapylessCommClass.ST_TAB_ID_SHOP) {
			startWebViewer(WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
		} else {
			// Every start_tab value other than free and shop, including the shelf and unknown
			// values, opens the bookshelf.
			startActivity(new Intent(this, BookshelfActivity.class));
		}
	}

	private void startWebViewer(int url_code) {
		Intent i_web = new Intent(this, WebViewerPapyless.class);
		// The web viewer reads the page code from this extra, so the key must match what
		// WebViewerPapyless expects.
		i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, url_code);
		startActivity(i_web);
	}
}
