package jp.co.renvelor.papylessapps.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

/**
 * Bitmap画像生成を行う。
 */
public class ImageFactory
{
	private static final String TAG = ImageFactory.class.getSimpleName();

	/**
	 * Bitmap画像生成を行う
	 * 
	 * @param papy_data
	 *            リソースデータ
	 * @param ar_index_str
	 *            indexファイルデータ
	 * @param page
	 *            作成するページ
	 * @return bitmap作成したbitmap
	 */
	public static Bitmap createBitmapImage(byte[] papy_data, String[] ar_index_str, int page)
	{
		// index_settingから指定ページの画像データを取得する。ページ,先頭位置,データサイズの順で格納される。
		String[] ar_index_data = getImageIndexData(ar_index_str, page);
		if (ar_index_data == null)
		{
			return null; // 指定ページのindexデータが無い場合は作成失敗
		}
		
		// 画像のデータサイズと、リソースファイルでのオフセットを取得する
		int start_pos = Integer.parseInt(ar_index_data[1]);
		// Each index line is "page,offset,length". For example, "3,10240,5120" decodes page 3 from
		// bytes 10240 to 15359 of papy_data.
		int length = Integer.parseInt(ar_index_data[2]);
		
		// 画像を作成する
		Bitmap bitmap = createImage(papy_data, start_pos, length);
		return bitmap;
	}

	/**
	 * 画像を生成する。
	 * 画像データサイズ等はindexファイルから取得する
	 * 
	 * @param papy_data
	 *            リソースデータ
	 * @param offset
	 *            画像データの先頭位置
	 * @param len
	 *            画像データサイズ
	 * @return 生成した画像
	 */
	public static Bitmap createImage(byte[] papy_data, int offset, int len)
	{
		Bitmap bitmap = null;
		try
		{
			// Any Throwable, including OutOfMemoryError, is swallowed. The caller gets null, the
			// same result as undecodable bytes.
			bitmap = BitmapFactory.decodeByteArray(papy_data, offset, len);
		}
		catch (Throwable tx)
		{
			// Out of memory error
		}

		return bitmap;
	}

	/**
	 * 指定ページのindexデータを取得する
	 * 
	 * @param ar_index_str
	 *            indexファイルの配列
	 * @param page
	 *            指定ページ
	 * @return 指定ページのindexデータ(ページ,先頭位置,長さ)
	 */
	public static String[] getImageIndexData(String[] ar_index_str, int page)
	{
		// Pages are 1-based, so page N is read from line N-1. If that line names a different page,
		// null is returned.
		String[] ar_data = ar_index_str[page - 1].split(",");
		int chk_page = Integer.parseInt(ar_data[0]); // 取得結果のページ
		if (chk_page != page)
		{
			ar_data = null; // 取得結果のページと、指定ページが異なる場合、作成に失敗すると判断しnullを返す
		}

		return ar_data;
	}

	/**
	 * 二つのBitmapを結合して返す
	 * 
	 * @param bitmap1
	 *            左側画像
	 * @param bitmap2
	 *            右側画像
	 * @return new_bitmap 結合後画像 見開き表示用
	 */
	public static Bitmap composeBitmapImageHorizon(Bitmap bitmap1, Bitmap bitmap2)
	{
		int width;
		int height;

		// 現在のサイズを取得(bitmap1&2のサイズが異なる場合もあるため)
		int width1 = bitmap1.getWidth();
		int height1 = bitmap1.getHeight();
		int width2 = bitmap2.getWidth();
		int height2 = bitmap2.getHeight();

		// 両ページの中央にそれぞれ描画させたいので画像サイズを統一する
		int max_width = Math.max(width1, width2);
		int max_height = Math.max(height1, height2);
		Log.d(TAG, "max_size=" + max_width + ", " + max_height);

		// 新しくbitmapを宣言して合成画像をセットする
		width = max_width * 2;
		height = max_height;

		// 画像の大きさを決めてbitmapを生成
		Bitmap new_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

		Canvas offScreen = new Canvas(new_bitmap);
		// Example: widths 600 and 400 give a 1200-wide canvas. The right image is drawn at x = 600
		// + 100 = 700. With heights 800 and 900, the left image is drawn at y = 50.
		int draw_w_1 = (max_width - width1) / 2;
		int draw_h_1 = (max_height - height1) / 2;
		int draw_w_2 = max_width + (max_width - width2) / 2;
		int draw_h_2 = (max_height - height2) / 2;
		offScreen.drawBitmap(bitmap1, draw_w_1, draw_h_1, null); // 中央ぞろえで表示
		offScreen.drawBitmap(bitmap2, draw_w_2, draw_h_2, null); // 中央ぞろえで表示

		return new_bitmap;
	}
}
