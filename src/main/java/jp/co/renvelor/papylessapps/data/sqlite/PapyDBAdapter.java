/*
 * Stores the reader app's shelves, books, the book order on each shelf and one saved login record
 * in a local SQLite database, and returns them as Cursors, maps and boolean results. Callers
 * construct the adapter, call open() so the shared db handle is set, run queries and updates, then
 * call close(). Shelf order lives in a sort-number column, which resortBookshelfOrder renumbers
 * after inserts, deletes and moves. Each shelf's books sit in one relation row as a
 * comma-terminated list of book ids, so adding, moving and deleting books all read that string,
 * edit it and write it back. The inner helper builds the schema with two default shelves and a
 * user row whose _id is 1, and migrates version 1 databases.
 */
package jp.co.renvelor.papylessapps.data.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.setting.LoginSetting;
import jp.co.renvelor.papylessapps.setting.PapyLoginSettingManager;

/**
 * SQLiteのDB管理のクラス.
 *
 */
@SuppressLint("SimpleDateFormat")
public class PapyDBAdapter {

	/** DBファイル名 */
	private static final String DB_NAME = "papyappdb";
	/** DBバージョン */
	private static final int DB_VERSION = 2;
	/** 書棚データテーブル名 */
	private static final String SHELF_TABLE_NAME = "t_shelf";
	/** 書棚データテーブル_PK */
	protected static final String SHELF_COL_ID = "_id";
	/** 書棚データテーブル_棚名 */
	protected static final String SHELF_COL_NAME = "s_name";
	/** 書棚データテーブル_登録日 */
	protected static final String SHELF_COL_REGIST_DATE = "s_regist_date";
	/** 書棚データテーブル_ソートナンバー */
	protected static final String SHELF_COL_SORT_NO = "s_sort_no";
	
	/** 書棚データカラム番号_ID*/
	private static final int SHELF_NO_ID = 0;
	/** 書棚データカラム番号_棚名 */
	private static final int SHELF_NO_NAME = 1;
	/** 書棚データカラム番号_登録日 */
	private static final int SHELF_NO_REGIST_DATE = 2;
	/** 書棚データカラム番号_ソートNo */
	private static final int SHELF_NO_SORTNO = 3;
	
	/** 作品データテーブル名 */
	private static final String BOOK_TABLE_NAME = "t_book";
	/** 作品データテーブル_PK 商品(作品)ID */
	protected static final String BOOK_COL_ID = "_id";
	/** 作品データテーブル_タイトル */
	protected static final String BOOK_COL_TITLE = "b_title";
	/** 作品データテーブル_拡張子 */
	protected static final String BOOK_COL_EXT = "b_ext";
	/** 作品データテーブル_オープンLR */
	protected static final String BOOK_COL_OPENLR = "b_openlr";
	/** 作品データテーブル_最大ページ */
	protected static final String BOOK_COL_MAXPAGE = "b_max_page";
	/** 作品データテーブル_説明 */
	protected static final String BOOK_COL_DESCRIPTION = "b_description";
	/** 作品データテーブル_登録日 */
	protected static final String BOOK_COL_REGIST_DATE = "b_regist_date";
	/** 作品データテーブル_更新日 */
	protected static final String BOOK_COL_UPDATE_DATE = "b_update_date";
	/* ** 作品データテーブル_新着フラグ */
	protected static final String BOOK_COL_NEW = "b_new";
	/* ** 作品データテーブル_ユーザーID */
	protected static final String BOOK_COL_UID = "b_user_id";
	/* ** 作品データテーブル_レンタル終了日 */
	protected static final String BOOK_COL_RENTAL_END = "b_rental_end";
	
	/** 作品データカラム番号_ID*/
	public static final int BOOK_NO_ID = 0;
	/** 作品データカラム番号_タイトル*/
	public static final int BOOK_NO_TITLE = 1;
	/** 作品データカラム番号_拡張子 */
	public static final int BOOK_NO_EXT = 2;
	/** 作品データカラム番号_オープンLR */
	public static final int BOOK_NO_OPENLR = 3;
	/** 作品データカラム番号_最大ページ */
	public static final int BOOK_NO_MAX_PAGE = 4;
	/** 作品データカラム番号_説明 */
	public static final int BOOK_NO_DESCRIPTION = 5;
	/** 作品データカラム番号_登録日 */
	public static final int BOOK_NO_REGIST_DATE = 6;
	/** 作品データカラム番号_更新日 */
	public static final int BOOK_NO_UPDATE_DATE = 7;
	/** 作品データカラム番号_新着フラグ */
	public static final int BOOK_NO_NEW = 8;
	/** 作品データカラム番号_ユーザーID */
	public static final int BOOK_NO_UID = 9;
	/** 作品データカラム番号_レンタル終了日 */
	public static final int BOOK_NO_RENTAL_END = 10;
	
	
	//書棚作品関連のテーブル
	/** 書棚作品関連のテーブル名 */
	private static final String RELATION_TABLE_NAME = "t_book_relation";
	/** 書棚作品関連のテーブル_PK 書棚ID */
	private static final String RELATION_COL_SHELFNO = "_id";
	/** 書棚作品関連のテーブル_表示順商品リスト */
	private static final String RELATION_COL_ORDER_LIST = "r_order_list";
	
	/** 書棚作品関連のカラム番号_書棚ID */
	public static final int RELATION_NO_SHELFNO = 0;
	/** 書棚作品関連のカラム番号_表示順商品リスト */
	public static final int RELATION_NO_ORDER_LIST = 1;
	
	
	/** ユーザーデータテーブル名 */
	private static final String USER_TABLE_NAME = "t_user";
	/** ユーザーデータテーブル_PK ユーザーID */
	protected static final String USER_COL_ID = "_id";
	/** ユーザーデータテーブル_メールアドレス */
	protected static final String USER_COL_MAIL = "mail";
	/** ユーザーデータテーブル_パスワード */
	protected static final String USER_COL_PASS = "pass";
	/** ユーザーデータテーブル_キー */
	protected static final String USER_COL_KEY = "key";
	/** ユーザーデータテーブル_ユーザーID保存 */
	protected static final String USER_COL_MAIL_SAVE = "mail_save";
	/** ユーザーデータテーブル_パスワード保存  */
	protected static final String USER_COL_PASS_SAVE = "pass_save";
	
