/*
 * Keeps local per-book state for a reader app in three places: two plain-text id lists in
 * app-private files (new books, books still downloading), one shared preferences store (tabs,
 * shelf page, per-book last page, read and download history), and the book's files on disk.
 * deleteBook ties these together: it drops the id from both lists, reads the book row through the
 * DB adapter, then deletes the row, the read-history entry, the cover, index and resource files
 * and, for "jpg" books, the saved last page. The list writers always read the whole list first,
 * then either append the id or rewrite the file without it. checkDLEnd compares sizes reported by
 * PapyContentsResManager and clears the downloading entry once the resource file is large enough.
 * The preference helpers are static and share one preferences file, so they need no instance.
 */
package jp.co.renvelor.papylessapps.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.renvelor.papylessapps.common.PapyContentsResManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

public class PapyDataManager {

	// define
	private static final String TAG  = PapyDataManager.class.getSimpleName();

	/**
	 * Both list files live in the context's private file directory and hold one product id per
	 * line in UTF-8; readers skip blank lines and keep file order and any repeated ids.
	 */
	private static final String FILE_NAME_NEW_BOOK_LIST = "papy_new_books";		//New book id list
	private static final String FILE_NAME_DL_BOOK_LIST = "papy_dl_books";		//downloading book id list


    /**
     * 書籍ファイルをすべて削除する
     * @param prd_id
     */
	public boolean deleteBook(Context mContext,
							   PapyDBAdapter db_adapter,
							   String prd_id) {

        // Both list removals run before the DB lookup, so the id leaves the new and downloading
        // lists even when no row exists and the method returns false.
        Log.d(TAG, "deleteBook:" + prd_id);

        //new book delete
        removeNowDLBookData(mContext, prd_id);
        removeNewBookData(mContext, prd_id);

        boolean ret = false;

		//get file ext
        Cursor mBookCursor = db_adapter.getBookData(prd_id);
        // A null or empty cursor leaves ret false and touches no files, history or preferences;
        // only a non-null cursor needs closing.
        if (mBookCursor == null) {
        } else if (mBookCursor.getCount() < 1) {
            mBookCursor.close();
        } else {

            //カーソルから情報を得る
            BookData book_data = convertCursorToBookData(mBookCursor);
            // The cursor is closed right after its first row is copied into BookData, so later
            // steps read only book_data.
            mBookCursor.close();

            //DB削除
            db_adapter.deleteBookData(prd_id, true);

            //remove history
            removeReadHistory(mContext, "read", prd_id);

            //cover画像の削除:cover
            String cover_file_name = prd_id + ".jpg";
            // getFileStreamPath and deleteFile both resolve a bare file name inside the app's
            // private file directory, so the name alone is enough for the existence check and the
            // delete.
            File cover_file = mContext.getFileStreamPath(cover_file_name);
            if (cover_file.exists()) {
                mContext.deleteFile(cover_file_name);
                Log.d(TAG, "cover file delete:");
            }

            //resファイルの削除:idx
            String idx_file_name = prd_id + ".idx";
            File idx_file = mContext.getFileStreamPath(idx_file_name);
            if (idx_file.exists()) {
                mContext.deleteFile(idx_file_name);
                Log.d(TAG, "index file delete:");
            } else {
                Log.d(TAG, "index file is nothing:" + idx_file_name);
            }

            //resファイルの削除:res(image,epub)
            //ext format
            //  jpg-> res
            //  others-> epubx
            String ext = "epubx";
            // The stored ext picks the resource suffix: "jpg" maps to .res and any other value
            // maps to .epubx, so id "abc" with ext "jpg" targets "abc.res".
            if (book_data.getExt().equals("jpg")) ext = "res";
            String res_file_name = prd_id + "." + ext;

            File res_file = mContext.getFileStreamPath(res_file_name);
			if (res_file.exists()) {
				mContext.deleteFile(res_file_name);
				Log.d(TAG, "res file delete:");
			} else {
				Log.d(TAG, "res file is nothing:" + res_file_name);

                // When the expected file is missing, each of .res, .epub and .epubx is tried in
                // turn, so a resource saved under a suffix other than the one ext implies is still
                // removed.
                res_file_name = prd_id + ".res";
                if (mContext.getFileStreamPath(res_file_name).exists()) mContext.deleteFile(res_file_name);

                res_file_name = prd_id + ".epub";
                if (mContext.getFileStreamPath(res_file_name).exists()) mContext.deleteFile(res_file_name);

                res_file_name = prd_id + ".epubx";
                if (mContext.getFileStreamPath(res_file_name).exists()) mContext.deleteFile(res_file_name);

			}

            //最終閲覧ページ削除
            if (book_data.getExt().equals("jpg")) {
                //for comic
                SharedPreferences formStore =
                        mContext.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
                // This key is built the same way as in saveLastPage and getLastPage, so removing
                // it makes getLastPage fall back to its default start page.
                String last_page_str =
                        PapylessCommClass.ImageViewPreferKeyHead + prd_id + PapylessCommClass.ImageViewPreferKeyLastPageBottom;
                if (formStore.contains(last_page_str)) {
                    Log.d(TAG, "last page delete res");
                    SharedPreferences.Editor editor = formStore.edit();
                    editor.remove(last_page_str);
                    editor.commit();
                }
            } else {
                Log.d(TAG, "cache clear");
            }


            // true means the row was found and processed; the outcome of each single file delete
            // is not checked.
            ret = true;
        }

		return ret;
	}


