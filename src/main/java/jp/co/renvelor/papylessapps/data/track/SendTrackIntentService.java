/*
 * Uploads one tracking log file per handled intent to a fixed HTTP server on a background worker.
 * onHandleIntent checks connectivity, builds a client, and treats any "work_trck_*.log" file
 * younger than 300 seconds as a sign that an earlier run is still sending; older ones are deleted.
 * It then asks TrackLogManager for a log file, renames it to a "work_" name, posts its lines as
 * one "data" form field through sendTrackdata, and on failure renames the file back, on success
 * deletes it. mClient is shared state: onHandleIntent must create it before sendTrackdata uses it,
 * and shuts it down afterwards.
 */
package jp.co.renvelor.papylessapps.data.track;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SendTrackIntentService extends IntentService {
	private static final String TAG = SendTrackIntentService.class
			.getSimpleName();
	/**
	 * Recreated for every intent in onHandleIntent and shut down after the send, so it is only
	 * usable while one intent is being handled.
	 */
	private HttpClient mClient;
	private final String TRACK_SERVER = "track.example";
	private final String TRACK_PATH = "/track/sc/app_rtrckrcv_en.php";

	/**
	 * Milliseconds: 5 s to connect and 30 s of socket inactivity before a read fails.
	 */
	private final int CONNECTION_TIME_OUT = 5 * 1000;
	private final int SO_TIME_OUT = 30 * 1000;

	public static final String INTENT_KEY_TRACK_ACTION = "track_action";
	public static final String INTENT_KEY_UA = "track_base_ua";

	/**
	 * Seconds; a work file modified within this window blocks the current run.
	 */
	private static final int DEL_WORK_FILE_TIME = 300;

	public SendTrackIntentService() {
		super("SendTrackIntentService");
	}

	public SendTrackIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		boolean flg_work_exists;

		// Whole seconds; compared below with file modification times converted to seconds.
		int now_unix_time = PapylessCommClass.getIntUNIXTIME();

		// 上り状態チェック
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getActiveNetworkInfo();
		if (info == null) {
			// 通信なし
			Log.w(TAG, "no network:");
			return;
		}
		// UNKNOWN is let through as well as CONNECTED; only other states such as CONNECTING or
		// DISCONNECTED stop the run.
		if (info.getState() != NetworkInfo.State.CONNECTED
				&& info.getState() != NetworkInfo.State.UNKNOWN) {
			// 未接続
			Log.w(TAG, "not connected:");
			return;
		}

		// startAsyncTrack normally supplies the user agent, and the fallback covers intents
		// started without it.
		String UA = intent.getStringExtra(INTENT_KEY_UA);
		if (UA == null) {
			// 念のため
			UA = PapylessCommClass.getAppBrowserUA(this);
		}
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, UA);
		httpParams.setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		// タイムアウト設定
		HttpConnectionParams.setConnectionTimeout(httpParams,
				CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIME_OUT);

		// ベースとなるHttpClientを生成
		mClient = new DefaultHttpClient(httpParams);

		FilenameFilter fFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Matches only files already renamed by an earlier run; "." in the pattern matches
				// any character.
				return (filename.matches("work_trck_.+.log") == true);
			}
		};
		File fileDir = getFilesDir();
		File[] logFiles = fileDir.listFiles(fFilter);

		flg_work_exists = false;
		if (logFiles.length > 0) {
			for (File tmp_file : logFiles) {
				int tmp_file_unix_time = (int) (tmp_file.lastModified() / 1000);
				// Example: a work file last modified at second 1000 with the clock at 1200 gives
				// 1300 > 1200, so it is treated as in progress; at 1400 it is 1300 < 1400 and the
				// file is deleted as stale.
				if (tmp_file_unix_time + DEL_WORK_FILE_TIME > now_unix_time) {
					flg_work_exists = true;
				} else {
					if (tmp_file.exists()) {
						// 念のため
						Log.e(TAG, "error work file delete");
						tmp_file.delete();
					}
				}
			}
		}

		if (flg_work_exists) {
			// 前回処理がまだ実行中
			Log.d(TAG, "other service is working");
			return;
		}

		// An empty user id makes the filter accept every trck_ file, and "DESC" takes the first in
		// ascending name order; the call may also delete files beyond the 50-file limit.
		String file_name = TrackLogManager.getLogFileName(this, "", "DESC");
		Log.d(TAG, "sendt:" + file_name);
		// An empty name means no log file exists, so there is nothing to send.
		if (file_name.length() < 1) {
			return;
		}

		String str_data = "";

		// 二重ログ送信・消失対策の為一度ファイル名を変えてから
		File file_base = getFileStreamPath(file_name);
		// The "work_" prefix both takes the file out of TrackLogManager's pattern, so no new lines
		// are appended to it, and makes the filter above see it as a lock on later runs.
		String file_name_work = "work_" + file_base.getName();
		File file_work = getFileStreamPath(file_name_work);
		String file_user_id = "0";
		// The user id is the text between the last "_" and ".log", e.g. "trck_1000_123.log" gives
		// "123"; if either marker is missing it stays "0".
		int f_index_last = file_name.indexOf(".log");
		int f_index_start = file_name.lastIndexOf("_");
		if (f_index_start != -1 && f_index_last != -1) {
			String tmp_uid = file_name
					.substring(f_index_start + 1, f_index_last);
			file_user_id = tmp_uid;
		}

		PapyUserData user_data = PapyUserDataManager.getUserData(this);

		String uuid = user_data.getUUID();

		// Removes a leftover work file with the same name so the rename below can take its place.
		if (file_work.exists()) {
			// 念のため
			file_work.delete();
		}
		if (file_base.exists()) {
			file_base.renameTo(file_work);
		}

		// Reads from the renamed work file, not from the original name.
		ArrayList<String> array_log = TrackLogManager.readTrackLog(this,
				file_name_work);
		if (array_log.isEmpty() == true) {
			// no log
			return;
		}

		// Joins the non-empty lines with "\n", so the server gets one newline-terminated text
		// block.
		for (int i = 0; i < array_log.size(); i++) {
			String tmp_line = array_log.get(i);
			if (tmp_line.isEmpty() == false) {
				if (tmp_line.length() >= 1) {
					str_data += tmp_line + "\n";
				}
			}
		}

		List<NameValuePair> post_params = new ArrayList<NameValuePair>();
		post_params.add(new BasicNameValuePair("data", str_data));

		boolean flg_send_ok = sendTrackdata(TRACK_SERVER, TRACK_PATH,
				file_user_id, uuid, post_params, "");

		// Releases the client's connections; mClient cannot be used again until the next intent
		// builds a new one.
		mClient.getConnectionManager().shutdown();

		// On failure the unsent lines are put back under the original name, after deleting any
		// file that now holds that name, so a later run can pick them up again.
		if (flg_send_ok == false) {
			// 送信失敗時ログファイルはもとより
			if (file_base.exists()) {
				Log.w(TAG, "base_file_delete" + file_base.getName());
				file_base.delete();
			}
			if (file_work.exists()) {
				Log.w(TAG, "work_file_rename" + file_work.getName() + "=>"
						+ file_base.getName());
				file_work.renameTo(file_base);
			}
		} else {
			// On success the work file is removed so the same lines are not sent twice.
			if (file_work.exists()) {
				Log.d(TAG, "work_file_delete" + file_work.getName());
				file_work.delete();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mClient = null;
		System.gc();
	}

	private boolean sendTrackdata(String server, String path,
			String file_user_id, String uuid,
			List<NameValuePair> post_params, String range_string) {

		// -----Start:受け取ったデータをpostする---//

		// URIを生成する。
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.path(path);
		// httpホストを生成する。
		HttpHost http_host = new HttpHost(server, 80, "http");
		// HttpPostを生成する。
		HttpPost http_request = new HttpPost(uriBuilder.build().toString());
		// The only call passes "", so no Range header is set there.
		if (range_string.length() > 0) {
			http_request.setHeader("Range", range_string);
		}

		// ユーザーIDをHEXし、ヘッダにセットする。
		String send_user_id = Integer.toHexString(Integer
				.parseInt(file_user_id));
		http_request.setHeader("x-hd-uid", send_user_id);
		// 仮想UUIDをヘッダにセットする。
		http_request.setHeader("x-hd-vuuid", uuid);
		// デバイス情報（機種名・OSバージョン・アプリバージョン）をヘッダにセットする。
		String model = Build.MODEL.replaceAll("-", "_");
		String device_info = model + "-" + Build.VERSION.RELEASE + "-"
				+ PapylessCommClass.getAppVersionName(getApplicationContext());
		http_request.setHeader("x-hd-device", device_info);

		if (post_params != null) {
			try {
				http_request.setEntity(new UrlEncodedFormEntity(post_params));// POST：項目
			} catch (UnsupportedEncodingException e1) {
				Log.e(TAG, "setEntityError");
				e1.printStackTrace();
				return false;
			}
		}

		if (http_host.toHostString().length() < 1) {
			return false;
		}
		if (http_request.getRequestLine().toString().length() < 1) {
			return false;
		}

		// HTTPリクエストを実行する。
		// リトライ回数、リトライ時のSleepのタイミングは適切か再考の余地あり
		int retry = 3;
		// Sleeps i seconds before each retry: 1 s before the second try and 2 s before the third;
		// an interrupt during the sleep ends the send as failed.
		for (int i = 0; i < retry; i++) {

			if (i > 0) {
				// リトライの場合はスリープする。
				try {
					Thread.sleep(i * 1000);
				} catch (InterruptedException e) {
					Log.e(TAG, "retry sleep error");
					return false;
				}
			}
			HttpResponse httpResponse = null;
			try {
				httpResponse = mClient.execute(http_host, http_request);

				Log.d("TAG",
						"StatusCode="
								+ httpResponse.getStatusLine().getStatusCode());
				// A non-200 response has its body consumed so the connection can be reused, then
				// the loop tries again.
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					Log.w("TAG",
							"StatusCode="
									+ httpResponse.getStatusLine()
											.getStatusCode());
					if (httpResponse.getEntity() != null) {
						httpResponse.getEntity().consumeContent(); // 次の試行のため接続を解放する
					}
				} else {
					HttpEntity entity = httpResponse.getEntity();
					// A 200 without an entity is not counted as success and is retried.
					if (entity != null) {
						return true;
					} else {
						Log.w("TAG", "entity is null");
					}
				}
			} catch (ClientProtocolException e) {
				Log.e(TAG, "send error 01");
			} catch (IOException e) {
				Log.e(TAG, "send error 02");
			}
		}

		// Reached only after all three attempts fail.
		return false;
	}
}