	/** ユーザーデータカラム番号_ID*/
	public static final int USER_NO_ID = 0;
	/** ユーザーデータカラム番号_メールアドレス*/
	public static final int USER_NO_MAIL = 1;
	/** ユーザーデータカラム番号_パスワード*/
	public static final int USER_NO_PASS = 2;
	/** ユーザーデータカラム番号_キー*/
	public static final int USER_NO_KEY = 3;
	/** ユーザーデータカラム番号_ユーザーID保存*/
	public static final int USER_NO_MAIL_SAVE = 4;
	/** ユーザーデータカラム番号_パスワード保存*/
	public static final int USER_NO_PASS_SAVE = 5;
	
	
	/** DBヘルパー */
	private PapyDBHelper dbHelper;
	/** DB */
	protected SQLiteDatabase db;
	/** 日付フォーマット指定 */
	private SimpleDateFormat dateFormat;
	/** デバッグ用タグ */
	private static final String TAG = PapyDBAdapter.class.getSimpleName();
	
	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 */
	public PapyDBAdapter(Context context) {
		// The helper only records the context and opens no file, so db stays null until open()
		// runs; every query method needs open() first.
		dbHelper = new PapyDBHelper(context);
		// This formatter makes the text stored in the registration-date columns. The helper's
		// onUpgrade also reads this field, so it must be assigned before open() can trigger an
		// upgrade.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * DBオープン.
	 * @return オープンしたDB
	 */
	public PapyDBAdapter open() {
		// On first use getWritableDatabase runs onCreate or onUpgrade when the file is missing or
		// at an older version. The returned handle is shared by every method below, and returning
		// this lets callers chain new PapyDBAdapter(context).open().
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * DBクローズ.
	 */
	public void close() {
		// Closing the helper closes the handle held in db, but the field keeps its reference, so
		// the adapter must be reopened before more queries.
		dbHelper.close();
	}
	
	
	/*******************************************************************
	 * ユーザー設定info
	 *******************************************************************/
	
	/**
	 * ユーザーデータの更新.
	 * @param mail メールアドレス
	 * @param pass パスワード
	 * @param key パスワード暗号化キー
	 * @param mail_save ユーザーID保存フラグ（１：保存ON）
	 * @param pass_save パスワード保存フラグ（１：保存ON）
	 * @return
	 */
	public boolean updateUserData(String mail, String pass, String key, int mail_save, int pass_save) {
		
		//ユーザーデータ設定
		ContentValues cv_user = new ContentValues(5);
		// All five columns are overwritten together, so a caller that wants to keep one value must
		// pass back what getUserData returned.
		cv_user.put(USER_COL_MAIL, mail);
		cv_user.put(USER_COL_PASS, pass);
		cv_user.put(USER_COL_KEY, key);
		cv_user.put(USER_COL_MAIL_SAVE, mail_save);
		cv_user.put(USER_COL_PASS_SAVE, pass_save);
		
		//SQL発行
		String where_str = USER_COL_ID + " = ?";
		// Only the single row with _id 1, created in onCreate or onUpgrade, is addressed. The
		// affected-row count is ignored, so true is returned even when no row matched.
		db.update(USER_TABLE_NAME, cv_user, where_str, new String[] {"1"});
		
		return true;
	}
	
	/**
	 * ユーザーデータの取得.
	 * @return
	 */
	public Cursor getUserData() {
		String[] columns = {USER_COL_ID,
				USER_COL_MAIL,
				USER_COL_PASS,
				USER_COL_KEY,
				USER_COL_MAIL_SAVE,
				USER_COL_PASS_SAVE};
	
		// The selection is fixed to _id 1, so the Cursor holds at most one row, with its columns
		// in the order the USER_NO_ constants index.
		String selection = USER_COL_ID + " = ?";
		Cursor c = db.query(USER_TABLE_NAME, columns, selection,
				new String[] {"1"}, null, null, null, null);
		return c;
	}
	
	
	

/*******************************************************************
 * 書棚info
 *******************************************************************/
	/**
	 * 書棚の登録.
	 * @param shelf_name 新規登録棚名
	 * @return 登録true
	 */
	public boolean setNewShelfData(String shelf_name) {
		// The status starts true and only changes when the name is rejected, so a caller sees true
		// whenever the insert was attempted.
		boolean flg_status = true;
		// An empty name is rejected without touching the database; a null name would throw a
		// NullPointerException here.
		if (shelf_name.length() < 1) {
			flg_status = false;
		} else {
			//現在の順番がおかしい場合は並び替える
			resortBookshelfOrder();
			
			ContentValues cv = new ContentValues(2);
			cv.put(SHELF_COL_NAME, shelf_name);
			cv.put(SHELF_COL_REGIST_DATE, dateFormat.format(new Date()));
			// After resortBookshelfOrder the existing shelves are numbered 0 to n-1, so the shelf
			// count n is the next free sort number. With three shelves sorted 0, 1, 2, the new
			// shelf gets 3 and is shown last.
			cv.put(SHELF_COL_SORT_NO, getShelfNum());
			db.insert(SHELF_TABLE_NAME, null, cv);
		}
		return flg_status;
	}
	
	/**
	 * 書棚の削除.
	 * 書棚に登録されている作品に関しては, 本棚(ID:1)に戻す.<br />
	 * ただし, 他の本棚にも登録されている場合は戻さない.<br /><br />
	 * 
	 * @param shelf_id 削除する書棚ID
	 * @return 削除に成功したらtrue
	 */
	public boolean deleteShelfData(int shelf_id) {
		Log.d(TAG, "deleteShelfData:" + shelf_id);
		
		boolean status_flg = true;
		// Shelf 1 is the first row that onCreate inserts into an autoincrement table, so it is the
		// main shelf that orphaned books fall back to. It and any lower id are refused.
		if (shelf_id <= 1) {
			Log.w(TAG, "shlf_id 1 can not delete.");
			status_flg = false;
		} else {
			//関連テーブルから棚のデータを読み込み
			Cursor shelf_cursor = getRelationsByShelfID(shelf_id);
			//棚にデータがある場合データ整理
			if (shelf_cursor != null && shelf_cursor.getCount() > 0) {
				// This cursor only served as an existence check; the list itself is read again
				// from the full relation map below.
				shelf_cursor.close();
				
				//削除対象棚に含まれる作品IDリスト作成
				HashMap<Integer, String> relation_hash = getAllRelationString();
				ArrayList<String> shelf_prd_arr = new ArrayList<String>(50);
				if (!relation_hash.containsKey(shelf_id)) {
					return false;
				}
				String order_list = relation_hash.get(shelf_id);
				// split drops the trailing empty piece, so the list "4,9," yields the ids "4" and
				// "9".
				String order_str_arr[] = order_list.split(",");
				for (int i = 0; i < order_str_arr.length; i++) {
					shelf_prd_arr.add(order_str_arr[i]);
				}
				
				//削除対象棚以外に含まれる作品IDリストの作成
				String other_shelf_contents = "";
				// The loop collects the lists of every shelf except the one being deleted, so
				// books that sit on other shelves can be told apart.
				for (Iterator<Integer> ite = relation_hash.keySet().iterator(); ite.hasNext();) {
					int tmp_shelf_id = ite.next();
					if (tmp_shelf_id != shelf_id) {
						String order_str = relation_hash.get(tmp_shelf_id);
						// Every stored list ends with a comma, so concatenating the other shelves'
						// lists gives one comma-separated string such as "3,5,9,". The order of
						// the pieces does not matter for the membership test below.
						other_shelf_contents = order_str + other_shelf_contents;
					}
				}
				
				//削除対象棚以外に含まれない作品IDは本棚に戻す、削除対象の棚から関連データを削除
				for (int i = 0; i < shelf_prd_arr.size(); i++) {
					String tmp_prd_id = shelf_prd_arr.get(i);
					// The leading comma lets the first id match, and matching ",id," on both sides
					// stops id 1 from matching inside 11. With other contents "3,5,", the id 5 is
					// found in ",3,5," and stays off the main shelf, while 4 is not found and is
					// added to shelf 1.
					if (("," + other_shelf_contents).indexOf("," + tmp_prd_id + ",") == -1) {
						Log.d(TAG, "back to shelf 0:prd_id=" + tmp_prd_id);
						//他の棚にない場合本棚へ
						setBookRelation(tmp_prd_id, 1, false);
					}
					Log.d(TAG, "shelf delete:prd_id=" + tmp_prd_id + "shelf_id=" + shelf_id);
					// Each id is removed from the deleted shelf's relation row one at a time.
					// Removing the last one deletes the row itself, so no relation data for the
					// shelf remains.
					dellBookRelation(tmp_prd_id, shelf_id);
				}
				
			} else {
				Log.d(TAG, "deleteShelfData:no book data.");
				shelf_cursor.close();
			}
			
			//棚データを削除
			int status = db.delete(SHELF_TABLE_NAME, SHELF_COL_ID + " = " + shelf_id, null);
			if (status > 0) {
				//現在の順番がおかしい場合は並び替える
				resortBookshelfOrder();
				status_flg = true;
			} else {
				status_flg = false;
			}
		}
		
		return status_flg;
	}
	
	/**
	 * 
	 * 関連棚作品リスト(shelfId, String[] prdIds)を取得する.
	 * @return
	 */
	public HashMap<Integer, String[]> getAllRelationData() {
		Log.d(TAG, "getAllRelationData");
		
		HashMap<Integer, String[]> relation_hash = new HashMap<Integer, String[]>();
		
		//全リレーション情報を取得する
		HashMap<Integer, String> relation_str_hash = getAllRelationString();
		// Null or empty lists are left out, so a shelf appears in the result only if its list has
		// at least one id.
		for (Iterator<Integer> i = relation_str_hash.keySet().iterator(); i.hasNext();) {
			int shelf_id = i.next();
			String order_str = relation_str_hash.get(shelf_id);
			if (order_str != null && order_str.length() > 0) {
				// For example, "12,7," becomes the array {"12","7"}, because split discards the
				// trailing empty string.
				String prd_list[] = order_str.split(",");
				if (prd_list != null) {
					relation_hash.put(shelf_id, prd_list);
				}
			}
		}
		return relation_hash;
	}
	
	/**
	 * 全てのリレーションデータを取得する
	 * 
	 * @return shelf_id, prd_cammaSepaStr
	 */
	private HashMap<Integer, String> getAllRelationString() {
		Log.d(TAG, "getAllRelationString");
		
		HashMap<Integer, String> relation_hash = new HashMap<Integer, String>();		
		
		//全リレーション情報を取得する
		Cursor mRelationCursor = getAllRelations();
		// This check only logs. An empty table is handled by the loop below running zero times,
		// which gives an empty map.
		if (mRelationCursor.getColumnCount() < 1) {
			Log.w(TAG, "getAllRelationString:No Relation Data...");
		}
		while(mRelationCursor.moveToNext()) {
			int shelf_id = mRelationCursor.getInt(RELATION_NO_SHELFNO);
			String order_list = mRelationCursor.getString(RELATION_NO_ORDER_LIST);
			Log.d(TAG, "relation=" + shelf_id + "," + order_list);
			// The shelf id is the relation table's primary key, so each shelf has one entry and
			// put never overwrites an earlier one.
			relation_hash.put(shelf_id, order_list);
		}
		mRelationCursor.close();
		return relation_hash;
	}
	
	
	/**
	 * DBより、登録されている全書棚情報を取得.
	 * @return 全書棚情報
	 */
	public Cursor getAllShelfs() {
		Log.d(TAG, "getAllShelfs");
		// Null columns and a null order return all columns in table order, which is why the
		// SHELF_NO_ indexes fit this cursor. Row order is not guaranteed.
		return db.query(SHELF_TABLE_NAME, null, null, null, null, null, null);
	}
	
	/**
	 * DBより、登録されている全書棚をソートして取得.
	 * @param flg_asc true:昇順
	 * @return 全書棚情報
	 */
	public Cursor getAllShelfsSortOrder(boolean flg_asc) {
		Log.d(TAG, "getAllShelfsSortOrder");
		if (flg_asc) {
			// Sorting by s_sort_no gives display order, so ascending puts the top shelf (sort
			// number 0) first.
			return db.query(SHELF_TABLE_NAME, null, null, null, null, null, SHELF_COL_SORT_NO + " asc");
		} else {
			return db.query(SHELF_TABLE_NAME, null, null, null, null, null, SHELF_COL_SORT_NO + " desc");
		}
	}
	
	
	/* ** 書棚数取得.
	 * @return 書棚数
	 */
	public int getShelfNum() {
		int num;
		Cursor c = getAllShelfs();
		// The count is read before the cursor is closed; a null cursor counts as zero shelves.
		if (c != null) {
			Log.d(TAG, "shelf num = " + c.getCount());
			num = c.getCount();
			c.close();
		} else {
			Log.e(TAG, "shelf count is null");
			num = 0;
		}
		return num;
	}


	/**
	 * 本棚の表示順を連番に再設定する.
	 * @return
	 */
	private boolean resortBookshelfOrder() {
		boolean status_flg = false;
		Cursor c = getAllShelfsSortOrder(true);
		if (c != null) {
			// order_no is the position in the ascending list, starting at 0, and each shelf whose
			// stored number differs is rewritten. Stored numbers 0, 1, 3, 4 become 0, 1, 2, 3 with
			// two updates.
			int order_no = 0;
			while (c.moveToNext()) {
				int tmp_shelf_no = c.getInt(SHELF_NO_ID);
				int tmp_sort_no = c.getInt(SHELF_NO_SORTNO);
				// A row with id 0 is not renumbered but still takes a position, so the shelves
				// after it are numbered from the next value.
				if (tmp_shelf_no == 0) {
					order_no += 1;
					continue;
				}
				if (order_no != tmp_sort_no) {
					Log.w(TAG, "resortBookshelfOrder" + tmp_shelf_no + "order is different:" + order_no + "!=" + tmp_sort_no);
					updateShelfOrder(tmp_shelf_no, order_no);
				}
				order_no += 1;
			}
			c.close();
			status_flg = true;
		}
		return status_flg;
	}

	
	/**
	 * 書棚を一つ上に上げる.
	 * @param shelf_no 書棚の順番(現在の表示場所) itemPosition + 1
	 * @return 変更終了でtrue
	 */
	public boolean upShelfOrder(int shelf_no) {
		boolean status_flg = false;
		// The value is matched against the _id column, so the shelf is found by its id. The query
		// returns at most one row because _id is the key.
		Cursor shelf_c = getShelfData(shelf_no);
		if (shelf_c != null) {
			shelf_c.moveToNext();
			int shelf_sort_no = shelf_c.getInt(SHELF_NO_SORTNO);
			shelf_c.close();
			// A shelf already at sort number 0 is at the top, so nothing changes and false is
			// returned.
			if (shelf_sort_no > 0) {
				Cursor c = getAllShelfsSortOrder(true);
				if (c != null) {
					
					// The loop swaps the two neighbours. With the target at 2 and another shelf at
					// 1, the target is written as 1 and the other as 2, and the renumbering that
					// follows keeps the sequence gapless.
					while (c.moveToNext()) {
						int tmp_shelf_no = c.getInt(SHELF_NO_ID);
						int tmp_sort_no = c.getInt(SHELF_NO_SORTNO);
						if (tmp_sort_no == shelf_sort_no) {
							Log.d(TAG, "nowshelf-1:" + tmp_shelf_no);
							//現在のシェルフを一つ上へ
							updateShelfOrder(tmp_shelf_no, tmp_sort_no - 1);
						} else if (tmp_sort_no == shelf_sort_no - 1) {
							Log.d(TAG, "shelf + 1:" + tmp_shelf_no);
							//一つ上のシェルフを一つ下へ
							updateShelfOrder(tmp_shelf_no, tmp_sort_no + 1);
						}
					}
					c.close();
					//現在の順番がおかしい場合は並び替える
					resortBookshelfOrder();
					status_flg = true;
				}
			}
		}
		return status_flg;
	}
	
	/**
	 * 書棚を一つ下に下げる.
	 * @param shelf_no 書棚の順番(現在の表示場所)
	 * @return 変更終了でtrue
	 */
	public boolean downShelfOrder(int shelf_no) {
		boolean status_flg = false;
		Cursor shelf_c = getShelfData(shelf_no);
		if (shelf_c != null) {
			shelf_c.moveToNext();
			int shelf_sort_no = shelf_c.getInt(SHELF_NO_SORTNO);
			shelf_c.close();
			// There is no bottom check here. Moving the last shelf from n-1 to n finds no
			// neighbour to swap, and the renumbering afterwards writes n-1 back, so the shelf
			// stays where it was.
			if (shelf_sort_no > 0) {
				Cursor c = getAllShelfsSortOrder(true);
				if (c != null) {
					
					while (c.moveToNext()) {
						int tmp_shelf_no = c.getInt(SHELF_NO_ID);
						int tmp_sort_no = c.getInt(SHELF_NO_SORTNO);
						// With the target at 1 and a shelf at 2, the target becomes 2 and the
						// neighbour becomes 1.
						if (tmp_sort_no == shelf_sort_no) {
							Log.d(TAG, "nowshelf+1:" + tmp_shelf_no);
							//現在のシェルフを一つ下へ
							updateShelfOrder(tmp_shelf_no, tmp_sort_no + 1);
						} else if (tmp_sort_no == shelf_sort_no + 1) {
							Log.d(TAG, "shelf-11:" + tmp_shelf_no);
							//一つ下のシェルフを一つ上へ
							updateShelfOrder(tmp_shelf_no, tmp_sort_no - 1);
						}
					}
					c.close();
					//現在の順番がおかしい場合は並び替える
					resortBookshelfOrder();
					status_flg = true;
				}
			}
		}
		return status_flg;
	}
	
	
	
	/**
	 * 書棚情報取得.
	 * @param shelf_id
	 * @return 書棚情報Cursor 
	 */
	public Cursor getShelfData(int shelf_id) {
		//SQLクエリ発行
		String[] columns = {SHELF_COL_ID, SHELF_COL_NAME, SHELF_COL_REGIST_DATE, SHELF_COL_SORT_NO};
	
		// The id is bound as a string argument. SQLite applies the INTEGER affinity of the key
		// column to it, so it still matches the numeric id, and the Cursor has at most one row.
		String selection = SHELF_COL_ID + " = ?";
		Cursor c = db.query(SHELF_TABLE_NAME, columns, selection,
				new String[] { Integer.toString(shelf_id) }, null, null, null, null);
		return c;
	}
	
	/**
	 * 棚の名前更新.
	 * @param shelf_id
	 * @param shelf_name 
	 * @return
	 */
	public boolean updateShelfName(int shelf_id, String shelf_name) {
		
		ContentValues cv_shelf = new ContentValues(1);
		cv_shelf.put(SHELF_COL_NAME, shelf_name);
		
		String where_str = SHELF_COL_ID + " = ?";
		// Only the name changes; the sort number and registration date are kept. True is returned
		// whether or not a row matched.
		db.update(SHELF_TABLE_NAME, cv_shelf, where_str, new String[] { Integer.toString(shelf_id) });
		return true;
	}
	
	
	/**
	 * 棚のソート順更新.
	 * @param shelf_id
	 * @param sort_no
	 * @return
	 */
	public boolean updateShelfOrder(int shelf_id, int sort_no) {
		
		ContentValues cv_shelf = new ContentValues(1);
		// This writes one shelf's sort number and leaves the others alone. The move methods pair
		// two such calls and then renumber to keep the sequence gapless.
		cv_shelf.put(SHELF_COL_SORT_NO, sort_no);
		
		String where_str = SHELF_COL_ID + " = ?";
		db.update(SHELF_TABLE_NAME, cv_shelf, where_str, new String[] { Integer.toString(shelf_id) });
		return true;
	}
	/*******************************************************************
	 * 作品info
	 *******************************************************************/
	
	
	/**
	 * 作品の新規登録.
	 * 作品を新規に登録する.<br />
	 * 既に作品情報がある場合はデータの更新のみを行う.<br />
	 * 新規登録時は以下の処理も行う.<br /><br />
	 * 指定の棚に追加.<br />
	 * 書棚関連テーブルへのIDを登録.
	 * 
	 * @param prd_id 商品ID
	 * @param title 作品タイトル
	 * @param ext 拡張子
	 * @param open_lr LR設定
	 * @param max_page 最大ページ数
	 * @param description 作品説明
	 * @param uid ユーザID
	 * @param tmp_indexNo 登録する棚ID
	 * @param rental_end レンタル終了日
	 * @return
	 */
	public boolean setNewBookData(String prd_id, String title, String ext,
			int open_lr, int max_page, String description, String uid, int tmp_indexNo, String rental_end) {
		Log.d(TAG, "setNewBookData");
	
		boolean status_flg = true;
		// The existence check reads the book row by its text key. A found row is updated in place,
		// and its shelf placement is left as it is.
		Cursor c = getBookData(prd_id);
		if (c != null && c.moveToFirst() && c.getColumnCount() >= 1) {
			Log.d(TAG, "setNewBookData:update");
			//既に作品情報がある場合はデータの更新のみを行う
			updateBookData(prd_id, title, ext, open_lr, max_page, description, uid);
		} else {
			Log.d(TAG, "setNewBookData:newData");
			//作品情報がない場合は新規登録を行う
			ContentValues cv_book = new ContentValues(6);
			cv_book.put(BOOK_COL_ID, prd_id);
			cv_book.put(BOOK_COL_TITLE, title);
			cv_book.put(BOOK_COL_EXT, ext);
			cv_book.put(BOOK_COL_OPENLR, open_lr);
			cv_book.put(BOOK_COL_MAXPAGE, max_page);
			cv_book.put(BOOK_COL_DESCRIPTION, description);
			// For a new book, the registration and update dates both get the current time, and
			// updateBookData does not touch them later.
			cv_book.put(BOOK_COL_REGIST_DATE, dateFormat.format(new Date()));
			cv_book.put(BOOK_COL_UPDATE_DATE, dateFormat.format(new Date()));
			// ContentValues keeps one value per key, so the later put of 1 replaces this one and
			// the stored flag is the integer 1.
			cv_book.put(BOOK_COL_NEW, true);
			cv_book.put(BOOK_COL_UID, uid);
			cv_book.put(BOOK_COL_RENTAL_END, rental_end);
			cv_book.put(BOOK_COL_NEW, 1);
			
			db.insert(BOOK_TABLE_NAME, null, cv_book);
			//指定の棚に設定
			setBookRelation(prd_id, tmp_indexNo, true);
		}
		c.close();
		
		return status_flg;
	}
	
	/**
	 * DBに登録されている作品の作品情報更新
	 * @param prd_id 商品ID
	 * @param title 作品タイトル
	 * @param ext 拡張子
	 * @param open_lr LR設定
	 * @param max_page
	 * @param description
	 * @param uid ユーザID
	 * @return
	 */
	public boolean updateBookData(String prd_id, String title, String ext,
			int open_lr, int max_page, String description, String uid) {
		ContentValues cv_book = new ContentValues(1);
		// The key column gets the same id used in the where clause, so the row keeps its key. The
		// dates, new flag and rental end are not in this set and keep their stored values.
		cv_book.put(BOOK_COL_ID, prd_id);
		cv_book.put(BOOK_COL_TITLE, title);
		cv_book.put(BOOK_COL_EXT, ext);
		cv_book.put(BOOK_COL_OPENLR, open_lr);
		cv_book.put(BOOK_COL_MAXPAGE, max_page);
		cv_book.put(BOOK_COL_DESCRIPTION, description);
		cv_book.put(BOOK_COL_UID, uid);

		String where_str = BOOK_COL_ID + " = ?";
		db.update(BOOK_TABLE_NAME, cv_book, where_str, new String[] { prd_id });
		
		return true;
	}
	
	/**
	 * 作品の削除.
	 * INPUTパラメータの作品IDの商品情報をDBより削除する.
	 * 
	 * @param prd_id 商品ID
	 * @param flg_reset_order 並び順リセットフラグ
	 * @return
	 */
	public boolean deleteBookData(String prd_id, boolean flg_reset_order) {
		boolean status_flg = true;
		if (prd_id.length() >= 0) {
			// The book row is removed first, and the relation lists are cleaned only when a row
			// was actually deleted.
			int status = db.delete(BOOK_TABLE_NAME, BOOK_COL_ID + " = ?", new String[] { prd_id });
			Log.d(TAG, "deleteBookData::prd_id=" + prd_id + "status=" + status);
			if (status > 0) {
				
				// Every shelf list holding this id is edited, so the book disappears from all
				// shelves, not just one.
				status_flg = dellBookRelationByPrdId(prd_id);
				
			} else {
				Log.e(TAG, "deleteBookData:delete book data error prd_id=" + prd_id);
				status_flg = false;
			}
			if (!status_flg) {
				Log.e(TAG, "deleteBookData:dellBookRelation error prd_id=" + prd_id);
			}
		}
		return status_flg;
	}
	
	/**
	 *全書籍を取得する.
	 * @return
	 */
	public Cursor getAllBooks() {
		return db.query(BOOK_TABLE_NAME, null, null, null, null, null, null);
	}
	
	/**
	 * 登録本数を返す.
	 * @return
	 */
	public int getBookCount() {
		Cursor c = getAllBooks();
		int book_count;
		// With all columns selected, the column count comes from the schema, so the returned value
		// is the number of rows in t_book, or 0 for an empty table.
		if (c.getColumnCount() < 1) {
			Log.w(TAG, "getBookCount:No Book Data...");
			book_count = 0;
		} else {
			book_count = c.getCount();
		}
		c.close();
		return book_count;
	}
	/**
	 * 作品データ取得.
	 * @param prd_id 作品ID
	 * @return Cursor
	 */
	public Cursor getBookData(String prd_id) {
		String[] columns = { BOOK_COL_ID, BOOK_COL_TITLE, BOOK_COL_EXT, BOOK_COL_OPENLR,
				BOOK_COL_MAXPAGE, BOOK_COL_DESCRIPTION, BOOK_COL_REGIST_DATE,
				BOOK_COL_UPDATE_DATE, BOOK_COL_NEW, BOOK_COL_UID,
				BOOK_COL_RENTAL_END };
		
		String selection = BOOK_COL_ID + " = ?";
		// prd_id is bound as an argument, so its text is matched literally. The columns come back
		// in the order the BOOK_NO_ constants expect.
		Cursor c = db.query(BOOK_TABLE_NAME, columns, selection,
				new String[] {prd_id}, null, null, null, null);
		return c;
	}
	
	/*******************************************************************
	 * リレーションinfo
	 *******************************************************************/
	
	/**
	 * 書棚に登録されている全作品を取得する.
	 */
	public Cursor getAllRelations() {
		// Each row is one shelf id with its comma-terminated list of book ids, in the order the
		// RELATION_NO_ constants index.
		return db.query(RELATION_TABLE_NAME, null, null, null, null, null, null);
	}
	
	/**
	 * 書棚IDより、関連書籍を取得する
	 */
	private Cursor getRelationsByShelfID(int shelf_id) {
		String selection = RELATION_COL_SHELFNO + " = ?";
		// The shelf id is the table's primary key, so the cursor has zero or one row.
		Cursor c =db.query(RELATION_TABLE_NAME, null, selection, new String[] {Integer.toString(shelf_id)}, null, null, null, null);
		return c;
	}
	
	/**
	 * 作品と書棚の関係性を設定.
	 * @param prd_id 商品ID(作品ID)
	 * @param shelf_id 設定する棚No(DB上のID)
	 */
	public boolean setBookRelation(String prd_id, int shelf_id) {
		// This overload delegates with flg_bottom set to false.
		return setBookRelation(prd_id, shelf_id, false);
	}
	
	/**
	 * 作品と書棚の関係性を設定.
	 * @param prd_id 商品ID(作品ID)
	 * @param shelf_id 設定する棚No(DB上のID)
	 * @param flg_bottom 本棚の最後に格納するフラグ
	 */
	public boolean setBookRelation(String prd_id, int shelf_id, boolean flg_bottom) {
		boolean flg_status = false;
		Log.d(TAG, "setRelation:prd_id=" + prd_id + "shelf_no=" + shelf_id);
		//既に書棚のリレーション情報がある場合はCursolから
		//ない場合は新規登録
		Cursor mRelationCursor = getRelationsByShelfID(shelf_id);
		if (mRelationCursor != null && mRelationCursor.getCount() > 0) {
			mRelationCursor.moveToFirst();
			int tmp_shelf_id = mRelationCursor.getInt(RELATION_NO_SHELFNO);
			String order_list = mRelationCursor.getString(RELATION_NO_ORDER_LIST);
			if (tmp_shelf_id != shelf_id) {
				Log.e(TAG, "dsetBookRelation:err shelf id is not match.");
			} else {

				// The list string has already been read, so the cursor can be closed before the
				// update below.
				mRelationCursor.close();
				
				//同じ棚に既に登録済みじゃないか確認
				if (("," + order_list).indexOf("," + prd_id + ",") != -1) {
					Log.w(TAG, "setBookRelation:contents is already exists.:" + prd_id);
					flg_status = true;
				} else {
					//リストの先頭に追加して更新
					String new_order_list = prd_id + "," + order_list;
					ContentValues cv_book_relation = new ContentValues(1);
					cv_book_relation.put(RELATION_COL_ORDER_LIST, new_order_list);
					String where_str = RELATION_COL_SHELFNO + " = ?";
					db.update(RELATION_TABLE_NAME, cv_book_relation, where_str, new String[]{Integer.toString(shelf_id)});
					
					Log.d(TAG, "updateBookRelation:update order.:" + shelf_id);
					flg_status = true;
				}
			}
		} else {
			//新規のリレーションリスト作成
			Log.d(TAG, "setBookRelation:err no shelf data.");
			
			// A first id makes a one-item list such as "9,", with the same trailing comma as
			// longer lists.
			String new_order_list = prd_id + ",";
			ContentValues cv_book_relation = new ContentValues(2);
			
			//１冊リスト設定
			cv_book_relation.put(RELATION_COL_SHELFNO, shelf_id);
			cv_book_relation.put(RELATION_COL_ORDER_LIST, new_order_list);
			Log.d(TAG, "setBookRelation:set Book relation:"+shelf_id + "::" + new_order_list);
			// The insert uses the shelf id as its key, and it runs only on the path where no row
			// for that shelf was found.
			db.insert(RELATION_TABLE_NAME, null, cv_book_relation);
			Log.d(TAG, "setBookRelation:set Book relation");
			flg_status = true;
		}
		return flg_status;
	}
	
	/**
	 * 作品と書棚の関係性を設定.
	 * 本棚に登録されている全作品のIDを一気にDBに反映させる<br />
	 * 本棚の画面上のリスト順を連番ソートしてDBに一気に登録する<br />
	 * 
	 * @param shelf_id 設定する棚No(DB上のID)
	 * @param bookDataHash 表示順をキーとした商品ID(作品ID)
	 */
	public boolean updateBookRelation(int shelf_id, HashMap<Integer, String> bookDataHash) {
		boolean status_flg = false;
		Log.d(TAG, "updateBookRelation: shelf_no=" + shelf_id);
		//小分けになっているHashの値をソートされた状態でString化
		Object key[] = bookDataHash.keySet().toArray();
		Arrays.sort(key);
		String new_order_str = "";
		for (int i = 0; i < key.length; i++) {
			String tmp_prd = bookDataHash.get(key[i]);
			if (tmp_prd.length() >= 1) {
				new_order_str += tmp_prd + ",";
			}
		}
		//設定を一気にDBに反映
		if (new_order_str.length() > 1) {
			ContentValues cv_book_relation = new ContentValues(1);
			cv_book_relation.put(RELATION_COL_ORDER_LIST, new_order_str);
			String where_str = RELATION_COL_SHELFNO + " = ?";
			// Only an existing relation row is rewritten; this method never inserts one.
			db.update(RELATION_TABLE_NAME, cv_book_relation, where_str, new String[]{Integer.toString(shelf_id)});
			Log.d(TAG, "updateBookRelation:update order.:" + shelf_id);
			status_flg = true;
		}
		return status_flg;
	}
	
	/**
	 * 関連テーブルのデータを削除する.
	 * 
	 * @param prd_id
	 * @param shelf_id
	 */
	private boolean dellBookRelation(String prd_id, int shelf_id) {
		boolean flg_status = false;
		Log.d(TAG, "dellBookRelation: shelf_id=" + shelf_id + "prd_id=" + prd_id);
		//該当のリレーション情報を書棚IDより取得
		Cursor mRelationCursor = getRelationsByShelfID(shelf_id);
		if (mRelationCursor != null && mRelationCursor.getCount() > 0) {
			mRelationCursor.moveToFirst();
			int tmp_shelf_id = mRelationCursor.getInt(RELATION_NO_SHELFNO);
			String order_list = mRelationCursor.getString(RELATION_NO_ORDER_LIST);
			if (tmp_shelf_id != shelf_id) {
				Log.e(TAG, "dsetBookRelation:err shelf id is not match.");
			} else {

				mRelationCursor.close();
				
				//棚に登録されているか確認
				if (order_list.indexOf(prd_id) != -1) {
					//リストから該当データを削除する
					String[] prd_list = order_list.split(",");
					String new_order_list = "";
					for (int i = 0; i < prd_list.length; i++) {
						// Every entry equal to prd_id is dropped and the rest are rejoined with
						// trailing commas, so removing "3" from "9,3,7," gives "9,7,".
						if (!prd_list[i].equals(prd_id)) {
							new_order_list += prd_list[i] + ",";
						} else {
							Log.d(TAG, "dellBookRelation:delete book data.");
						}
					}
					// When the removed id was the only one, the rebuilt list is empty and the
					// whole relation row is deleted. Later setBookRelation calls then take the
					// insert path for that shelf.
					if (new_order_list.length() < 1) {
						//本棚に該当データがなくなった場合は関連テーブルの対象レコード自体を削除する
						dellBookRelationByShelfId(shelf_id);
						flg_status = true;
					} else {
						ContentValues cv_book_relation = new ContentValues(1);
						cv_book_relation.put(RELATION_COL_ORDER_LIST, new_order_list);
						
						Log.d(TAG, "updateBookRelation:update order.:" + shelf_id + "list=" + new_order_list);
						String where_str = RELATION_COL_SHELFNO + " = ?";
						db.update(RELATION_TABLE_NAME, cv_book_relation, where_str, new String[]{Integer.toString(shelf_id)});
						Log.d(TAG, "updateBookRelation:update order.:" + shelf_id);
					}
				} else {
					Log.e(TAG, "dellBookRelation:err no book relation.");
					flg_status = true;
				}
			}
		} else {
			Log.e(TAG, "dellBookRelation:err no shelf data.");
		}
		return flg_status;
	}
	
	/**
	 * 関連テーブル上の該当本棚IDのレコードを削除する.
	 * 
	 * @param shelf_id
	 */
	private boolean dellBookRelationByShelfId(int shelf_id) {
		Log.d(TAG, "dellBookRelationByShelfId shelf_id:" + shelf_id);
		// The int is quoted into the where clause, and SQLite compares it against the INTEGER key,
		// so the row for that shelf, at most one, is removed. The result is true when a row was
		// removed.
		int status = db.delete(RELATION_TABLE_NAME, RELATION_COL_SHELFNO + " = '" + shelf_id + "'", null);
		return (status > 0);
	}
	
	/**
	 * 関連テーブルの該当作品IDのレコードを全て削除する.
	 * 
	 * @param prd_id
	 * @return
	 */
	private boolean dellBookRelationByPrdId(String prd_id) {
		Log.d(TAG, "dellBookRelationByPrdId prd_id:" + prd_id);
		// The map is a snapshot taken before any edits. Each dellBookRelation call rereads the
		// current row, so one removal never works from text another removal has already changed.
		HashMap<Integer, String[]> relation_hash = getAllRelationData();
		for (Iterator<Integer> ite = relation_hash.keySet().iterator(); ite.hasNext();) {
			int shelf_id = ite.next();
			String[] prd_list = relation_hash.get(shelf_id);
			for (int i = 0; i < prd_list.length; i++) {
				String tmp_prd_id = prd_list[i];
				if (tmp_prd_id.equals(prd_id)) {
					Log.d(TAG, "delete relation data");
					dellBookRelation(tmp_prd_id, shelf_id);
				}
			}
		}
		return true;
	}

	
	/**
	 * 複数作品の移動を行う.<br /> 
	 * 
	 * @param array_prd_id ArrayList
	 * @param old_shelf_no 移動元の本棚ID
	 * @param new_shelf_no 移動先の本棚ID
	 */
	public boolean changeMultiBookRelation(ArrayList<String> array_prd_id, int old_shelf_no,
			int new_shelf_no) {
		return changeMultiBookRelation(array_prd_id, old_shelf_no, new_shelf_no, false);
	}
	
	public boolean changeMultiBookRelation(ArrayList<String> array_prd_id, int old_shelf_no,
			int new_shelf_no, boolean flg_bottom) {
		// Ids are handled in list order, each removed from the old shelf and then prepended to the
		// new one, so the last id ends up first. Moving [A, B] onto a shelf holding "C," gives
		// "B,A,C,".
		int count = array_prd_id.size();
		//新しい棚に変えて、古い棚情報は削除する   
		for (int i = 0; i < count; i++) {
			String prd_id = array_prd_id.get(i);
			dellBookRelation(prd_id, old_shelf_no);
			// If the old and new shelf are the same, each id is removed and then re-added, which
			// moves it to the head of that shelf's list.
			setBookRelation(prd_id, new_shelf_no, false);
			
		}
		return true;
	}
	
	/*******************************************************************
	 * 内部クラス
	 *******************************************************************/
	/**
	 * DB管理クラス.
	 * 
	 */
	private class PapyDBHelper extends SQLiteOpenHelper {
		
		/** インスタンス変数からコンテキストを使えるように. */
		private Context mContext;
		
		/**
		 * コンストラクタ.
		 * @param context コンテキスト
		 */
		public PapyDBHelper(Context context) {
			// With DB_VERSION 2, SQLiteOpenHelper calls onCreate for a new file and onUpgrade for
			// a file still at version 1.
			super(context, DB_NAME, null, DB_VERSION);
			// The context is kept for the string resources, file output and preferences used while
			// the schema is built or migrated.
			mContext = context;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			/* テーブル生成 */
			//書棚一覧テーブル
			String string_create_bookshelf = "CREATE TABLE " + SHELF_TABLE_NAME
					+ " (" + SHELF_COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT not null, "
					+ SHELF_COL_NAME + " TEXT not null, " + SHELF_COL_REGIST_DATE
					+ " DATE, " + SHELF_COL_SORT_NO + " INTEGER" + ");";
			// The shelf _id autoincrements, so the two default shelves inserted below get ids 1
			// and 2.
			db.execSQL(string_create_bookshelf);
			//作品テーブル
			String string_create_book = "CREATE TABLE " + BOOK_TABLE_NAME
					+ " (" + BOOK_COL_ID + " TEXT PRIMARY KEY not null, "
					+ BOOK_COL_TITLE + " String not null, " + BOOK_COL_EXT
					+ " String, " + BOOK_COL_OPENLR + " INTEGER, "
					+ BOOK_COL_MAXPAGE + " INTEGER, " + BOOK_COL_DESCRIPTION
					+ " String, " + BOOK_COL_REGIST_DATE + " DATE, "
					+ BOOK_COL_UPDATE_DATE + " DATE, " + BOOK_COL_NEW
					+ " INTEGER, " + BOOK_COL_UID + " String, "
					+ BOOK_COL_RENTAL_END + " DATE"+ ");";
			// Book ids are text keys, the same strings that are kept in the relation lists.
			db.execSQL(string_create_book);

			//書棚と作品のリレーション
			String string_create_relation = "CREATE TABLE "
					+ RELATION_TABLE_NAME + " ( " + RELATION_COL_SHELFNO
					+ " INTEGER not null, " + RELATION_COL_ORDER_LIST
					+ " String not null, " + "PRIMARY KEY ("
					+ RELATION_COL_SHELFNO + ")" + ");";
			// There is one row per shelf: the shelf id is the primary key, and all of its book ids
			// are stored together as one string rather than as separate rows.
			db.execSQL(string_create_relation);
			
			/* 初期データ登録 */
			//本棚データ登録
			ContentValues cv = new ContentValues(2);
			// As the first insert, the main shelf takes id 1, which deleteShelfData refuses to
			// delete, and sort number 0, so it is listed first.
			cv.put(SHELF_COL_NAME, mContext.getString(R.string.com_main_shelfname));
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cv.put(SHELF_COL_REGIST_DATE, dateFormat.format(new Date()));
			cv.put(SHELF_COL_SORT_NO, 0);
			db.insert(SHELF_TABLE_NAME, null, cv);
			//新着本棚データ登録
			ContentValues cv_1 = new ContentValues(2);
			cv_1.put(SHELF_COL_NAME, mContext.getString(R.string.com_new_shelf));
			cv_1.put(SHELF_COL_REGIST_DATE, dateFormat.format(new Date()));
			cv_1.put(SHELF_COL_SORT_NO, 1);
			// The second default shelf sits at sort number 1, directly after the main shelf.
			db.insert(SHELF_TABLE_NAME, null, cv_1);
			
			//ユーザー管理テーブル
			String string_create_userdata = "CREATE TABLE " + USER_TABLE_NAME
					+ " (" + USER_COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT not null, "
					+ USER_COL_MAIL + " TEXT, " 
					+ USER_COL_PASS + " TEXT, "
					+ USER_COL_KEY + " TEXT, " 
					+ USER_COL_MAIL_SAVE + " INTERGER, "
					+ USER_COL_PASS_SAVE + " INTERGER" 
					+ ");";
			db.execSQL(string_create_userdata);
			
			//ユーザー管理テーブル初期データ更新
			ContentValues cv_2 = new ContentValues(6);
			// The user row is pinned to id 1 with empty text and both save flags set to 0. This is
			// the row that updateUserData and getUserData address.
			cv_2.put(USER_COL_ID, 1);
			cv_2.put(USER_COL_MAIL, "");
			cv_2.put(USER_COL_PASS, "");
			cv_2.put(USER_COL_KEY, "");
			cv_2.put(USER_COL_MAIL_SAVE, 0);
			cv_2.put(USER_COL_PASS_SAVE, 0);
			db.insert(USER_TABLE_NAME, null, cv_2);

			
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void onUpgrade(SQLiteDatabase db, int old_ver, int new_ver) {
			// Only a move from version 1 is handled; any other old version passes through with no
			// schema change.
			if (old_ver == 1) {
				Log.d(TAG, "DB version up 1");
				
				try {
					// Exceptions are only printed, so a failed write does not stop the upgrade.
					FileOutputStream out = mContext.openFileOutput(PapylessCommClass.FILE_NAME_VERSION_UP, Context.MODE_PRIVATE);
					PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
					// The fixed text is written to a private app file named by the shared
					// constant, and MODE_PRIVATE replaces any earlier content of that file.
					String tmp_out = "2.1.0";
					writer.print(tmp_out);
					// Closing the writer flushes the text through to the stream before the stream
					// itself is closed.
					writer.close();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				//新着本棚データ登録
				ContentValues cv_1 = new ContentValues(2);
				cv_1.put(SHELF_COL_NAME, mContext.getString(R.string.com_new_shelf));
				// This uses the adapter's own formatter, which the constructor sets before open()
				// can trigger this upgrade.
				cv_1.put(SHELF_COL_REGIST_DATE, dateFormat.format(new Date()));
				cv_1.put(SHELF_COL_SORT_NO, 1);
				// Only the second default shelf is added here; the existing shelf, book and
				// relation tables are kept as they were.
				db.insert(SHELF_TABLE_NAME, null, cv_1);
				
				//ユーザー管理テーブル
				String string_create_userdata = "CREATE TABLE " + USER_TABLE_NAME
						+ " (" + USER_COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT not null, "
						+ USER_COL_MAIL + " TEXT, " 
						+ USER_COL_PASS + " TEXT, "
						+ USER_COL_KEY + " TEXT, " 
						+ USER_COL_MAIL_SAVE + " INTERGER, "
						+ USER_COL_PASS_SAVE + " INTERGER" 
						+ ");";
				// The user table is created with the same definition as in onCreate, so both paths
				// give the same columns.
				db.execSQL(string_create_userdata);
				
				//ログイン設定情報
				LoginSetting login_setting = PapyLoginSettingManager.getSettingData(mContext);
				
				//SharedPreferencesをクリア
				SharedPreferences pre_setting = mContext.getSharedPreferences(PapyLoginSettingManager.LOGIN_SETTING_PREF_NAME, Context.MODE_PRIVATE);
				// commit writes the clear synchronously, so the old preferences are gone before
				// the user row is inserted.
				pre_setting.edit().clear().commit();
				
				//ユーザー管理テーブル初期データ更新
				String mail = "";
				String pass = "";
				// The key is always copied. The id and password are copied only when their save
				// flags are set, and otherwise stay empty strings.
				String key  = login_setting.getKeyStr();
				int mail_save = 0;
				if (login_setting.getSaveId()) {
					mail_save = 1;
				}
				int pass_save = 0;
				if (login_setting.getSavePass()) {
					pass_save = 1;
				}
				if (mail_save == 1) {
					mail = login_setting.getIdEnc();
				}
				if (pass_save == 1) {
					pass = login_setting.getPassEnc();
				}
				
				ContentValues cv_2 = new ContentValues(6);
				cv_2.put(USER_COL_ID, 1);
				cv_2.put(USER_COL_MAIL, mail);
				cv_2.put(USER_COL_PASS, pass);
				cv_2.put(USER_COL_KEY, key);
				cv_2.put(USER_COL_MAIL_SAVE, mail_save);
				cv_2.put(USER_COL_PASS_SAVE, pass_save);
				// The migrated row gets id 1, like the one onCreate makes, so updateUserData and
				// getUserData behave the same on upgraded and new installs.
				db.insert(USER_TABLE_NAME, null, cv_2);
			
			}
			
			
		}
	}

}
