/*
 * Delegates shelf renaming and reordering to a PapyDBAdapter that the caller passes in, and turns
 * the first row of a query cursor into a BookData or a LoginSetting. Both converters read at most
 * one row: each calls moveToNext once, builds the object and breaks, so the cursor is left past
 * that row and the result is null when no row remains. The caller keeps ownership of the cursor
 * and of closing it.
 */
package jp.co.renvelor.papylessapps.data.sqlite;

import android.content.Context;
import android.database.Cursor;

import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.setting.LoginSetting;
import jp.co.renvelor.papylessapps.setting.PapyLoginSettingManager;

public class PapyDBManager {

	public PapyDBManager() {
	}

	/**
	 * Pure pass-through: the boolean is whatever the adapter returns, and this class keeps no
	 * state of its own.
	 */
	public boolean updateShelfName(PapyDBAdapter db_adapter, int shelf_id,
			String shelf_name) {
		return db_adapter.updateShelfName(shelf_id, shelf_name);
	}

	public boolean upShelfOrder(PapyDBAdapter db_adapter, int shelf_no) {
		return db_adapter.upShelfOrder(shelf_no);
	}

	public boolean downShelfOrder(PapyDBAdapter db_adapter, int shelf_no) {
		return db_adapter.downShelfOrder(shelf_no);
	}

	/**
	 * Reads columns by fixed position, so the query must select them in this order: 0 product id,
	 * 1 title, 2 ext, 3 openlr, 4 page_max, 5 description, 6 regist_date, 7 update_date, 8 new
	 * flag, 9 user id, 10 rental_end.
	 */
	public static BookData convertCursorToBookData(Cursor mBookCursor) {

		BookData book_data = null;
		String tmp_prd_id;
		String title;
		String ext;
		String regist_date;
		String description;
		String update_date;
		String rental_end;
		String user_id;
		int openlr;
		int page_max;
		boolean flg_new;
		int new_int;

		while (mBookCursor.moveToNext()) {

			tmp_prd_id = mBookCursor.getString(0);
			title = mBookCursor.getString(1);
			ext = mBookCursor.getString(2);
			openlr = mBookCursor.getInt(3);
			page_max = mBookCursor.getInt(4);
			description = mBookCursor.getString(5);
			regist_date = mBookCursor.getString(6);
			update_date = mBookCursor.getString(7);
			rental_end = mBookCursor.getString(10);
			new_int = mBookCursor.getInt(8);
			flg_new = false;
			// Only the stored value 1 counts as new; 0 or any other integer gives false.
			if (new_int == 1) {
				flg_new = true;
			}
			user_id = mBookCursor.getString(9);

			book_data = new BookData(tmp_prd_id, title, ext, openlr, page_max,
					description, regist_date, update_date, flg_new, user_id,
					rental_end);

			// Leaves after the first row, so extra rows in the cursor are ignored.
			break;
		}

		return book_data;
	}

	/**
	 * Unlike the book converter, column positions come from the adapter's USER_NO_* constants, so
	 * it follows whatever order those constants define.
	 */
	public static LoginSetting convertCursorToLoginSetting(Context context,
			Cursor mUserCursor) {

		LoginSetting login_setting = null;

		String mail;
		String pass;
		String key;
		boolean flg_save_mail;
		boolean flg_save_pass;
		int mail_save;
		int pass_save;

		while (mUserCursor.moveToNext()) {

			mail = mUserCursor.getString(PapyDBAdapter.USER_NO_MAIL);
			pass = mUserCursor.getString(PapyDBAdapter.USER_NO_PASS);
			key = mUserCursor.getString(PapyDBAdapter.USER_NO_KEY);

			mail_save = mUserCursor.getInt(PapyDBAdapter.USER_NO_MAIL_SAVE);
			flg_save_mail = false;
			// As with the book flag, only exactly 1 turns a save flag on.
			if (mail_save == 1) {
				flg_save_mail = true;
			}
			pass_save = mUserCursor.getInt(PapyDBAdapter.USER_NO_PASS_SAVE);
			flg_save_pass = false;
			if (pass_save == 1) {
				flg_save_pass = true;
			}

			login_setting = PapyLoginSettingManager.makeLoginSetting(context,
					mail, pass, key, flg_save_mail, flg_save_pass);

			break;
		}

		return login_setting;
	}
}
