/*
 * Shows the books stored in the app's SQLite database as a list and lets the user open or delete
 * them. onCreate finds the views, wires the buttons, then calls setBookDataManager, which builds a
 * BookDataManager from shelf, book and relation rows and fills book_data_array; only then is
 * BookAdapter built over that array. flg_edit_mode is shared state: the edit button flips it,
 * getView reads it to show or hide each row's delete button, and the item click handler ignores
 * taps while it is on. Tapping a book checks its rental end time before offering the viewer, and a
 * confirmed delete rebuilds all data through reloadData.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.common.PapyViewerManager;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.ShelfData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

/**
 * class BookListActivity
 */
public class BookListActivity extends Activity
{
	private static final String TAG = BookListActivity.class.getSimpleName();

	/** Bookデータリスト */
	private ArrayList<BookData> book_data_array;
	/** BookAdapter */
	BookAdapter book_adapter;
	/** 本棚管理モジュール */
	private BookDataManager book_data_manager;
	/**
	 * Found in onCreate after the buttons; setListViwListner checks it for null because it relies
	 * on this being set first.
	 */
	private ListView list_view;
	/** 戻るボタン */
	private Button button_back;
	/** 編集ボタン */
	private Button button_edit_book;
	/** 編集モード */
	private boolean flg_edit_mode;

	/**
	 * コンストラクタ
	 */
	public BookListActivity()
	{
		super();
		// Edit mode starts off, so rows first appear with hidden delete buttons and taps open the
		// read check.
		flg_edit_mode = false;
	}

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// Android requires window features to be requested before setContentView, so these two
		// calls cannot swap.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_book_list);

		// viewの取得
		getViews();
		// リスナー設定
		setListeners();

