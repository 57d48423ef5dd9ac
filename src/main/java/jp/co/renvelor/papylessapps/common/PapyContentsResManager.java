/*
 * Finds and measures a product's content files in the app's private file storage. Each file is
 * named as the product id plus an extension. The existence check turns a resource type into that
 * file name, and the other methods call it before opening anything. The index reader splits the
 * index file into lines, and the index-based size adds up the third comma field of those lines.
 * The file size method picks the first file present among epubx, res and epub and reports its byte
 * count. No state is kept between calls, so each call reads storage again.
 */
package jp.co.renvelor.papylessapps.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PapyContentsResManager
{
	private static final String TAG = PapyContentsResManager.class
			.getSimpleName();

	/**
	 * papyリソース Exists処理
	 * 
	 * @param res_type
	 *            idx/res/jpg/epub/epubx
	 * @param prd_id
	 *            コンテンツID
	 * @return ファイルの有無/true/false
	 */
	public boolean papyResIsExists(Context context, String res_type,
			String prd_id)
	{
		boolean file_exist = false;
		String file_name = prd_id + ".idx";
		// Any type outside the five listed returns false before storage is touched; every other
		// branch replaces the ".idx" default above.
		if (res_type.equals("idx"))
		{
			file_name = prd_id + ".idx";
		}
		else if (res_type.equals("res"))
		{
			file_name = prd_id + ".res";
		}
		else if (res_type.equals("jpg"))
		{
			file_name = prd_id + ".jpg";
		}
		else if (res_type.equals("epub"))
		{
			file_name = prd_id + ".epub";
		}
		else if (res_type.equals("epubx"))
		{
			file_name = prd_id + ".epubx";
		}
		else
		{
			return false;
		}

		// getFileStreamPath resolves the name inside the app's private files directory, which is
		// where openFileInput reads, so a true result refers to the same file a later open looks
		// for.
		File indexFile = context.getFileStreamPath(file_name);
		if (indexFile.exists())
		{
			Log.d(TAG, "papyResIsExists:file_exists");
			file_exist = true;
		}
		else
		{
			Log.d(TAG, "papyResIsExists:file is not exists");
		}

		return file_exist;
	}

	/**
	 * indexファイルの内容を行ごとに分割して返す
	 * 
	 * @param prd_id
	 *            ContentsID
	 * @return index整形文字列
	 */
	public String[] getIndexFileData(Context context, String prd_id)
	{
		String[] ar_index_str = null; // index整形文字列

		// indexファイルが存在すれば読み込みを行う
		if (papyResIsExists(context, "idx", prd_id) == true)
		{
			// The name is built again here because the existence check returns only a boolean;
			// this block runs only for the idx type.
			String file_name = prd_id + ".idx";
			File indexFile = context.getFileStreamPath(file_name);
			if (indexFile.exists()) // indexファイルが存在していれば
			{
				Log.d(TAG, "index file is existst.");
				InputStream in = null;
				try
				{
					in = context.openFileInput(file_name);

					// 全バイトを読み込み、byte[]にセット
					byte[] resultBytes = new byte[in.available()];
					// The buffer is sized from available() before the read, and the whole buffer
					// is then split as text.
					in.read(resultBytes);
					// 実変換処理
					ar_index_str = new String(resultBytes).split("\n"); // 改行区切りでindexファイルをバラバラにする。

					// リソース解放
					if (in != null)
					{
						in.close();
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Log.e(TAG, "index file is not existst.");
			}
		}

		// Null means the index file is absent or reading it failed, and callers treat null as no
		// index.
		return ar_index_str;
	}

	/**
	 * indexデータからres/jpgファイルのサイズを算出する
	 * 
	 * @param prd_id
	 *            ContentsID
	 * @return 合計サイズ、indexデータが無い場合は-1
	 */
	public int getResFileSizeFromIdxdata(Context context, String prd_id)
	{
		int total_size = 0;

		String[] ar_index_str = getIndexFileData(context, prd_id);
		if (ar_index_str == null)
		{
			// -1 marks a missing index, while an index whose lines all have fewer than three
			// fields gives 0.
			total_size = -1;
		}
		else
		{
			for (int i = 0; i < ar_index_str.length; i++)
			{
				String[] tmp_str_ar = ar_index_str[i].split(",");
				// Lines with fewer than three fields, such as an empty last line after a final
				// newline, are skipped; a line "3,1200,5400" adds 5400 to the total.
				if (tmp_str_ar.length >= 3)
				{
					int page_size = Integer.parseInt(tmp_str_ar[2]);
					total_size = total_size + page_size;
				}
			}
		}
		return total_size;
	}

	/**
	 * epubx/res/epubファイルのサイズを算出する
	 * 
	 * @param context
	 * @param prd_id
	 *            ContentsID
	 * @return ファイルサイズ、ファイルが無い場合は-1
	 */
	public int getResFileSize(Context context, String prd_id)
	{
		int res_file_size = 0;
		String file_type = "";
		// The order of checks sets precedence, so when both an epubx and a res file exist, only
		// the epubx file is measured.
		if (papyResIsExists(context, "epubx", prd_id) == true)
		{
			file_type = "epubx";
			Log.d(TAG, "getResFileSize:file type is epubx." + prd_id);
		}
		else if (papyResIsExists(context, "res", prd_id) == true)
		{
			file_type = "res";
			Log.d(TAG, "getResFileSize:file type is res." + prd_id);
		}
		else if (papyResIsExists(context, "epub", prd_id) == true)
		{
			file_type = "epub";
			Log.d(TAG, "getResFileSize:file type is epubxepub." + prd_id);
		}
		else
		{
			Log.e(TAG, "getResFileSize:file is not existst." + prd_id);
			return -1;
		}

		String file_name = prd_id + "." + file_type;

		InputStream in = null;
		try
		{
			in = context.openFileInput(file_name);
			// サイズ取得
			res_file_size = in.available();

			// リソース解放
			if (in != null)
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// An IO error leaves 0 here, which differs from the -1 returned when none of the three
		// files exists.
		return res_file_size;

	}

}
