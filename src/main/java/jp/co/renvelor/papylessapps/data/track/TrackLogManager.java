/*
 * Records app events as compact lines in per-user log files in the app's private storage, rotates
 * and prunes those files, reads them back for upload, keeps a daily ping, and starts
 * SendTrackIntentService. Log files are named "trck_<unixtime>_<userid>.log" and each line is
 * "<hex time>-<hex event no>-<hex product no>". getLogFileName is shared: the writer uses it to
 * find the newest file for one user, and the sender to take the first file in ascending name order
 * across all users. The time of the last ping is kept as decimal seconds in its own file, which
 * isSendDailyPing compares with the clock.
 */
package jp.co.renvelor.papylessapps.data.track;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

public class TrackLogManager {

	private static final String TAG = TrackLogManager.class.getSimpleName();
	/**
	 * Prefix of every log file name; SendTrackIntentService also depends on it through its
	 * "work_trck_" filter.
	 */
	public static final String FILE_NAME_TOP_TRACK = "trck";

	/**
	 * File that holds only the last ping time, overwritten on each ping.
	 */
	public static final String FILE_NAME_LAST_PING = "papy_last_ping";

	/**
	 * Files beyond this count are deleted by getLogFileName.
	 */
	private static final int LOG_FILE_MAX = 50;
	/**
	 * A file with more than this many lines makes writeTrackLog start a new file.
	 */
	private static final int LOG_LINE_MAX = 50;

	/**
	 * Event numbers, written in hex as the second field of each line.
	 */
	public static final int TNO_APP_PING_DAILY = 1;
	public static final int TNO_DL_START_IMAGE = 2;
	public static final int TNO_DL_START_EPUBX = 3;
	public static final int TNO_FILE_OPEN_IMAGE = 4;
	public static final int TNO_FILE_OPEN_EPUBX = 5;
	public static final int TNO_DL_END_IMAGE = 6;
	public static final int TNO_DL_END_EPUBX = 7;
	public static final int TNO_SEL_TAB_SHOP = 8;
	public static final int TNO_SEL_TAB_RENT = 9;
	public static final int TNO_SEL_TAB_FREE = 10;
	
	public TrackLogManager() {
	}

	/**
	 * Uses the current time and the stored user data, then delegates to the full overload.
	 */
	public static boolean writeTrackLog(Context mContext, int track_no,
			String prd_id) {

		int unix_time = PapylessCommClass.getIntUNIXTIME();
		PapyUserData user_data = PapyUserDataManager.getUserData(mContext);

		return writeTrackLog(mContext, track_no, unix_time, prd_id, user_data);
	}

