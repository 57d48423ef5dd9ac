/*
 * Decides at app start whether this is a fresh install, an upgrade, or a normal run, using a
 * version file in private storage. Both public methods first look for that file. When it is
 * missing, they call the old-version check, which takes the last-ping file, or a version-up marker
 * file that it then deletes, as a sign of an earlier install. get_versionup_msg reads the saved
 * version and compares it with the running app's version name. It rewrites the file with the
 * current version on every path except an unchanged version. Because the old-version check deletes
 * the marker, two checks made before the version file exists can give different answers.
 */
package jp.co.renvelor.papylessapps.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;

/**
 * アプリ起動時のバージョンチェック
 */
public class PapyStartProcess
{
	private static final String TAG = PapyStartProcess.class.getSimpleName();

	/**
	 * 初回起動(インストール時)チェック
	 * 
	 * @param context
	 * @return 初回起動/true, 2度目以降/false
	 */
	public static boolean is_first_install(Context context)
	{
		// file チェック
		File file = context.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION);
		// Only a missing version file can mean first run; once the file exists this returns false
		// without calling the old-version check.
		if (file.exists() != true)
		{
			// ver up後１回目起動か、普通に新規インストールか判別する
			if (chk_old_ver_verup(context) != true)
			{
				return true;
			}
			else
			{
				// 旧バージョンからのverup
				return false;
			}
		}

		return false;
	}

	/**
	 * バージョンアップ時のダイアログ表示用文字列を作成
	 * 
	 * @param context
	 * @return 表示用文字列
	 */
	public static String get_versionup_msg(Context context)
	{
		// file チェック
		File file = context.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION);
		// file read
		String app_ver = PapylessCommClass.getAppVersionName(context);
		// Stays empty when the file is missing but an older install is found, so that path goes on
		// with no saved version to compare.
		String file_app_ver = "";
		if (file.exists() != true)
		{
			if (chk_old_ver_verup(context) != true)
			{
				Log.d(TAG, "new install");
				// 初回起動時のバージョンを取得し、ファイルに保存する
				write_ver_file(context, app_ver);
				return "";
			}
			else
			{
				Log.d(TAG, "version up from old ver");
			}
		}
		else
		{
			try
			{
				// ファイルからバージョンを取得する
				InputStream in = context.openFileInput(PapylessCommClass.FILE_NAME_VERSION);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));
				// Skips leading blank lines and takes the first non-empty line; reaching end of
				// file leaves null, which is turned into "" below.
				do
				{
					file_app_ver = reader.readLine();
				} while (file_app_ver != null && file_app_ver.length() < 1);
				in.close();
			}
			catch (FileNotFoundException e)
			{
				// traceのみ行う
				e.printStackTrace();
			}
			catch (IOException e)
			{
				// traceのみ行う
				e.printStackTrace();
			}
			// 空のファイルなどで読み取れなかった場合
			if (file_app_ver == null)
			{
				file_app_ver = "";
			}
			Log.d(TAG, "file_ver=" + file_app_ver);

			// 保存済みバージョンと同じならメッセージ無し
			if (file_app_ver.equals(app_ver))
			{
				return "";
			}
		}

		String version_up_msg = "Version " + app_ver + "\n";

		// version up判定用フラグ
		boolean show_verup = false;

		String[] arr_app_ver = null;
		// A version name without dots, or without exactly three dot-separated parts, is not
		// parsed; a part that is not a number makes parseInt throw NumberFormatException.
		if (app_ver.contains("."))
		{
			arr_app_ver = app_ver.split("\\.");
		}
		// .区切り識別
		if ((arr_app_ver != null) && (arr_app_ver.length == 3))
		{
			int app_major = Integer.parseInt(arr_app_ver[0]);
			int app_minor = Integer.parseInt(arr_app_ver[1]);
			int app_build = Integer.parseInt(arr_app_ver[2]);
		}

		String[] arr_file_ver = null;
		if (file_app_ver.contains("."))
		{
			arr_file_ver = file_app_ver.split("\\.");
		}

		if ((arr_file_ver != null) && (arr_file_ver.length == 3))
		{
			int file_major = Integer.parseInt(arr_file_ver[0]);
			int file_minor = Integer.parseInt(arr_file_ver[1]);
			int file_build = Integer.parseInt(arr_file_ver[2]);
		}

		if (!show_verup)
		{
			version_up_msg = "";
		}

		// 新しいバージョンを書きこむ
		write_ver_file(context, app_ver);

		return version_up_msg;
	}

	/**
	 * バージョン情報をインターナルストレージに保存(書き込みをする)
	 * 
	 * @param context
	 * @param ver_str
	 *            保存するバージョン
	 */
	private static void write_ver_file(Context context, String ver_str)
	{
		Log.d(TAG, "write_ver_file");
		try
		{
			// MODE_PRIVATE truncates the file, so after a successful write it holds only the given
			// version string, with no newline.
			FileOutputStream fos = context.openFileOutput(PapylessCommClass.FILE_NAME_VERSION,
					Context.MODE_PRIVATE);
			PrintWriter out = new PrintWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			out.print(ver_str);
			out.close();
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 旧バージョンからの更新かを判定する。<br>
	 * papy_last_pingが存在すれば更新とみなす。<br>
	 * 存在しない場合はデータベースを開閉したうえで、papy_app_ver_upが存在すれば削除して更新とみなし、<br>
	 * 存在しなければ新規インストールとみなす。
	 * 
	 * @param context
	 * @return version up/true, new install/false
	 */
	private static boolean chk_old_ver_verup(Context context)
	{
		// Defaults to upgrade; only the branch where neither the last-ping file nor the marker
		// exists sets false.
		boolean ret = true;

		File file = context.getFileStreamPath(TrackLogManager.FILE_NAME_LAST_PING);
		if (file.exists() != true)
		{
			// データベースを開閉する
			PapyDBAdapter db_adapter = new PapyDBAdapter(context);
			db_adapter.open();
			db_adapter.close();
			// papy_app_ver_upファイルがあれば削除する
			File file_verup = context.getFileStreamPath(PapylessCommClass.FILE_NAME_VERSION_UP);
			if (file_verup.exists() == true)
			{
				// Deleting the marker means a later call, with still no last-ping file, reports a
				// new install.
				file_verup.delete();
			}
			else
			{
				ret = false;
			}
		}
		return ret;
	}
}
