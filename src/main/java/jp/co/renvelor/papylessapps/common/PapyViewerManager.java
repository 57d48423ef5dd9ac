/*
 * Decides whether a book may be opened and, if it may, starts the matching viewer activity. An
 * epub or epubx book that is still downloading is refused with a centred toast. Otherwise the
 * rental end time in seconds is compared with the current time, and 9999 is treated as no limit.
 * An expired book shows a toast with its end date formatted from its digits. A readable book goes
 * to the image viewer unless its extension is epub or epubx; those go to the MCC viewer with the
 * product id and registration date. The return value tells whether a viewer was started.
 */
package jp.co.renvelor.papylessapps.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.viewer.image.ImageViewerActivity;
import jp.co.renvelor.papylessapps.viewer.mcc.MCCViewerActivity;

/**
 * ViewerManager<br>
 * Viewerとのブリッジを行う<br>
 */
public class PapyViewerManager extends Activity
{
	private static final String TAG = PapyViewerManager.class.getSimpleName();

	/**
	 * papylessリソースを読み込む<br>
	 * 
	 * @param context
	 *            ActivityContext
	 * @param book_data
	 *            書籍データ
	 * @return viewer起動/true、viewerが起動しない/false
	 */
	public boolean startViewer(Context context, BookData book_data)
	{
		boolean viewer_enable = false;

		// ダウンロード完了チェック
		PapyDataManager papy_data_manager = new PapyDataManager();
		// The download check blocks only epub and epubx books; other extensions go on to the
		// expiry check whatever their download state.
		if (papy_data_manager.checkDLEnd(context, book_data.getPrdID()) == false
				&& (book_data.getExt().equals("epubx") || book_data.getExt().equals("epub")))
		{
			// まだダウンロード中なのでViewerは起動しない
			Toast toast = Toast.makeText(context,
					context.getString(R.string.pg_viewer_manager_now_dl), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			return viewer_enable;
		}

		// 閲覧期限切れチェック
		long end_time = book_data.getRentalEndTime2();
		// The end time is in seconds, so the millisecond clock is divided by 1000; a book whose
		// end equals the current second is still readable.
		long now_time = (System.currentTimeMillis() / 1000);

		Log.d(TAG, "limit_time:" + end_time);
		if (end_time == 9999L || now_time <= end_time)
		{
			// 閲覧可能
			viewer_enable = true;
		}
		else
		{
			// ログを残す
			Log.d(TAG, "limit over:" + now_time + ">" + end_time);
			// 閲覧不能
			// 期限を表示する
			String rental_end_ymdhis = book_data.getRentalEndYmdHisDevString();
			// The first twelve characters are read as year, month, day, hour and minute to give
			// "yyyy/MM/dd HH:mm"; a shorter string shows the unknown-limit text instead.
			if (rental_end_ymdhis.length() >= 12)
			{
				rental_end_ymdhis = rental_end_ymdhis.substring(0, 4) + "/"
						+ rental_end_ymdhis.substring(4, 6) + "/"
						+ rental_end_ymdhis.substring(6, 8) + " "
						+ rental_end_ymdhis.substring(8, 10) + ":"
						+ rental_end_ymdhis.substring(10, 12);
			}
			else
			{
				rental_end_ymdhis = context.getString(R.string.com_limit_unknown);
			}
			Toast toast = Toast.makeText(context,
					context.getString(R.string.pg_dialog_limit_over3, rental_end_ymdhis),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		Intent i_view = null;

		if (viewer_enable)
		{
			if (book_data.getExt().equals("epub") != true
					&& book_data.getExt().equals("epubx") != true)
			{
				i_view = new Intent(context, ImageViewerActivity.class);
				i_view.putExtra("prd_id", book_data.getPrdID());
			}
			else
			{
				// epub/epubx用Viewer
				i_view = new Intent(context, MCCViewerActivity.class);
				i_view.putExtra(MCCViewerActivity.MCC_VIEWER_INTENT_KEY_VERSION, book_data.getRegistDate());
				i_view.putExtra(MCCViewerActivity.MCC_VIEWER_INTENT_KEY_PRD_ID, book_data.getPrdID());
			}
		}

		// viewerの起動
		if (i_view != null)
		{
			// スタックを全て削除してスタートする(FLAG_ACTIVITY_CLEAR_TOP)
			i_view.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// setFlags replaces any earlier flags; with CLEAR_TOP, if this viewer activity is
			// already in the task, the activities above it are finished before it gets the intent.
			context.startActivity(i_view);
		}

		return viewer_enable;
	}
}