	public static boolean writeTrackLog(Context mContext, int track_no,
			int unix_time, String prd_id, PapyUserData user_data) {

		int prd_no = 0;
		// Takes the part after the first "-", e.g. "ab-42" gives 42 and "ab-42-x" also 42; with no
		// hyphen or nothing after it the number stays 0, and a non-numeric part throws
		// NumberFormatException.
		if (prd_id.indexOf("-") != -1) {
			String[] prd_arr = prd_id.split("-");
			if (prd_arr.length > 1) {
				prd_no = Integer.parseInt(prd_arr[1]);
			}
		}

		// "ASC" sorts names descending, so the newest-named file for this user comes first.
		String file_name = TrackLogManager.getLogFileName(mContext,
				user_data.getLatestUserID(), "ASC");
		if (file_name.length() < 1) {
			// 無い場合
			file_name = FILE_NAME_TOP_TRACK + "_" + unix_time + "_"
					+ user_data.getLatestUserID() + ".log";
		} else {
			// チェック ループを回して1ファイルの限界行数を超えていないかチェック
			File file = mContext.getFileStreamPath(file_name);
			int file_line_num = 0;

			if (file.exists()) {
				try {
					InputStream in = mContext.openFileInput(file_name);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, "UTF-8"));
					while (reader.readLine() != null) {
						file_line_num += 1;
					}
					reader.close();
					in.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Strictly greater than, so a file with 50 lines still gets a 51st; the next write
			// sees 51 and starts a new file.
			if (file_line_num > LOG_LINE_MAX) {
				Log.d(TAG, "LINE MAX OVER:" + file_line_num);
				// 呼び名を変える意味もないので・・とりあえず雑だけどこっちで
				file_name = FILE_NAME_TOP_TRACK + "_" + unix_time + "_"
						+ user_data.getLatestUserID() + ".log";
			}
		}

		String hex_unix_time = Integer.toHexString(unix_time);
		String hex_track_no = Integer.toHexString(track_no);
		String hex_prd_no = "";
		if (prd_no > 0) {
			hex_prd_no = Integer.toHexString(prd_no);
		}

		// Example: event 5 with product 42 gives "<hex time>-5-2a"; with no product the line ends
		// "-5-".
		String add_line = hex_unix_time + "-" + hex_track_no + "-" + hex_prd_no
				+ "\n";

		boolean flg_result;

		try {
			// MODE_APPEND creates the file when it is missing and otherwise adds to its end.
			FileOutputStream out = mContext.openFileOutput(file_name,
					Context.MODE_APPEND);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out,
					"UTF-8"));
			writer.append(add_line);
			writer.close();
			out.close();
			flg_result = true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "saveNewBookData:FileOutputStream error");
			e.printStackTrace();
			flg_result = false;
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "saveNewBookData:OutputStreamWriter error");
			e.printStackTrace();
			flg_result = false;
		} catch (IOException e) {
			// CLOSE ERROR
			Log.e(TAG, "saveNewBookData:FileOutputStream close error");
			e.printStackTrace();
			flg_result = false;
		}

		return flg_result;
		// user_IDごとファイル作成
	}

	/**
	 * "DESC" sorts by name ascending, and any other value sorts descending. Past 50 files the oldest
	 * are deleted, then the first one left in that order is returned. For example, with 53 files
	 * the oldest 3 are deleted and the 4th oldest ("DESC") or the newest is returned. Returns ""
	 * when no file matches.
	 */
	public static String getLogFileName(Context mContext, String user_id,
			final String sort) {
		String file_name = "";
		FilenameFilter fFilter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Here too "." in the pattern matches any character; the time part is digits only,
				// so one user id never matches the end of another.
				if (user_id.length() > 1) {
					return (filename.matches("trck_\\d+_" + user_id + ".log") == true);
				} else {
					return (filename.matches("trck_.+.log") == true);
				}
			}
		};
		File fileDir = mContext.getFilesDir();
		File[] logFiles = fileDir.listFiles(fFilter);
		// The list is backed by the array, so the in-place sort below also reorders logFiles.
		List<File> file_list = Arrays.asList(logFiles);
		Collections.sort(file_list, new Comparator<File>() {
			public int compare(File file1, File file2) {
				int int_return = 0;
				if (sort.equals("DESC")) {
					// ファイル名の昇順
					int_return = file1.getName().compareTo(file2.getName());
				} else {
					// ファイル名の降順
					int_return = file2.getName().compareTo(file1.getName());
				}
				return int_return;
			}
		});

		int i = 0;
		int skip_file_num = 0;
		Iterator<File> file_iterator = file_list.iterator();
		if (file_list.size() > LOG_FILE_MAX) {
			// 最新数件以外はいらないので消す
			skip_file_num = file_list.size() - LOG_FILE_MAX;
			Log.d(TAG, "file_num_over:" + skip_file_num);
			// With newest first, the files past index 50 are the oldest; they are deleted up front
			// and the skip count is cleared so the first, newest file is returned.
			if (!sort.equals("DESC")) {
				// Newest first: the oldest files are the ones past LOG_FILE_MAX.
				for (File old_file : file_list.subList(LOG_FILE_MAX, file_list.size())) {
					mContext.deleteFile(old_file.getName());
				}
				skip_file_num = 0;
			}
		}
		// In the "DESC" order the oldest files come first, so the first skip_file_num entries are
		// deleted while walking and the next one is returned.
		while (file_iterator.hasNext()) {
			File tmp_file = file_iterator.next();
			String tmp_file_name = tmp_file.getName();
			i++;

			if (i > skip_file_num) {
				// 一番新しい場所が取れればOKなのでカウントできたら抜けてしまう
				file_name = tmp_file_name;
				break;
			}

			Log.d(TAG, "skip_file:");
			if (tmp_file.exists()) {
				mContext.deleteFile(tmp_file_name);
				Log.d(TAG, "log file delete:");
			}
		}
		return file_name;
	}

	/**
	 * Returns the non-empty lines of the file: an empty list for an empty name or a missing file,
	 * and null when reading fails.
	 */
	public static ArrayList<String> readTrackLog(Context mContext,
			String file_name) {

		ArrayList<String> trackDataArr = new ArrayList<String>(100);

		if (file_name.length() < 1) {
			return trackDataArr;
		}

		Log.d(TAG, "fn=" + file_name);
		try {
			File file = mContext.getFileStreamPath(file_name);
			if (file.exists()) {
				InputStream in = mContext.openFileInput(file_name);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				String tmp_line;
				while ((tmp_line = reader.readLine()) != null) {
					if (tmp_line.length() >= 1) {
						trackDataArr.add(tmp_line);
					}
				}
				reader.close();
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			trackDataArr = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			trackDataArr = null;
		} catch (IOException e) {
			e.printStackTrace();
			trackDataArr = null;
		}

		return trackDataArr;
	}

	/**
	 * Returns true only when it wrote a ping; the ping line is appended before the time is saved,
	 * so the saved time marks the ping just logged.
	 */
	public static boolean writeDailyPing(Context mContext) {

		if (isSendDailyPing(mContext)) {
			return false;
		}

		writeTrackLog(mContext, TrackLogManager.TNO_APP_PING_DAILY, "");
		saveLastPingTime(mContext);

		return true;
	}

	/**
	 * True means a ping is already recorded for now; with no stored time (0) it returns false so a
	 * ping is written.
	 */
	private static boolean isSendDailyPing(Context mContext) {

		boolean ret_flg = false;

		int last_ping_time = getLastPingTime(mContext);
		if (last_ping_time < 1) {
			return ret_flg;
		}
		int now_unix = PapylessCommClass.getIntUNIXTIME();
		if (now_unix < 0) {
			return ret_flg;
		}

		// The 300-second window counts regardless of date: a ping at 23:58 and a check at 00:01
		// are 180 s apart, so no second ping is written.
		if (now_unix - last_ping_time < 300) { // 300秒未満は
			ret_flg = true;
		} else {
			Calendar cal_ping = Calendar.getInstance();
			// The long literal keeps the multiplication from overflowing int, e.g. 1000000000
			// seconds times 1000 exceeds the int range.
			cal_ping.setTimeInMillis(last_ping_time * 1000L);
			Calendar cal_now = Calendar.getInstance();
			// Compares calendar dates in the device's default time zone, so a new day starts at
			// local midnight.
			if (cal_ping.get(Calendar.YEAR) == cal_now.get(Calendar.YEAR)
					&& cal_ping.get(Calendar.MONTH) == cal_now
							.get(Calendar.MONTH)
					&& cal_ping.get(Calendar.DAY_OF_MONTH) == cal_now
							.get(Calendar.DAY_OF_MONTH)) {
				ret_flg = true;
			}
		}

		return ret_flg;
	}

	/**
	 * Returns 0 when the file is missing or its first line has fewer than two characters;
	 * non-numeric content throws NumberFormatException, which is not caught here.
	 */
	private static int getLastPingTime(Context mContext) {

		int last_ping_time = 0;

		File file = mContext.getFileStreamPath(FILE_NAME_LAST_PING);
		if (file.exists() == false) {
			return last_ping_time;
		}

		try {
			InputStream in = mContext.openFileInput(FILE_NAME_LAST_PING);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			String tmp_line = reader.readLine();
			if (tmp_line != null) {
				if (tmp_line.length() > 1) {
					tmp_line.trim();
					last_ping_time = Integer.parseInt(tmp_line);
				}
			}
			reader.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return last_ping_time;
	}

	/**
	 * MODE_PRIVATE replaces the old content, so the file always holds a single value.
	 */
	private static boolean saveLastPingTime(Context mContext) {

		boolean ret_boolean = false;
		try {
			FileOutputStream out = mContext.openFileOutput(FILE_NAME_LAST_PING,
					Context.MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out,
					"UTF-8"));
			int unix_time = PapylessCommClass.getIntUNIXTIME();
			String tmp_out = String.valueOf(unix_time);
			writer.print(tmp_out);
			writer.close();
			out.close();
			ret_boolean = true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "saveDailyPing:FileOutputStream error");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "saveDailyPing:OutputStreamWriter error");
		} catch (IOException e) {
			Log.e(TAG, "saveDailyPing:FileOutputStream close error");
		}

		return ret_boolean;
	}

	/**
	 * Passes the browser user agent in the intent so the service can use it without building it
	 * again.
	 */
	public static void startAsyncTrack(Context mContext) {

		Log.d(TAG, "startAsyncTrack:");
		String UA = PapylessCommClass.getAppBrowserUA(mContext);
		Intent intent = new Intent(mContext, SendTrackIntentService.class);
		intent.putExtra(SendTrackIntentService.INTENT_KEY_TRACK_ACTION,
				"co.papy.papylessapps.TRACK_SEND");
		intent.putExtra(SendTrackIntentService.INTENT_KEY_UA, UA);
		mContext.startService(intent);

	}

}
