/*
 * Keeps the in-memory library: books keyed by product ID, and a list of shelves, each of which
 * maps product IDs to positions. Shelves are looked up by shelf number with a linear scan, and the
 * per-shelf helpers pass a shelf number through getShelfData before delegating to ShelfData. A
 * book must be registered in the book map before setBookSort or changeBookSort will place or move
 * it on a shelf. List order is insertion order until sortBookShelf sorts by each shelf's sort
 * number, and the index-based lookups follow the current order.
 */
package jp.co.renvelor.papylessapps.data.bookdata;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.renvelor.en_renta.R;

public class BookDataManager {
	
	private final static String TAG = BookDataManager.class.getSimpleName();
	private HashMap<String,BookData> book_hash_map; 
	class ShelfComparator implements Comparator<ShelfData>{
		@Override
		public int compare(ShelfData shelf1,ShelfData shelf2){
			return shelf1.getSortNo() - shelf2.getSortNo();
		}
	}
	private ArrayList<ShelfData> shelf_array;
	
	public BookDataManager(){
		book_hash_map = new HashMap<String, BookData>();
		shelf_array = new ArrayList<ShelfData>(50);
	}
	
	public void addBook
	(String prd_id, String title, String ext,int openlr,int page_max, String description, String regist_date, String update_date, boolean flg_new,String user_id,String rental_end) 
	{
		BookData book_data = new BookData(prd_id,title,ext,openlr,page_max,description,regist_date,update_date,flg_new,user_id,rental_end);
		// A prd_id already present is replaced, not duplicated; addBook(BookData) behaves the same
		// way.
		book_hash_map.put(prd_id, book_data);
	}
	
	public void addBook(BookData book_data)
	{
		book_hash_map.put(book_data.getPrdID(), book_data);
	}
	public void removeBook(BookData book_data)
	{
		book_hash_map.remove(book_data.getPrdID());
	}

	public void removeBook(String prd_id)
	{
		book_hash_map.remove(prd_id);
	}
	
	public BookData getBookData(String prd_id)
	{
		BookData book_data = null;
		
		if(isSetBookData(prd_id))
		{
			book_data = this.book_hash_map.get(prd_id);
		}
		return book_data;
	}
	public boolean isSetBookData(String prd_id)
	{
		boolean flg_data = true;
		
		flg_data = book_hash_map.containsKey(prd_id);
		
		return flg_data;
	}
	
	//Bookshelf
	public void addBookShelf(int shelf_no, String shelf_name,String regist_date,int sort_no)
	{
		ShelfData shelf_data = new ShelfData(shelf_no,shelf_name,regist_date,sort_no);
		shelf_array.add(shelf_data);
	}
	public ShelfData getShelfData(int shelf_no)
	{
		ShelfData shelf_data = null;
		
		Iterator<ShelfData> iter = shelf_array.iterator();
		
		while(iter.hasNext())
		{
			// The first shelf in list order with this number is returned, or null if none matches.
			ShelfData tmp_data = iter.next();
			if(tmp_data.getShelfNo() == shelf_no)
			{
				shelf_data = tmp_data;
				break;
			}
		}
		
		return shelf_data;
	}
	
	//商品IDからShelfデータを１つ返す
	public ShelfData getOneShelfDataByPrdId(String prd_id)
	{
		ShelfData shelf_data = null;
		
		Iterator<ShelfData> iter = shelf_array.iterator();
		
		while(iter.hasNext())
		{
			ShelfData tmp_data = iter.next();
			if(tmp_data.hasBook(prd_id))
			{
				shelf_data = tmp_data;
				break;
			}
		}
		
		return shelf_data;
	}
	//ShelfデータをSortNoより取得
	public ShelfData getShelfDataBySortNo(int sort_no)
	{
		ShelfData shelf_data = null;
		// sort_no is used as a list index. Values from 1 to size-1 select that element. Any other
		// value, including 0 and out-of-range numbers, falls back to the first shelf. With no
		// shelves, get(0) throws IndexOutOfBoundsException.
		if(sort_no > 0 && (sort_no+1) <= this.shelf_array.size())shelf_data = shelf_array.get(sort_no);
		else shelf_data = shelf_array.get(0);
		
		return shelf_data;
	}
	//ShelfIDよりSortNoを取得（見つからなければ0）
	public int getSortNoByShelfID(int shelf_id)
	{
		Iterator<ShelfData> iter = shelf_array.iterator();
		int sort_no = 0;
		while(iter.hasNext())
		{
			// The counter is raised before the check, so sort_no - 1 is the list index of the
			// match. A match on the first shelf returns the same 0 as a miss.
			sort_no++;
			ShelfData tmp_data = iter.next();
			if(tmp_data.getShelfNo() == shelf_id)
			{
				return sort_no -1;
			}
		}
		return 0;
	}	
	
