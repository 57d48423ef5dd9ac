/*
 * Stores a PapyUserData in a private file as two key=value lines and reads it back. The loader
 * matches lines by key prefix and keeps the last non-empty value for each key. When the file does
 * not exist yet, it creates a user with an empty user id and a new UUID, writes it with
 * saveUserData, and returns it. A read failure returns null rather than a partly filled object.
 * The generated UUID is the current UNIX time in hex joined to a random UUID.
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
import java.util.UUID;

/**
 * ユーザデータ関係操作マネージャ<br>
 * UUIDと最後にログインしたユーザIDをファイルで管理する。<br>
 */
public class PapyUserDataManager
{
	private static final String TAG = PapyUserDataManager.class.getSimpleName();

	// ファイル名と項目名
	private final static String FILE_NAME_USER_DATA = "papy_user_data"; // ユーザデータファイル名
	/**
	 * Keys are matched with a trailing "=" as line prefixes, so a file line reads like "uuid=...".
	 */
	private final static String COL_NAME_UUID = "uuid";
	private final static String COL_NAME_LATEST_USERID = "l_usr_id";

	/**
	 * 保存された情報からユーザデータを返す
	 * 
	 * @param mContext
	 * @return ユーザデータ情報
	 */
	public static PapyUserData getUserData(Context mContext)
	{
		PapyUserData user_data = new PapyUserData();

		try
		{
			File file = mContext.getFileStreamPath(FILE_NAME_USER_DATA);
			if (file.exists() == true)
			{
				// ファイルから取得
				InputStream in = mContext.openFileInput(FILE_NAME_USER_DATA);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

				String tmp_line; // 最新行
				while ((tmp_line = reader.readLine()) != null)
				{
					if (tmp_line.length() < 1)
					{
						continue; // 空行は読み飛ばす
					}

					tmp_line.trim();

					// UUID
					if (tmp_line.startsWith(COL_NAME_UUID + "="))
					{
						int index = (COL_NAME_UUID + "=").length();
						String tmp_uuid = tmp_line.substring(index);
						// Empty values are ignored, which keeps the default or a value from an
						// earlier line.
						if (tmp_uuid.length() > 0) // データがセットされていれば格納する(＝上書きする)
						{
							user_data.setUUID(tmp_uuid);
						}
					}
					// 最後にログインしていたユーザID
					else if (tmp_line.startsWith(COL_NAME_LATEST_USERID + "="))
					{
						// For "l_usr_id=15" the prefix length is 9 and substring gives "15".
						int index = (COL_NAME_LATEST_USERID + "=").length();
						String tmp_latest_userid = tmp_line.substring(index);
						if (tmp_latest_userid.length() > 0)
						{
							user_data.setLatestUserID(tmp_latest_userid);
						}
					}
				}
				in.close();

			}
			else
			{ // papy_user_dataファイルが無い: 初めてゲット動作を行う場合
				// The empty id is written as "0" because saveUserData writes the result of
				// getLatestUserID.
				user_data.setLatestUserID("");
				user_data.setUUID(makeUUID());
				// 生成したユーザデータをファイルへ保存する
				PapyUserDataManager.saveUserData(mContext, user_data);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			// Null signals a failed read; a failed save in the new-file branch is not reported
			// here, since saveUserData returns false instead of throwing.
			user_data = null;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			user_data = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			user_data = null;
		}
		return user_data;
	}

	/**
	 * ユーザ情報をファイル保存する<br>
	 * overwrite only
	 * 
	 * @param mContext
	 * @param user_data
	 * @return false：保存失敗、true：保存成功
	 */
	public static boolean saveUserData(Context mContext, PapyUserData user_data)
	{
		boolean ret_bool = false;

		// A null argument writes nothing and returns false.
		if (user_data != null) // ユーザデータが存在する
		{
			try
			{
				// MODE_PRIVATE truncates, so each save replaces the whole file with exactly the
				// two key lines.
				FileOutputStream fos = mContext.openFileOutput(FILE_NAME_USER_DATA, Context.MODE_PRIVATE);
				PrintWriter out = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
				// ファイルに保存する
				String tmp_out = "";
				// UUID
				tmp_out = tmp_out + COL_NAME_UUID + "=" + user_data.getUUID() + "\n";
				tmp_out = tmp_out + COL_NAME_LATEST_USERID + "=" + user_data.getLatestUserID() + "\n";
				out.print(tmp_out);
				out.close();
				fos.close();

				ret_bool = true;
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "saveUserData:FileOutputStream error");
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, "saveUserData:OutputStreamWriter error");
				e.printStackTrace();
			}
			catch (IOException e)
			{
				Log.e(TAG, "saveUserData:FileOutputStream close error");
				e.printStackTrace();
			}
		}
		return ret_bool;
	}

	/**
	 * UUIDを生成して返す
	 * 
	 * @return UNIX時刻(16進)とランダムUUIDを連結した文字列
	 */
	public static String makeUUID()
	{
		// toHexString gives unpadded lowercase hex, so the length of the prefix before "-" depends
		// on the time value.
		int unix_time = PapylessCommClass.getIntUNIXTIME();
		return Integer.toHexString(unix_time) + "-" + UUID.randomUUID().toString();
	}

}