    /**
     * Reads the row after the cursor's current position by fixed column index, so indexes 0 to 10
     * must match the column order of the adapter's book query; column 8 counts as new only when it
     * equals 1, and column 10 (rental end) goes last to the constructor. Returns null when there
     * is no next row.
     */
    private static BookData convertCursorToBookData(Cursor mBookCursor) {

        BookData book_data = null;
        if (mBookCursor.moveToNext()) {

            String tmp_prd_id = mBookCursor.getString(0);
            String title = mBookCursor.getString(1);
            String ext = mBookCursor.getString(2);
            int openlr = mBookCursor.getInt(3);
            int page_max = mBookCursor.getInt(4);
            String description = mBookCursor.getString(5);
            String regist_date = mBookCursor.getString(6);
            String update_date = mBookCursor.getString(7);
            String rental_end = mBookCursor.getString(10);
            int new_int = mBookCursor.getInt(8);
            boolean flg_new = false;
            if (new_int == 1) flg_new = true;
            String user_id = mBookCursor.getString(9);


            book_data = new BookData(tmp_prd_id, title, ext, openlr, page_max, description, regist_date, update_date, flg_new, user_id, rental_end);
        }
        return book_data;
    }



	/**
	 * Returns an empty list when the file does not exist and null when opening or reading fails;
	 * writers treat null as "state unknown" and skip writing rather than overwrite a list they
	 * could not read.
	 */
	public ArrayList<String> getNewBookArray(Context mContext) {

        ArrayList<String> newBookArr = new ArrayList<String>(10);

    	try {

        	File file = mContext.getFileStreamPath(FILE_NAME_NEW_BOOK_LIST);
        	if (file.exists()) {

				InputStream in;
				BufferedReader reader;

				in = mContext.openFileInput(FILE_NAME_NEW_BOOK_LIST);
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

    			String prd_id;
	    		while ( (prd_id = reader.readLine()) != null ) {
	    			if (prd_id.length() >= 1) {
	            		newBookArr.add(prd_id);
	    			}
	        	}

	    		in.close();
        	}

    	} catch (FileNotFoundException e) {
			e.printStackTrace();
    		newBookArr = null;
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
    		newBookArr = null;
		} catch (IOException e) {
			e.printStackTrace();
			newBookArr = null;
		}

		return newBookArr;

    }


