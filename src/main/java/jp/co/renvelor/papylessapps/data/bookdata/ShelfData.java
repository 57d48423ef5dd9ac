/*
 * Represents one shelf as a map from product ID to position, plus its number, name, registration
 * date and sort number. Positions are set directly by addBook or shifted by changeBookPos, and
 * lookups by position scan the whole map.
 */
package jp.co.renvelor.papylessapps.data.bookdata;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class ShelfData {
	
	private final static String TAG = ShelfData.class.getSimpleName();
	
	private int shelf_no;
	private String shelf_name;
	private String regist_date;
	
	private HashMap<String,Integer> bookDataHash;
	private int sort_no = 0;
	
	public ShelfData(int shelf_no,String shelf_name,String regist_date,int sort_no)
	{
		this.shelf_no = shelf_no;
		this.shelf_name = shelf_name;
		this.regist_date = regist_date;
		this.sort_no = sort_no;
		this.bookDataHash = new HashMap<String,Integer>();
	}
	
	public void addBook(String prd_id,int book_pos){
		// Overwrites any earlier position for prd_id while other books keep theirs, so two books
		// can end up at one position.
		bookDataHash.put(prd_id, book_pos);
		Log.d(TAG,"id="+prd_id+"pos=" + book_pos +"size="+bookDataHash.size());
	}
	
	public void remmveBook(String prd_id){
		if(bookDataHash.containsKey(prd_id)){
			bookDataHash.remove(prd_id);
		}
	}
	
	public boolean changeBookPos(String prd_id,int new_pos){
		boolean flg = true;
		if(bookDataHash.containsKey(prd_id)){
			Iterator<String> i;
			String key;
			int old_pos;
			old_pos = getBookPosition(prd_id);
			
			boolean flg_insert_to_right = true;
			// Returns true without changes when the book is already at new_pos; an unknown prd_id
			// returns false.
			if(old_pos == new_pos){//判定：変更なし
				return flg;
			}else if(old_pos > new_pos){
				flg_insert_to_right = false;
			}
			// New positions are collected here and written back after the scan. Moving right from
			// 2 to 5 lowers books at 3, 4 and 5 to 2, 3 and 4. Moving left from 5 to 2 raises
			// books at 2, 3 and 4 to 3, 4 and 5. The moved book takes new_pos.
			HashMap<String,Integer> changeDataHash = new HashMap<String, Integer>();
			int value;
			i = bookDataHash.keySet().iterator();
			while( i.hasNext() ){
				key = i.next();
				if(key.equals(prd_id)){
					changeDataHash.put(key, new_pos);
					continue;
				}
				value = bookDataHash.get(key);
				
				if(flg_insert_to_right){//挿入（挿入場所に来るまで）
					if(value > old_pos && value <= new_pos){
						changeDataHash.put(key, value - 1);
						Log.d(TAG,"change_data:"+key +",minus"+(value-1));
					}
				}else{
					if(value < old_pos && value >= new_pos){
						changeDataHash.put(key, value + 1);
						Log.d(TAG,"change_data:"+key +",plus:"+(value+1));
					}
				}
			}
			
			i = changeDataHash.keySet().iterator();
			while( i.hasNext() ){
				key = i.next();
				value = changeDataHash.get(key);
				bookDataHash.put(key, value);
			}
			Log.d(TAG,"change_data_finish:"+prd_id+","+String.valueOf(bookDataHash.get(prd_id)));
			
		}else{
			flg = false;
		}
		return flg;
	}
	
	public int getShelfNo()
	{
		return shelf_no;
	}
	
	public int getBookNum()
	{
		return bookDataHash.size();
	}	
	
	public int getMaxPosition(){
		// Returns 0 for an empty shelf, and also when every position is below 0.
		int max_no = 0;
		String key;
		int value;
		for(Iterator<String> i = bookDataHash.keySet().iterator(); i.hasNext();){
			key = i.next();
			value = bookDataHash.get(key);
			if(max_no < value){
				max_no = value;
			}
		}
		return max_no;
	}
	
	public String getShelfName()
	{
		return shelf_name;
	}
	
	public int getBookPosition(String prd_id){
		// Returns -1 when the book is not on this shelf; otherwise the stored position is unboxed
		// from the map.
		if(!hasBook(prd_id)) return -1;
		return bookDataHash.get(prd_id);
	}
	
	public boolean hasBook(String prd_id){
		return bookDataHash.containsKey(prd_id);
	}
	public String getBookPrdID(int book_pos){
		String prd_id = null;
		Iterator<String> iter;
		int value;
		
		Log.d(TAG,"getBookPrdID:book_pos="+book_pos);
		
		for(iter = bookDataHash.keySet().iterator(); iter.hasNext();){
			String tmp_key = iter.next();
			value = bookDataHash.get(tmp_key);
			
			// Returns the first key with this position in HashMap iteration order, which is
			// unspecified if several books share it. Returns null when none matches.
			if(book_pos == value){
				prd_id = tmp_key;
				break;
			}
		}
		return prd_id;
	}
	
	public int getSortNo()
	{
		return sort_no;
	}
	
	public HashMap<String,Integer> getBookDataHash()
	{
		// The live map is returned, so changes made by callers alter this shelf.
		return bookDataHash;
	}
}