		list_view = (ListView) findViewById(R.id.BookList_ListView_main);
		// データフォーマット作成
		setBookDataManager();
		// データ設定
		book_adapter = new BookAdapter(this, R.layout.activity_book_list, book_data_array);
		// The adapter wraps book_data_array, which setBookDataManager has just created, so the
		// data load must come first; item clicks later index this same list by position.
		list_view.setAdapter(book_adapter);
		setListViwListner();
	}

    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
	@Override
	protected void onResume()
	{
		// Nothing is reloaded here; the list is rebuilt only after a delete, through reloadData.
		super.onResume();
		Log.d(TAG, "onResume");
	}

	/**
	 * viewの取得
	 */
	private void getViews() {
		Log.d(TAG, "getViews");

		// Both buttons must be found before setListeners runs, since it attaches listeners to
		// these fields.
		button_back = (Button) findViewById(R.id.BookList_Button_back);
		button_edit_book = (Button) findViewById(R.id.BookList_Button_edit);
	}

	/**
	 * リスナー設定
	 */
	private void setListeners() {
		Log.d(TAG, "setListeners");

		// One listener class serves both buttons; onClick picks the action from the clicked view's
		// id.
		button_back.setOnClickListener(new BookListButtonClickListener());
		button_edit_book.setOnClickListener(new BookListButtonClickListener());
	}

	/**
	 * 各ボタン押下時の処理
	 * 
	 */
	private class BookListButtonClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.BookList_Button_edit:
				// getView reads this flag, so updateView must follow to redraw rows with the
				// delete buttons shown or hidden.
				flg_edit_mode = !flg_edit_mode;
				if (flg_edit_mode)
				{
					button_edit_book.setText(getString(R.string.pg_booklist_exit_edit_mode));
				}
				else
				{
					button_edit_book.setText(getString(R.string.pg_booklist_edit_mode));
				}
				updateView();
				break;
			case R.id.BookList_Button_back:
				finish();
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * 画面更新
	 */
	private void updateView()
	{
		Log.d(TAG, "updateView");

		// notifyDataSetChanged makes the list call getView again for visible rows, which is what
		// picks up a changed flg_edit_mode.
		book_adapter.notifyDataSetChanged();
		list_view.invalidate();
	}

	/**
	 * データ再取得・表示
	 * 
	 */
	private void reloadData() {
		Log.d(TAG, "reloadData");

		// データフォーマット作成
		setBookDataManager();
		// setBookDataManager assigns a new list to book_data_array, while the old adapter still
		// holds the previous list, so a fresh adapter is needed for the reloaded rows to appear.
		book_adapter = null;
		book_adapter = new BookAdapter(this, R.layout.activity_book_list, book_data_array);
		list_view.setAdapter(book_adapter);
		setListViwListner();

		updateView();
	}

	/**
	 * BookListのListViewのリスナーを設定
	 */
	private boolean setListViwListner()
	{
		Log.d(TAG, "setListViwListner");

		// Returns false without a listener if the list view was not found; onCreate does not check
		// the result.
		if (list_view == null)
		{
			return false;
		}

		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
            	// Getting book detail by getting position
                if (!flg_edit_mode)
                {
	                // position indexes book_data_array, the list the adapter shows, so both must
	                // refer to the same list.
	                BookData book_data = book_data_array.get(position);
	                viewerStartCheckDialog(book_data);
                }
            }
        });
		return true;
	}

	/**
	 * DBから取得したデータを、リストビューに合わせたフォーマットに変換する。
	 * 
	 * 本と本棚の紐づけは、可変データ
	 * 
	 * @return boolean
	 *         正常に処理が行われればtrue
	 */
	private boolean setBookDataManager()
	{
		Log.d(TAG, "setBookDataManager");

		int shelf_no;
		String shelf_name;
		String regist_date;
		int sort_no;
		
		// DBから情報を取得する
		PapyDBAdapter mPapyDB = new PapyDBAdapter(this);
		// The connection opened here is used for shelves, books and relations, and is closed near
		// the end of the method.
		mPapyDB.open();

		book_data_manager = new BookDataManager();

		Cursor mShelfCursor;

		// Columns are read by index: 0 shelf number, 1 name, 2 register date, 3 sort number.
		mShelfCursor = mPapyDB.getAllShelfsSortOrder(true);
		// This tests the column count, not the row count, so a cursor with columns but no rows
		// passes and simply adds no shelves.
		if (mShelfCursor.getColumnCount() < 1)
		{
			Log.e(TAG, "No Shelf Data...");
			return false;
		}
		else
		{
			// shelf
			while (mShelfCursor.moveToNext())
			{
				shelf_no = mShelfCursor.getInt(0);
				shelf_name = mShelfCursor.getString(1);
				regist_date = mShelfCursor.getString(2);
				sort_no = mShelfCursor.getInt(3);

				book_data_manager.addBookShelf(shelf_no, shelf_name, regist_date, sort_no);
				Log.d(TAG, "shelf=" + shelf_no + "," + shelf_name + "," + regist_date + "," + sort_no);
			}

			mShelfCursor.close();
			// Shelves are sorted once all rows have been added.
			book_data_manager.sortBookShelf();
		}

		Cursor mBookCursor = mPapyDB.getAllBooks();
		if (mBookCursor.getColumnCount() < 1)
		{
			Log.w(TAG, "No Book Data...");
			return false;
		}
		else
		{
			// book_data
			String prd_id;
			String title;
			String ext;
			int openlr;
			int page_max;
			String description;
			String update_date;
			String rental_end;
			int new_int;
			boolean flg_new;
			String user_id;
			
			// A new list is made on each call; 100 is only the starting capacity, and it grows
			// past that.
			book_data_array = new ArrayList<BookData>(100);

			while (mBookCursor.moveToNext())
			{
				prd_id = mBookCursor.getString(0);
				title = mBookCursor.getString(1);
				ext = mBookCursor.getString(2);
				openlr = mBookCursor.getInt(3);
				page_max = mBookCursor.getInt(4);
				description = mBookCursor.getString(5);
				regist_date = mBookCursor.getString(6);
				update_date = mBookCursor.getString(7);
				// Column 10 holds the rental end, read ahead of columns 8 and 9; the order of the
				// get calls does not matter for a cursor row.
				rental_end = mBookCursor.getString(10);
				new_int = mBookCursor.getInt(8);
				flg_new = false;
				// Only the value 1 marks a book as new; 0 or any other value leaves it false.
				if (new_int == 1)
				{
					flg_new = true;
				}
				user_id = mBookCursor.getString(9);

				book_data_manager.addBook(prd_id, title, ext, openlr, page_max, description, regist_date, update_date,
						flg_new, user_id, rental_end);
				// The list keeps the manager's object for each id, in the order getAllBooks
				// returns rows.
				book_data_array.add(book_data_manager.getBookData(prd_id));
			}

			mBookCursor.close();
			book_data_manager.sortBookShelf();
		}

		// 関連の整理
		PapyDataManager papy_data_manager = new PapyDataManager();
		// Each key is a shelf id and each value is that shelf's array of product ids.
		HashMap<Integer, String[]> relation_hash = papy_data_manager.getAllRelationData(mPapyDB);

		Iterator<Integer> i = relation_hash.keySet().iterator();
		while (i.hasNext())
		{
			int shelf_id = i.next();
			String[] prd_list = relation_hash.get(shelf_id);
			// Sort numbers restart at 1 for each shelf.
			int sort_no_tmp = 0;

			for (int j = 0; j < prd_list.length; j++)
			{
				String tmp_prd_id = prd_list[j];
				// Empty ids are skipped and take no number: ["A", "", "B"] gives A=1 and B=2.
				if (tmp_prd_id.length() >= 1)
				{
					sort_no_tmp++;
					Log.d(TAG, "relation=" + tmp_prd_id + "," + shelf_id + "," + sort_no_tmp);

					book_data_manager.setBookSort(shelf_id, tmp_prd_id, sort_no_tmp);
				}
			}
		}

		mPapyDB.close();

		return true;
	}

	/**
	 * 本の削除確認ダイアログ表示
	 */
	private void showDeleteBookDialog(final BookData book_data)
	{
		Log.d(TAG, "showDeleteBookDialog:OK:id=" + book_data.getPrdID());

		AlertDialog.Builder alertDlg = new AlertDialog.Builder(BookListActivity.this);
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(getString(R.string.pg_dialog_deletebook, book_data.getTitle()));

		alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String delete_prd_id = book_data.getPrdID();

				// Deletes only when the id is non-null and non-empty; otherwise it just logs an
				// error.
				if (delete_prd_id != null && delete_prd_id.length() > 0)
				{
					Log.d(TAG, "delete contents:id=" + book_data.getPrdID());
					deleteContents(book_data.getPrdID());
				}
				else
				{
					Log.e(TAG, "delete contents id is null.");
				}
			}
		});
		alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d(TAG, "canceled::delete contents:id=" + book_data.getPrdID());
			}
		});
		// Back or a touch outside closes the dialog with no delete.
		alertDlg.setCancelable(true);
		alertDlg.create().show();
	}

	/**
	 * contents削除
	 */
	private void deleteContents(String prd_id)
	{
		Log.d(TAG, "delete contents:id=" + prd_id);

		// The application context serves both the database adapter and the delete call.
		PapyDBAdapter mPapyDB = new PapyDBAdapter(getApplicationContext());
		mPapyDB.open();
		PapyDataManager papy_data_manager = new PapyDataManager();
		papy_data_manager.deleteBook(getApplicationContext(), mPapyDB, prd_id);
		mPapyDB.close();
		
		// Rebuilds the whole list from the database so the deleted book's row disappears.
		reloadData();
	}

	/**
	 * 読めるかどうかチェック
	 * 
	 * @param book_data
	 */
	private void viewerStartCheckDialog(final BookData book_data)
	{
		Log.d(TAG, "viewerStartCheckDialog:id=" + book_data.getPrdID());

		AlertDialog.Builder alertDlg = new AlertDialog.Builder(BookListActivity.this);

		boolean flg_read_ok = false;
		// The end time is compared with the current Unix time in seconds, so it must be in the
		// same unit.
		long end_time = book_data.getRentalEndTime2();
		long now_time = System.currentTimeMillis() / 1000;
		Log.d(TAG, "limit_time:" + end_time);

		// Per the comment below, 9999 means no limit. Otherwise, with end_time 500, now 501 is
		// over the limit, while now 500 is still readable because the test is strictly greater.
		if (end_time == 9999)
		{
			// 無期限：読み込める
			flg_read_ok = true;
		}
		else
		{
			if (now_time > end_time)
			{
				// 期限オーバー：読み込めない
				flg_read_ok = false;
				Log.d(TAG, "limit over:" + now_time + ">" + end_time);
			}
			else
			{
				flg_read_ok = true;
			}
		}
		if (flg_read_ok)
		{
			alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
			alertDlg.setMessage(getString(R.string.pg_dialog_readbook, book_data.getTitle()));
	
			alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Only OK opens the viewer; Cancel does nothing.
					startViewer(book_data);
				}
			});
			alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			alertDlg.create().show();
		}
		else
		{
			alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
			// An expired book gets a notice with its title and rental end and an OK button that
			// does nothing, so the viewer is never opened.
			String msg = getString(R.string.pg_dialog_limit_over, book_data.getTitle(), book_data.getRentalEndDev());
			alertDlg.setMessage(msg);
			alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			alertDlg.create().show();
		}
	}

	/**
	 * ビューア起動
	 */
	private void startViewer(BookData book_data)
	{
		Log.d(TAG, "startViewer:id=" + book_data.getPrdID());

		// Opening the book is handed to PapyViewerManager with this activity.
		PapyViewerManager viewer_manager = new PapyViewerManager();
		viewer_manager.startViewer(this, book_data);
	}

	// リスト表示用クラス
	private class BookAdapter extends ArrayAdapter<BookData>
	{
		private LayoutInflater inflater;
		/**
		 * The same list passed to super, kept so the delete button handler can look up a row's
		 * book.
		 */
		ArrayList<BookData> items;

		public BookAdapter(Context context, int textViewResourceId, ArrayList<BookData> objects)
		{
			super(context, textViewResourceId, objects);
			items = objects;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			BookViewholder view_holder;

			// A recycled row without a tag was not built here, so it is inflated again rather than
			// cast.
			if (view == null || view.getTag() == null)
			{
				view_holder = new BookViewholder();

				view = inflater.inflate(R.layout.listview_col_book, null);

				view_holder.book_name = (TextView) view.findViewById(R.id.ListViewColBook_TextView_book_name);
				view_holder.shelf_name = (TextView) view.findViewById(R.id.ListViewColBook_TextView_shelf_name);
				view_holder.button_del = (Button) view.findViewById(R.id.ListViewColBook_Button_del);

				view.setTag(view_holder);
			}
			else
			{
				view_holder = (BookViewholder) view.getTag();
			}

			if (items != null && items.size() >= position)
			{
				BookData book_data = items.get(position);
				if (book_data != null)
				{
					// コンテンツ削除ボタン
	                if (flg_edit_mode)
	                {
						view_holder.button_del.setVisibility(Button.VISIBLE);
						// The row position is stored on the button so the click handler, replaced
						// on every bind, finds the book for this row even after the view is
						// recycled.
						view_holder.button_del.setTag(Integer.valueOf(position));
						view_holder.button_del.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								int pos = (Integer) v.getTag();
								BookData book_data = items.get(pos);
								showDeleteBookDialog(book_data);
							}
						});
	                }
	                else
	                {
						// INVISIBLE keeps the button's space in the layout, so titles do not shift
						// when edit mode changes.
						view_holder.button_del.setVisibility(Button.INVISIBLE);
	                }

					if (view_holder.book_name != null)
					{
						view_holder.book_name.setText(book_data.getTitle());
					}

					if (view_holder.shelf_name != null)
					{
						// The shelf is found by product id; without one, the row shows the
						// fallback string resource and logs an error.
						ShelfData shelf_data = book_data_manager.getOneShelfDataByPrdId(book_data.getPrdID());
						String shelf_name = getString(R.string.pg_booklist_unknown_book_name);
						if (shelf_data != null)
						{
							shelf_name = shelf_data.getShelfName();
						}
						else
						{
							Log.e(TAG, "shelf name is nothing.");
						}

						view_holder.shelf_name.setText(shelf_name);
					}
				}
			}
			return view;
		}
	}

	/** リスト行のビュー保持用 */
	private static class BookViewholder
	{
		/**
		 * Holds a row's views so getView finds them once per inflated row instead of on every
		 * bind.
		 */
		TextView book_name;
		TextView shelf_name;
		Button button_del;
	}

}