	public int getShelfNum()
	{
		return shelf_array.size();
	}
	
	//shelf_idとbook_posより書籍を返す
	public String getPrdIdAtShelf(int shelf_id,int book_pos)
	{
		String prd_id;
		
		// shelf_id must name an existing shelf. getShelfData returns null otherwise, and the next
		// call then throws NullPointerException. getBookNum and getBookDataHash share this
		// precondition.
		ShelfData shelf_data = getShelfData(shelf_id);
		
		prd_id = shelf_data.getBookPrdID(book_pos);
		
		return prd_id;
	}	
	
	
	public int getBookNum(int shelf_id)
	{
		ShelfData shelf_data = getShelfData(shelf_id);
		
		return shelf_data.getBookNum();
	}
	
	public int getAllBookNum()
	{
		return book_hash_map.size();
	}	
	
	public HashMap<String,Integer> getBookDataHash(int shelf_id)
	{
		ShelfData shelf_data = getShelfData(shelf_id);
		
		return shelf_data.getBookDataHash();
	}
	
	//sort bookshelf
	public void sortBookShelf(){
		Collections.sort(this.shelf_array,new ShelfComparator());
	}

	//create tmp name
	public String getTmpShelfName(Context mContext){
		String shelf_name = mContext.getString(R.string.com_new_shelf);//初期名を設定
		ShelfData tmp_data;
		Iterator<ShelfData> iter = this.shelf_array.iterator();
		int count = 0;
		
		while(iter.hasNext()){
			tmp_data= iter.next();
			if(tmp_data.getShelfName().equals(shelf_name)){
				// On a clash the iterator restarts, so each new candidate is checked against every
				// shelf. With shelves named "N" and "N(1)", where "N" is the base string, the
				// result is "N(2)".
				iter = this.shelf_array.iterator();
				count +=1;
				shelf_name = mContext.getString(R.string.com_new_shelf) + "(" + count + ")";
			}
		}
		return shelf_name;
	}
	
	//insert data
	public boolean setBookSort(int shelf_id,String prd_id,int book_pos){
		
		boolean flg = false;
		ShelfData shelf_data = getShelfData(shelf_id);
		
		// Proceeds only when the shelf exists and prd_id is registered in the book map.
		// ShelfData.addBook then sets the position directly, replacing any earlier position on
		// that shelf without shifting other books.
		if(shelf_data == null)Log.e(TAG,"setBookSort:shelf data is null");
		else if(!isSetBookData(prd_id))Log.w(TAG,"setBookSort:shelf data is already exists");
		else{
			shelf_data.addBook(prd_id, book_pos);
			flg = true;
		}
		return flg;
	}

	//move data
	public boolean changeBookSort(int shelf_id,String prd_id,int book_pos){
		
		boolean flg = false;
		// Returns true when the shelf exists, the book is registered and changeBookPos moved it.
		ShelfData shelf_data = getShelfData(shelf_id);
		
		if(shelf_data != null && isSetBookData(prd_id)){
			flg = shelf_data.changeBookPos(prd_id, book_pos);
		}
		return flg;
	}
	
	public ArrayList<ShelfData> getShelfArray(){
		// The live list is returned, so changes made by callers affect this manager;
		// getBookHashMap does the same for the book map.
		return this.shelf_array;
	}
	
	public HashMap<String,BookData> getBookHashMap(){
		return this.book_hash_map;
	}
}
