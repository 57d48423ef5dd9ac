package jp.co.renvelor.papylessapps.bookshelf;

import jp.co.renvelor.papylessapps.data.bookdata.BookData;

/**
 * 本棚上書籍データ類
 *
 */
public class ShelfBookData {

	/**
	 * Constructor
	 * @param book_data
	 */
	public ShelfBookData(BookData book_data) {
		// Wraps one book for a grid cell. The selection flag and test id live here, not in
		// BookData.
		this.book_data = book_data;
	}

	// book data
	private BookData book_data;

	// test val
	// 画面書籍ID
	private int test_id = 0;

	/**
	 * Set book data
	 * @param book_data
	 */
	public void setBookData(BookData book_data) {
		this.book_data = book_data;
	}

	/**
	 * Get book data
	 * @return
	 */
	public BookData getBookData() {
		return this.book_data;
	}

	/**
	 * Set test id
	 * @param id
	 */
	public void setTestId(int id) {
		test_id = id;
	}

	/**
	 * Get test_id
	 * @return
	 */
	public int getTestId() {
		return this.test_id;
	}

	// book select flag
	private boolean flg_check = false;

	/**
	 * Set select flg
	 * @param flg_check
	 */
	public void setFlgCheck(boolean  flg_check) {
		// Edit-mode selection. SortableListViewLayout toggles it on click, redraws the checkbox
		// from it on rebind and collects it in getCheckedItemList.
		this.flg_check = flg_check;
	}

	/**
	 * Get select flg
	 * @return
	 */
	public boolean getFlgCheck() {
		return flg_check;
	}
}
