/*
 * Holds the device UUID and the last logged-in user id as strings, and builds a URL-encoded token
 * from that id and the current clock. The token joins the millisecond part padded to three digits,
 * the numeric user id and the HHmm time. Each digit is then swapped for a letter before Base64 and
 * URL encoding. getLatestUserID turns an empty id into "0", which the token builder reads as no
 * user and answers with an empty string.
 */
package jp.co.renvelor.papylessapps.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

public class PapyUserData
{
	private static final String TAG = PapyUserData.class.getSimpleName();

	private String papy_uuid = "";
	/**
	 * Starts as "0", so a new object reports no user until setLatestUserID is called.
	 */
	private String latest_user_id = "0";

	/*
	 * UUIDの値をセット
	 */
	public void setUUID(String _papy_uuid)
	{
		papy_uuid = _papy_uuid;
	}

	/*
	 * UUIDの値をゲット
	 */
	public String getUUID()
	{
		return papy_uuid;
	}

	/*
	 * 最後にログインしたユーザIDセット
	 */
	public void setLatestUserID(String _latest_user_id)
	{
		latest_user_id = _latest_user_id;
	}

	/*
	 * 最後にログインしたユーザIDゲット
	 */
	public String getLatestUserID()
	{
		if (latest_user_id.length() < 1)
		{
			return "0"; // ユーザIDがセットされていなければ 0 を返す
		}

		return latest_user_id;
	}

	/*
	 * 最終に利用したユーザID＋生成時刻を変換し、Base64化とURLエンコードをした値を返す
	 */
	public String getUserIDHashURL_Enc()
	{
		String base64_enc = "";

		/*
		 * 利用するユーザID(Integer)と時刻による変化分(時分、ミリ秒)を文字列として連結し、
		 * 数字を英字に置き換えたうえでBase64エンコード、URLエンコードする
		 */
		int int_user_id = Integer.parseInt(this.getLatestUserID());
		if (int_user_id < 1) // 利用中ユーザID情報が存在しない
		{
			return "";
		}

		long currentTimeMillis = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTimeMillis);
		int hour = calendar.get(Calendar.HOUR_OF_DAY); // 0～23
		int minute = calendar.get(Calendar.MINUTE); // 0～59
		String hour_min_str = String.format("%02d%02d", hour, minute);
		int millisecond = calendar.get(Calendar.MILLISECOND);
		String str_millisecond = String.valueOf(millisecond); // 0～999ミリ秒
		// Pads on the right, so 7 ms becomes "700" and 45 ms becomes "450".
		if (str_millisecond.length() > 3)
		{
			str_millisecond = str_millisecond.substring(0, 3);
		}
		else if (str_millisecond.length() == 2)
		{
			str_millisecond = str_millisecond + "0";
		}
		else if (str_millisecond.length() == 1)
		{
			str_millisecond = str_millisecond + "00";
		}

		// For 7 ms, user 42 and 09:05 this gives "700" + "42" + "0905" = "700420905" before letter
		// substitution.
		String seed_str_0 = str_millisecond + int_user_id + hour_min_str;
		String seed_str = this.replace_int_abc(seed_str_0);
		// Base64.DEFAULT ends the output with a line break, which the URL encoding below turns
		// into %0A, along with any "+", "/" or "=".
		base64_enc = Base64.encodeToString(seed_str.getBytes(), Base64.DEFAULT);

		try
		{
			base64_enc = URLEncoder.encode(base64_enc, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			base64_enc = "";
		}

		return base64_enc;
	}

	/*
	 * 数字を英字に置き換える 0=f, 1=p, 2=g, 3=m, 4=t, 5=c, 6=u, 7=b, 8=a, 9=k
	 */
	private String replace_int_abc(String input_str)
	{
		input_str = input_str.replaceAll("0", "f");
		input_str = input_str.replaceAll("1", "p");
		input_str = input_str.replaceAll("2", "g");
		input_str = input_str.replaceAll("3", "m");
		input_str = input_str.replaceAll("4", "t");
		input_str = input_str.replaceAll("5", "c");
		input_str = input_str.replaceAll("6", "u");
		input_str = input_str.replaceAll("7", "b");
		input_str = input_str.replaceAll("8", "a");
		input_str = input_str.replaceAll("9", "k");
		return input_str;
	}

}