    /**
     * Returns false only when the list cannot be read; write errors are logged but still return
     * true. An id already present is not appended again, so appends alone never create duplicates.
     */
    public boolean saveNewBookData(Context mContext, String prd_id) {

    	boolean ret = true;
        Log.d(TAG, "saveNewBookData:" + prd_id);

        ArrayList<String> newBookArr = getNewBookArray(mContext);
        if (newBookArr == null) {
        	ret = false;
        } else if (!newBookArr.contains(prd_id)) {

	    	try {
	    		FileOutputStream out;
	    		PrintWriter writer;
	    		// MODE_APPEND creates the file if needed and adds to its end; the trailing newline
	    		// keeps each id on its own line for readLine in getNewBookArray.
	    		out = mContext.openFileOutput(FILE_NAME_NEW_BOOK_LIST, Context.MODE_APPEND);
	    		writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
	    		writer.append(prd_id + "\n");
	    		writer.close();
	    		out.close();
	    	} catch (FileNotFoundException e) {
				Log.e(TAG, "saveNewBookData:FileOutputStream error");
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "saveNewBookData:OutputStreamWriter error");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "saveNewBookData:FileOutputStream close error");
				e.printStackTrace();
			}
        }

        return ret;

    }


    //New Book情報から削除
    public boolean removeNewBookData(Context mContext, String prd_id) {

    	// Returns false only when the list is unreadable; an absent id returns true without
    	// writing. Every matching line is dropped, so [a, b, a, c] minus a is written back as
    	// "b\nc\n".
    	boolean ret = false;

        Log.d(TAG, "removeNewBookData:" + prd_id);
        ArrayList<String> newBookArr = getNewBookArray(mContext);
        if (newBookArr != null) {

        	if (newBookArr.contains(prd_id)) {
        		//削除処理呼び出し

        		String write_str = "";
                for (int i = 0; i < newBookArr.size(); i++) {
                    String tmp_prd_id = newBookArr.get(i);
                    if (tmp_prd_id.equals(prd_id)) {
                    	// Matching ids are only logged here and left out of write_str.
                    	Log.e(TAG, "exception:" + prd_id);
                    	//for debug
                    } else {
                    	write_str += tmp_prd_id + "\n";
                    }
                }

                //write
		    	try {
		    		FileOutputStream out;
		    		PrintWriter writer;
		    		// MODE_PRIVATE here opens the file for overwrite, so the whole file is
		    		// replaced by write_str; an empty write_str leaves an empty file, which reads
		    		// back as an empty list.
		    		out = mContext.openFileOutput(FILE_NAME_NEW_BOOK_LIST, Context.MODE_PRIVATE);
		    		writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		    		writer.write(write_str);
		    		writer.close();
		    		out.close();
		    	} catch (FileNotFoundException e) {
					Log.e(TAG, "removeNewBookData:FileOutputStream error");
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "removeNewBookData:OutputStreamWriter error");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, "removeNewBookData:FileOutputStream close error");
					e.printStackTrace();
				}

				ret = true;

        	} else {
        		//処理なし
        		ret = true;
        	}
        }

        return ret;


    }


	/**
	 * commit writes synchronously, so a following getLastTabID sees the new value.
	 */
	public static void saveLastTabID(Context context, int _last_tab) {
		SharedPreferences formStore =
			context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = formStore.edit();

		Log.d(TAG, "save_last_tab=" + _last_tab);
		String last_tab_str = PapylessCommClass.TabPreferKeyLastPage;
		editor.putInt(last_tab_str, _last_tab);
		editor.commit();
	}



	public static int getLastTabID(Context context) {

		Log.d(TAG, "getLastTabID:");

		SharedPreferences formStore =
			context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
		String last_tab_str = PapylessCommClass.TabPreferKeyLastPage;
		// With no saved value the shelf tab is returned; this default differs from the one
		// getStartTabSetting uses.
		int last_tab = formStore.getInt(last_tab_str, PapylessCommClass.TAB_ID_SHELF);

		Log.d(TAG, "last_tab=" + last_tab);
		return last_tab;
	}



	public static void saveStartTabSetting(Context context, int _top_setting) {
		SharedPreferences formStore =
			context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = formStore.edit();

		Log.d(TAG, "top_setting=" + _top_setting);
		String last_tab_str = PapylessCommClass.TabPreferKeyStartPageSetting;
		editor.putInt(last_tab_str, _top_setting);
		editor.commit();
	}



	public static int getStartTabSetting(Context context) {

		Log.d(TAG, "getStartTabSetting:");

		SharedPreferences formStore =
			context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
		String start_tab_str = PapylessCommClass.TabPreferKeyStartPageSetting;
		// Defaults to ST_TAB_ID_SHELF, a separate constant from the TAB_ID_SHELF default of
		// getLastTabID.
		int start_tab = formStore.getInt(start_tab_str, PapylessCommClass.ST_TAB_ID_SHELF);

		Log.d(TAG, "top_setting=" + start_tab);
		return start_tab;
	}



	public static void saveLastShelfID(Context context, int _last_page) {
		SharedPreferences formStore =
			context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = formStore.edit();

		Log.d(TAG, "save_last_page=" + _last_page);
		String last_page_str = PapylessCommClass.BookShelfPreferKeyLastPage;
		editor.putInt(last_page_str, _last_page);
		editor.commit();
	}



	public static int getLastShelfID(Context context) {

		Log.d(TAG, "getLastShelfPage:");

		SharedPreferences formStore =
			context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
		String last_page_str = PapylessCommClass.BookShelfPreferKeyLastPage;
		// Page 0 is returned when no shelf page was saved.
		int last_page = formStore.getInt(last_page_str, 0);

		Log.d(TAG, "last_page=" + last_page);
		return last_page;
	}



	/**
	 * Both wrappers share writeBookHistory: mode 1 puts prd_id at the front, and mode -1 rebuilds
	 * the list without it.
	 */
	public static boolean addReadHistory(Context context, String type, String prd_id) {
		return writeBookHistory(context, type, prd_id, 1);
	}

	public static boolean removeReadHistory(Context context, String type, String prd_id) {
		return writeBookHistory(context, type, prd_id, -1);
	}

	//mode
	//1: add
	//-1: remove
	private static boolean writeBookHistory(Context context, String type, String prd_id, int mode) {

		// History is one comma-terminated string per type; an unknown type returns false and
		// writes nothing. Any existing copy of prd_id is dropped while rebuilding, so adding moves
		// it to the front: "x,y," plus y gives "y,x,", and removing x from "x,y," gives "y,".
		boolean ret = false;

		if (type.equals("download") ||
			type.equals("read")
		) {
			SharedPreferences formStore = context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = formStore.edit();

			String[] now_list = getBookHistory(context, type);
			String save_str = prd_id + ",";

			//remove
			if (mode == -1) {
				save_str = "";
			}

			//now_list include existing prd_id
			if (now_list.length >= 1) {
				for (int i=0; i < now_list.length; i++) {
					String tmp_prd_id = now_list[i];
					if (tmp_prd_id.length() >= 1 && !(tmp_prd_id.equals(prd_id))) {
						// The limit applies to the old list's index, not to the number kept: only
						// entries at index 0 to 20 can be carried over, so after an add the string
						// holds at most 22 ids.
						if (i > 20) break; //Limit
						save_str += (tmp_prd_id + ",");
					}
				}
			}
			Log.d(TAG, "save_history=" + type + "," + prd_id);

			// The read key is the default, and "download" switches to the download key; the same
			// choice is made in clearBookHistory and getBookHistory.
			String history_key = PapylessCommClass.BookHistoryPreferKeyRead;
			if (type.equals("download")) {
				history_key = PapylessCommClass.BookHistoryPreferKeyDL;
			}

			editor.putString(history_key, save_str);
			editor.commit();

			ret = true;

		}

		return ret;
	}


	/**
	 * Stores an empty string instead of removing the key; getBookHistory reads that as no entries.
	 * Unknown types return false.
	 */
	public static boolean clearBookHistory(Context context, String type) {

		boolean ret = false;

		if (type.equals("download") ||
			type.equals("read")) {
			SharedPreferences formStore = context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = formStore.edit();

			String history_key = PapylessCommClass.BookHistoryPreferKeyRead;
			if (type.equals("download")) {
				history_key = PapylessCommClass.BookHistoryPreferKeyDL;
			}

			editor.putString(history_key, "");
			editor.commit();

			ret = true;

		}

		return ret;
	}


	/**
	 * Never returns null: unknown types and empty or comma-less strings give an empty array. split
	 * drops trailing empty strings, so "a,b," gives [a, b], but ",a," gives ["", "a"], whose empty
	 * entry writeBookHistory skips.
	 */
	public static String[] getBookHistory(Context context, String type)  {

			String[] array_to_return;

			if (type.equals("download") ||
				type.equals("read")) {
				SharedPreferences formStore = context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
				String history_key = PapylessCommClass.BookHistoryPreferKeyRead;
				if (type.equals("download")) {
					history_key = PapylessCommClass.BookHistoryPreferKeyDL;
				}

				String history_str = formStore.getString(history_key, "");

				//no exist or split
					if (history_str.length() < 1) {
						array_to_return = new String[0];
					} else {
						// Every entry writeBookHistory stores ends with a comma, so a non-empty
						// value without one is read as no history.
						int point = history_str.indexOf(",");
						if (point == -1) {
							array_to_return = new String[0];
						} else {
							array_to_return = history_str.split(",");
						}
					}

			} else {
				array_to_return = new String[0];
			}

			return array_to_return;

	}


	public static void saveLastPage(Context context, String prd_id, int _last_page) {
		SharedPreferences formStore = context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = formStore.edit();

		Log.d(TAG, "save_last_page=" + _last_page);
		// The key is the image-view head, then the id, then the last-page suffix, so each book has
		// its own entry; deleteBook removes it for "jpg" books.
		String last_page_str = PapylessCommClass.ImageViewPreferKeyHead + prd_id + PapylessCommClass.ImageViewPreferKeyLastPageBottom;
		editor.putInt(last_page_str, _last_page);
		editor.commit();
	}


	/**
	 * A saved page is returned as is, whatever the open style. Unsaved with max_page 120 gives 0
	 * for OPEN_STYLE_RIGHT and 120 for any other style.
	 */
	public static int getLastPage(Context context, String prd_id, int max_page, int open_style) {

		Log.d(TAG, "getLastPage:" + prd_id + "," + max_page + "," + open_style);

		SharedPreferences formStore = context.getSharedPreferences(PapylessCommClass.papy_app_prefer_name, Context.MODE_PRIVATE);
		String last_page_str = PapylessCommClass.ImageViewPreferKeyHead + prd_id + PapylessCommClass.ImageViewPreferKeyLastPageBottom;

		int last_page = formStore.getInt(last_page_str, -1);
		// -1 means no saved page, so a stored -1 is also treated as unsaved. OPEN_STYLE_RIGHT
		// starts at page 0; any other value starts at max_page.
		if (last_page == -1) {
			if (open_style == PapylessCommClass.OPEN_STYLE_RIGHT) {
				last_page = 0;
			} else {
				last_page = max_page;
			}
		}


		Log.d(TAG, "last_page=" + last_page);

		return last_page;

	}


	/**
	 * Reads the downloading list with the same format and the same null and empty rules as
	 * getNewBookArray.
	 */
	public ArrayList<String> getNowDLBookArray(Context mContext) {

        ArrayList<String> dlBookArr = new ArrayList<String>(10);

    	try {

        	File file = mContext.getFileStreamPath(FILE_NAME_DL_BOOK_LIST);
        	if (file.exists()) {

				InputStream in;
				BufferedReader reader;

				in = mContext.openFileInput(FILE_NAME_DL_BOOK_LIST);
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

    			String prd_id;
	    		while ( (prd_id = reader.readLine()) != null ) {

	    			if (prd_id.length() >= 1) {
	    				dlBookArr.add(prd_id);
	    			}
	        	}

	    		in.close();
        	}

    	} catch (FileNotFoundException e) {
			e.printStackTrace();
    		dlBookArr = null;
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
    		dlBookArr = null;
		} catch (IOException e) {
			e.printStackTrace();
			dlBookArr = null;
		}

		return dlBookArr;

    }


    /**
     * Same rules as saveNewBookData: false only when the list is unreadable, no duplicate append,
     * write errors logged with true still returned.
     */
    public boolean saveNowDLBookData(Context mContext, String prd_id) {

    	boolean ret = true;

        Log.d(TAG, "dlNewBookData:" + prd_id);

        ArrayList<String> dlBookArr = getNowDLBookArray(mContext);
        if (dlBookArr == null) {
        	ret = false;
        } else if (!dlBookArr.contains(prd_id)) {

	    	try {
	    		FileOutputStream out;
	    		PrintWriter writer;
	    		out = mContext.openFileOutput(FILE_NAME_DL_BOOK_LIST, Context.MODE_APPEND);
	    		writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
	    		writer.append(prd_id + "\n");
	    		writer.close();
	    		out.close();
	    	} catch (FileNotFoundException e) {
				Log.e(TAG, "saveNowDLBookData:FileOutputStream error");
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "saveNowDLBookData:OutputStreamWriter error");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "saveNowDLBookData:FileOutputStream close error");
				e.printStackTrace();
			}
        }
        //既にIDあり　処理なし

        return ret;

    }


    //NowDL情報から削除
    public boolean removeNowDLBookData(Context mContext, String prd_id) {

    	// Same contract as removeNewBookData, applied to the downloading list; checkDLEnd and
    	// deleteBook call it to clear finished or deleted books.
    	boolean ret = false;

        Log.d(TAG, "removeNowDLBookData:" + prd_id);
        ArrayList<String> dlBookArr = getNowDLBookArray(mContext);
        if (dlBookArr != null) {
        	if (dlBookArr.contains(prd_id)) {
        		//削除処理呼び出し

        		String write_str = "";
                for (int i = 0; i < dlBookArr.size(); i++) {
                    String tmp_prd_id = dlBookArr.get(i);
                    if (tmp_prd_id.equals(prd_id)) {
                    	Log.d(TAG, "exception:" + prd_id);
                    	//for debug
                    } else {
                    	write_str += tmp_prd_id + "\n";
                    }
                }

                //write
		    	try {
		    		FileOutputStream out;
		    		PrintWriter writer;
		    		out = mContext.openFileOutput(FILE_NAME_DL_BOOK_LIST, Context.MODE_PRIVATE);
		    		writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		    		writer.write(write_str);
		    		writer.close();
		    		out.close();
		    	} catch (FileNotFoundException e) {
					Log.e(TAG, "removeNowDLBookData:FileOutputStream error");
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "removeNowDLBookData:OutputStreamWriter error");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, "removeNowDLBookData:FileOutputStream close error");
					e.printStackTrace();
				}

				ret = true;

        	} else {
        		//処理なし
        		ret = true;
        	}

        }

        return ret;
    }


    //DL中断を判定
	//	prd_idがDL中リストにあるか
	//		ある　true
	//		ない　false
    public boolean checkDLContinue(Context context, String _prd_id) {

		ArrayList<String> downloading_array = getNowDLBookArray(context);
		// An unreadable list (null) counts as not downloading, so this returns false.
		return downloading_array != null && downloading_array.contains(_prd_id);

	}


	/**
	 * The expected size comes from the index data and the actual size from the resource file. A
	 * total below 1 (no index, or an index describing zero bytes) gives false and leaves the list
	 * alone. With total 5000, a file of 5000 or more returns true and drops the id from the
	 * downloading list, and 4999 returns false.
	 */
	public boolean checkDLEnd(Context mContext, String prd_id) {

		boolean ret = false;

		Log.d(TAG, "checkDLEnd.");

		PapyContentsResManager contnts_manager = new PapyContentsResManager();

		int total_size = contnts_manager.getResFileSizeFromIdxdata(mContext, prd_id);
		if (total_size < 1) {
			Log.d(TAG, "checkDLEnd:total idx size is 0.");
		} else {
			int res_file_size = contnts_manager.getResFileSize(mContext, prd_id);

			if (res_file_size >= total_size) {

				Log.d(TAG, "checkDLEnd:DL finished.");
				ret = true;

				removeNowDLBookData(mContext, prd_id);

			} else if (res_file_size < total_size) {
				Log.d(TAG, "checkDLEnd:." + res_file_size + "<" + total_size);
			}
		}

		return ret;
	}


	public boolean existsContentsIdxFile(Context mContext, String prd_id) {

		Log.d(TAG, "existsContentsIdxFile.");

		boolean ret = false;

		PapyContentsResManager contnts_manager = new PapyContentsResManager();
		// Presence is judged by the size the index data reports, not by a file check, so an index
		// describing zero bytes counts as absent.
		int total_size = contnts_manager.getResFileSizeFromIdxdata(mContext, prd_id);

		Log.d(TAG, "existsContentsIdxFile:size=" + total_size);

		if (total_size >= 1) ret = true;

		return ret;
	}


	public HashMap<Integer, String[]> getAllRelationData(PapyDBAdapter db_adapter) {

		Log.d(TAG, "getAllRelationData");

        // The map is passed through from the adapter unchanged, and its keys and values follow the
        // adapter's layout.
        HashMap<Integer, String[]> relation_hash = db_adapter.getAllRelationData();

		return relation_hash;
	}

}
