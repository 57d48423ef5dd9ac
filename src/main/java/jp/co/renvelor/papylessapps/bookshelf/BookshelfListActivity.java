/*
 * Shows the bookshelves stored in the database and lets the user pick one, add, rename, delete or
 * reorder shelves, or move a set of books to another shelf. The launching Intent supplies the
 * current shelf id and, optionally, a comma-separated list of checked book ids. A non-empty list
 * turns on move mode, which hides the add and edit buttons and makes a row tap move the books and
 * finish. setBookShelfdata reads shelves from PapyDBAdapter into a fresh BookDataManager, and
 * ShelfAdapter draws that manager's sorted shelf array. Every change opens the adapter, writes,
 * reloads through reloadShelfData while the adapter is still open, and then closes it. Choosing a
 * shelf ends the screen with RESULT_OK and a sort number under
 * BookshelfActivity.INTENT_KEY_SORT_NO.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.ShelfData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBManager;

public class BookshelfListActivity extends Activity {
	private final static String TAG = BookshelfListActivity.class.getSimpleName();//デバッグ用タグ		  
	
	/**
	 * Extra for the shelf the caller is showing. It is read with a default of 1 and serves as the
	 * source shelf when books are moved and as the row that gets the check mark.
	 */
	public static final String INTENT_KEY_SHELF_ID="shelf_id";
	/**
	 * Extra holding checked book ids as one comma-separated string. Any non-empty value puts the
	 * screen into move mode.
	 */
	public static final String INTENT_KEY_CHECKED_ITEM_LIST="checked_item";
	
	private ListView list_view;
	
  	private ShelfAdapter shelf_adapter;

  	/**
  	 * True while rows show their edit controls. Row taps are ignored in this mode, and the back
  	 * key and back button leave the mode instead of closing the screen.
  	 */
  	private boolean flg_edit_mode=false;
  	/**
  	 * Set only in onCreate, from whether any checked ids arrived. It must be set before setViews
  	 * runs, because setViews reads it to hide buttons.
  	 */
  	private boolean flg_book_move_mode=false;
  	private ArrayList<String> checked_item_array;
  	/**
  	 * The wait dialog is reused only while it is still showing; startWaitDialog replaces it
  	 * otherwise.
  	 */
  	private ProgressDialog dialog;
  	
  	/**
  	 * Opened around each read or write and closed afterwards. setBookShelfdata reads through it,
  	 * so it must be open whenever shelves are loaded.
  	 */
  	private PapyDBAdapter db_adapter;
  	
  	private int first_shelf_id=1;  //最初に選択されている本棚
  	
  	/**
  	 * Replaced by a new instance on every setBookShelfdata call, so only an adapter built after
  	 * the call sees the new shelf array.
  	 */
  	private BookDataManager book_data_manager;

  	private Button button_back;
  	private Button button_add_shelf;
  	private Button button_edit_shelf;
  	private TextView text_page_title;
  	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // requestWindowFeature has to come before setContentView, or Android throws an exception.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    /*Intentからの情報を取得、後で使う*/
		setContentView(R.layout.activity_bookshelf_list);
		
		Intent intent = getIntent();
		first_shelf_id=intent.getIntExtra(INTENT_KEY_SHELF_ID, 1);
		String str_checked_list=intent.getStringExtra(INTENT_KEY_CHECKED_ITEM_LIST);
		if(str_checked_list==null){
			str_checked_list="";
		}

		checked_item_array = new ArrayList<String>(50);
		// "" leaves the list empty and move mode off. With "12,40" the list holds "12" and "40".
		if(str_checked_list.length()>0){
			String checked_list[]=str_checked_list.split(",");
			for(int i=0;i<checked_list.length;i++){
				checked_item_array.add(checked_list[i]);
				Log.d(TAG, "checked_id="+checked_list[i]);
			}
		}
		flg_book_move_mode=false;
		if(checked_item_array.size()>0){
			flg_book_move_mode=true;
		}
		
		// setViews needs flg_book_move_mode already computed, and setListeners needs the buttons
		// that setViews looks up.
		setViews();
		setListeners();
	    list_view = (ListView) findViewById(R.id.EditShelf_ListView_main);

		db_adapter = new PapyDBAdapter(this);
		db_adapter.open();
		
		// Shelves are read while the adapter is open. On failure the error dialog's OK closes the
		// screen, and no adapter is ever set on the list.
		boolean stat=setBookShelfdata();
		if(!stat){
			//List取得失敗のエラー処理
			db_adapter.close();
			this.showAleartFinishDialog(getString(R.string.pg_dialog_error), getString(R.string.err_msg_no_bookshelf_info));
		}else{
			//通常本棚リスト画面表示
			db_adapter.close();
			// getView inflates its own row layout, so the activity layout id passed here is not
			// used to draw rows.
			shelf_adapter = new ShelfAdapter( this, R.layout.activity_bookshelf_list ,  getShelfListData());
			list_view.setAdapter(shelf_adapter);
			this.setListViwListner();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setViews(){
		this.button_back = (Button) findViewById(R.id.EditShelf_Button_back);
		this.button_add_shelf = (Button) findViewById(R.id.EditShelf_Button_add_shelf);
		this.button_edit_shelf = (Button) findViewById(R.id.EditShelf_Button_edit);

		this.text_page_title=(TextView)findViewById(R.id.EditShelf_Text_title);
		
		// In move mode, the add and edit buttons become INVISIBLE, so they keep their space, and
		// the title switches to the move-target text.
		if(this.flg_book_move_mode){
			this.button_add_shelf.setVisibility(View.INVISIBLE);
			this.button_edit_shelf.setVisibility(View.INVISIBLE);
			this.text_page_title.setText(getString(R.string.bookshelf_list_ch_mv_shelf));
		}
	}
	/**
	 * Only the back key is handled here. The first press leaves edit mode and the next one
	 * finishes the screen. Other keys return false and are not consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean has_key_action = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(this.flg_edit_mode){
				this.flg_edit_mode=false;
				change_edit_mode_view();
				this.updateView();
			}else{
				finish();
			}
			has_key_action = true;
		}
		return has_key_action;
	}
	
	private void setListeners(){
		this.button_back.setOnClickListener(new EditShelfButtonClickListener());
		this.button_add_shelf.setOnClickListener(new EditShelfButtonClickListener());
		this.button_edit_shelf.setOnClickListener(new EditShelfButtonClickListener());
		
	}

	/**
	 * Handles the three header buttons by view id. Back mirrors onKeyDown, add shows a name
	 * dialog, and edit toggles edit mode.
	 */
	private class EditShelfButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.EditShelf_Button_back:
				if(flg_edit_mode){
					flg_edit_mode=false;
					change_edit_mode_view();
					updateView();
				}else{
					finish();
				}
				break;
			case R.id.EditShelf_Button_add_shelf:
				final EditText shelf_name_text = new EditText(v.getContext());
				// The placeholder name is fetched before the limit check. It becomes the hint and
				// also the name used when the field is left empty.
				final String tmp_shelf_name=book_data_manager.getTmpShelfName(getApplicationContext());
				//最大本棚数を超えている場合は、確認ダイアログのみ
				if(book_data_manager.getShelfNum()>=PapylessCommClass.MAX_SHELF_NUM){
					AlertDialog.Builder alertDlg = new AlertDialog.Builder(v.getContext());
					alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
					alertDlg.setMessage(getString(R.string.pg_dialog_shelf_limit_over,PapylessCommClass.MAX_SHELF_NUM
																				));
					alertDlg.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									return;
								}
							}
						);
					alertDlg.show();
					return;
				}
				
				shelf_name_text.setHint(tmp_shelf_name);
				new AlertDialog.Builder(v.getContext())
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(getString(R.string.shelflist_add_shelf))
								.setView(shelf_name_text)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Empty input falls back to the placeholder name.
												// Unlike renaming, no length cap is applied here.
												String new_shelf_name=tmp_shelf_name;
												if(shelf_name_text.getText().toString().length()>=1){
													new_shelf_name=shelf_name_text.getText().toString();
												}
												Log.d(TAG, "new shelf_name="+new_shelf_name);
												// reloadShelfData sits between open and close
												// because it reads every shelf through db_adapter.
												db_adapter.open();
												db_adapter.setNewShelfData(new_shelf_name);
												reloadShelfData();
												db_adapter.close();
											}
										})
								.setNegativeButton(getString(R.string.pg_dialog_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												return;
											}
										}
								).show();				
				break;
			case R.id.EditShelf_Button_edit:
				// Flips the mode, relabels the button, and redraws the rows so getView shows or
				// hides the per-row controls.
				flg_edit_mode= (flg_edit_mode)?false:true;
				change_edit_mode_view();
				updateView();
				break;
				
			}
		}
	}
	
	/**
	 * Changes only the edit button's label. Row controls change through updateView.
	 */
	private void change_edit_mode_view(){
		if(this.flg_edit_mode){
			button_edit_shelf.setText(getString(R.string.shelf_end_edit_mode));
		}else{
			button_edit_shelf.setText(getString(R.string.shelflist_edit));			
		}
	}
	
	/**
	 * Builds a new spinner dialog only when none exists or the previous one is no longer showing,
	 * so a visible dialog is never stacked. setCancelable(false) keeps the user from dismissing it
	 * while books are being moved.
	 */
	private void startWaitDialog(){
		boolean flg_show_dialog=false;
		//ダイアログ表示
		if(this.dialog==null){
			flg_show_dialog=true;
		}else if(this.dialog.isShowing()==false){
			flg_show_dialog=true;
		}
		
		
		if(flg_show_dialog){
			this.dialog = new ProgressDialog(this); 
			dialog.setTitle(getString(R.string.bookshelf_list_move_book_title));
			dialog.setMessage(getString(R.string.bookshelf_list_move_book_body));
	 
			// スタイルをクルクル設定  
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
			dialog.setCancelable(false);
			// プログレス最大値設定  
			dialog.setMax(100); // 0 ~ 100  
			// 現在値設定  
			dialog.setProgress(0);  
	 
			dialog.show();
		}
	}
	/**
	 * Expects startWaitDialog to have run first, since it reads this.dialog without a null check.
	 * It dismisses the dialog only if it is showing.
	 */
	private void stopDialog(){
		//ダイアログを閉じる
		if(this.dialog.isShowing()){
			this.dialog.dismiss();
		}
	}
	
	/**
	 * Returns false without wiring anything when the list is missing. It is called again after
	 * each reload, and setOnItemClickListener replaces any earlier listener.
	 */
	private boolean setListViwListner(){
		if(this.list_view==null){
			return false;			
		}
		this.list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(flg_book_move_mode){
					// getView stores each row's ShelfViewholder as the view tag. The holder's
					// shelf_id is the shelf shown in the tapped row.
					ShelfViewholder view_holder = (ShelfViewholder) view.getTag();
					int new_shelf_id=view_holder.shelf_id;
					int count=checked_item_array.size();
					// The move runs on the calling thread, between showing and dismissing the wait
					// dialog, and only when checked ids exist.
					if(count>0){
						startWaitDialog();
						
						db_adapter.open();
						db_adapter.changeMultiBookRelation(checked_item_array, first_shelf_id, new_shelf_id);
						db_adapter.close();
						
						stopDialog();
					}
					
					//ここでintentの設定
					Intent data=new Intent();
					// This branch returns the tapped row position under the sort-number key, while
					// moveToShelf returns the shelf's getSortNo.
					data.putExtra(BookshelfActivity.INTENT_KEY_SORT_NO, position);
				    setResult(RESULT_OK, data);
					finish();	
				}else{
					ShelfViewholder view_holder = (ShelfViewholder) view.getTag();
					int new_shelf_id=view_holder.shelf_id;
					// In edit mode, taps on rows do nothing, so only the row buttons act.
					if(!flg_edit_mode){
						moveToShelf(position,new_shelf_id);
					}
				}
			}
		});
		// Long-pressing a row then reaches onCreateContextMenu.
		registerForContextMenu(this.list_view); 	//コンテキストメニューと紐付け
		return true;
	}

	/**
	 * Must run while db_adapter is open. It builds a new ShelfAdapter instead of notifying the old
	 * one, because book_data_manager and its array are replaced.
	 */
	private void reloadShelfData(){
		boolean stat=setBookShelfdata();
		if(!stat){
			//List取得失敗のエラー処理
			this.showAleartFinishDialog(getString(R.string.pg_dialog_error), getString(R.string.err_msg_no_bookshelf_info));
			
		}else{
			shelf_adapter=new ShelfAdapter( this, R.layout.activity_bookshelf_list ,  getShelfListData());
			list_view.setAdapter(shelf_adapter);
			this.setListViwListner();
		}
	}
	
	/**
	 * Redraws rows from the current list and flags without reading the database again. This is
	 * enough after a mode change.
	 */
	private void updateView(){
		shelf_adapter.notifyDataSetChanged();
		list_view.invalidate();
	}
	/**
	 * DBから本棚情報を取得し、BookDataManagerに設定する
	 */
	private boolean setBookShelfdata(){
	    /* 本棚データの取得 */
		boolean result=false;
		// A new manager on each load ensures that shelves deleted from the database do not stay in
		// the list.
		book_data_manager = new BookDataManager();
	    Cursor mShelfCursor = db_adapter.getAllShelfs();
		// Only a cursor with no columns counts as failure. A cursor with columns but no rows still
		// returns true with an empty list.
		if(mShelfCursor.getColumnCount()>=1){
		    for(;mShelfCursor.moveToNext(); ) {
		        // Columns are read by index: 0 shelf number, 1 name, 2 registration date, 3 sort
		        // number.
		        int shelf_no =  mShelfCursor.getInt(0);
		        String shelf_name = mShelfCursor.getString(1);
		        String regist_date = mShelfCursor.getString(2);
		        int sort_no = mShelfCursor.getInt(3);
		        Log.d(TAG,"shelf="+shelf_no+","+shelf_name+","+regist_date+","+sort_no);
		        book_data_manager.addBookShelf(shelf_no , shelf_name , regist_date , sort_no );
		    }
		    mShelfCursor.close();		
		    // Sorting happens after all rows are added and before any adapter reads the array.
		    book_data_manager.sortBookShelf();
		    return true;
		}else{
		    Log.e(TAG,"Error::No Shelf Data.");
		    return result;
		}
	}
	
	private ArrayList<ShelfData> getShelfListData(){
		return book_data_manager.getShelfArray();
	}
	
	/**
	 * 選択した本棚のソート番号を結果として返し、画面を閉じる。
	 * @param position
	 */
	private void moveToShelf(int position,int new_shelf_id){
		// Books move here only in move mode, and only before the result is set.
		if(flg_book_move_mode){
			db_adapter.open();
			db_adapter.changeMultiBookRelation(checked_item_array, first_shelf_id, new_shelf_id);
			db_adapter.close();
		}
		// The shelf is looked up by its number, and its own sort number becomes the result for the
		// caller.
		ShelfData shelf_data=book_data_manager.getShelfData(new_shelf_id);
		Intent data=new Intent();
		data.putExtra(BookshelfActivity.INTENT_KEY_SORT_NO, shelf_data.getSortNo());
	    setResult(RESULT_OK, data);
	    
		finish();
	}
	
	/**
	 * Looks up the shelf by number. If it is not found, an error dialog whose OK closes the screen
	 * is shown instead of the rename dialog.
	 */
	private void showEditShelfNameDialog(final int new_shelf_id){
		final ShelfData shelf_data=this.book_data_manager.getShelfData(new_shelf_id);
		
		if(shelf_data==null){
			//Shelf情報が取れないとき
			showAleartFinishDialog(getString(R.string.err_msg_edit_shelf_name_title),getString(R.string.err_msg_cannot_get_shelf_info));
		}else{
			final EditText shelf_name_text = new EditText(this);
			shelf_name_text.setInputType(InputType.TYPE_CLASS_TEXT);
			final String tmp_shelf_name=shelf_data.getShelfName();
			Log.d(TAG, "now shelf_name="+tmp_shelf_name);
			// The field starts with the current name, so pressing OK without edits keeps it.
			shelf_name_text.setText(tmp_shelf_name);
			new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(getString(R.string.bookshelf_rename_shelf_title))
							.setView(shelf_name_text)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											String new_shelf_name=tmp_shelf_name;
											// An empty field keeps the old name.
											if(shelf_name_text.getText().toString().length()>=1){
												new_shelf_name=shelf_name_text.getText().toString();
											}
											// A name of MAX_SHELF_NAME characters or more is cut
											// to its first MAX_SHELF_NAME characters. For example,
											// with a limit of 10, a 12-character name keeps its
											// first 10.
											if(new_shelf_name.length()>=PapylessCommClass.MAX_SHELF_NAME){
												new_shelf_name=new_shelf_name.substring(0, PapylessCommClass.MAX_SHELF_NAME);
											}
											Log.d(TAG, "new shelf_name="+new_shelf_name);
											db_adapter.open();
											// The update goes through a new PapyDBManager that
											// uses the already open adapter, and the list reloads
											// before the adapter is closed.
											PapyDBManager db_manager=new PapyDBManager();
											db_manager.updateShelfName(db_adapter,shelf_data.getShelfNo(), new_shelf_name);
											reloadShelfData();
											db_adapter.close();
										}
									})
							.setNegativeButton(getString(R.string.pg_dialog_cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											return;
										}
									}
							).show();				
		}
	}

	/**
	 * Offers "move to shelf" as item 0 and "rename" as item 1. The first row gets only item 0, so
	 * which==1 can occur only for other rows.
	 */
	private void showBookShelfListDialog(final int position,final int shelf_id){
		CharSequence[] items = {getString(R.string.bookshelf_move_to_shelf)
								,getString(R.string.bookshelf_rename_shelf_title)
		};
		CharSequence[] tmp_items=items;
		
		// Row 0 cannot be renamed from this menu, and edit mode likewise hides its rename button.
		if(position==0){
			//先頭の本棚に関しては、「本棚名の変更」を許可しない
			tmp_items = new CharSequence[] {getString(R.string.bookshelf_move_to_shelf)
			};
		}

		final CharSequence[] items_tmp=tmp_items;
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		
		// 選択リストを作成
		// アイテムが選択された時のリスナを指定
		alertDlg.setItems(
				items_tmp, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, items_tmp[which] + " Selected");
						if(which==1){
							//名前変更
							showEditShelfNameDialog(shelf_id);
						}else{
							//本棚移動
							moveToShelf(position,shelf_id);
						}
					}
				}
		);
		// Cancelボタンクリック時の処理
		alertDlg.setNegativeButton(
				"Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//なにもしない
					}
				}
		);
		// Backキー押下時や表示以外の個所のタッチ時にキャンセル可能にする
		alertDlg.setCancelable(true);
		// 表示
		AlertDialog dialog=alertDlg.create();
		dialog.show();

	}

	// コンテキストメニュー作成時
	@Override
	public void onCreateContextMenu(
			ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		// No menu items are added. The long-press only triggers the custom AlertDialog for the
		// pressed row.
		AdapterView.AdapterContextMenuInfo adapter_view_info = (AdapterView.AdapterContextMenuInfo)info;
		ListView listView = (ListView)view;
		// The cast holds because the list's adapter is an ArrayAdapter<ShelfData>.
		ShelfData shelf_data = (ShelfData)listView.getItemAtPosition(adapter_view_info.position);
		
		
		showBookShelfListDialog(adapter_view_info.position,shelf_data.getShelfNo());

	}

	/**
	 * Caches a row's child views and the shelf number it shows. shelf_id is rewritten on each
	 * bind, so a recycled row reports its current shelf.
	 */
	private static class ShelfViewholder {
		Button button_dummy;
		int shelf_id;
		TextView shelf_name;
		Button button_change;
		Button button_del ;
		Button button_up;
		Button button_down;
		ImageView check_image;
		LinearLayout linear_layout_second;

	}

	/**
	 * Keeps the list it was given as items. Row button handlers read from items at click time,
	 * using the position stored in the button tag.
	 */
	private class ShelfAdapter extends ArrayAdapter<ShelfData> {
		private ArrayList<ShelfData> items; 
		private LayoutInflater inflater;
        public ShelfAdapter(Context context, int textViewResourceId, ArrayList<ShelfData> objects) {
            super(context, textViewResourceId, objects);
                    this.items = objects;
                    this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        
        public ShelfAdapter(Context context, int resource,int textViewResourceId, ArrayList<ShelfData> objects) {
            super(context, resource,textViewResourceId, objects);
                    this.items = objects;
                    this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ShelfViewholder view_holder;
			// A row is inflated only when there is no recycled view. A recycled view brings its
			// holder back through the tag.
			if (view == null) {
				view_holder=new ShelfViewholder();
				view = inflater.inflate(R.layout.listview_col_bookshelf, null);
				view_holder.shelf_name=(TextView)view.findViewById(R.id.ListViewColShelf_Text_title);
				view_holder.button_dummy = (Button) view.findViewById(R.id.ListViewColShelf_Button_dummy);
				view_holder.button_change = (Button) view.findViewById(R.id.ListViewColShelf_Button_change_name);
				view_holder.button_up = (Button) view.findViewById(R.id.ListViewColShelf_Button_order_up);
				view_holder.button_down = (Button) view.findViewById(R.id.ListViewColShelf_Button_order_down);
				view_holder.button_del = (Button) view.findViewById(R.id.ListViewColShelf_Button_del);
				view_holder.check_image = (ImageView) view.findViewById(R.id.ListViewColShelf_Image_check);
				view_holder.linear_layout_second=(LinearLayout)view.findViewById(R.id.ListViewColShelf_linearLayout_second);
				view.setTag(view_holder);
			}else{
				view_holder = (ShelfViewholder) view.getTag();
			}
			
			if (items != null && items.size() >= position) {
				final ShelfData shelf_data = items.get(position);
				if (shelf_data != null) {
					view_holder.shelf_id=shelf_data.getShelfNo();
					if(view_holder.shelf_name != null){
						view_holder.shelf_name.setText(shelf_data.getShelfName());
					}
					//本棚削除ボタン（一番最初の本棚以外）
					if (view_holder.button_del != null) {
						// The position goes in the tag on every bind, so a recycled button always
						// reports the row it now shows.
						view_holder.button_del.setTag(position);
						// The first shelf never gets a delete button, and other rows get one only
						// in edit mode.
						if(position!=0&&flg_edit_mode){
							view_holder.button_del.setVisibility(View.VISIBLE);
							view_holder.button_del.setOnClickListener(
									new OnClickListener(){
										@Override
										public void onClick(View v) {
											int pos = ((Integer) v.getTag()).intValue();		//どのリストの変更か判定用のポジションを取得
											final ShelfData shelf_data = items.get(pos);
											showDeleteShelfDialog(shelf_data);
										}
									}
							);
						}else{
							view_holder.button_del.setVisibility(View.INVISIBLE);
						}
					}
					//選択時チェック表示(ダミーボタンは未使用)
					view_holder.button_dummy.setVisibility(View.INVISIBLE);
					// Outside edit mode, the check mark marks the shelf the screen was opened
					// with.
					if(shelf_data.getShelfNo()==first_shelf_id&&!flg_edit_mode){
						view_holder.check_image.setVisibility(View.VISIBLE);
					}else{
						view_holder.check_image.setVisibility(View.INVISIBLE);
					}
					
					//編集モードの場合、第一本棚以外を2段目表示(編集モード用)
					if(position!=0&&flg_edit_mode){
						view_holder.linear_layout_second.setVisibility(View.VISIBLE);
					}else{
						view_holder.linear_layout_second.setVisibility(View.GONE);
					}
					//ボタン本棚名変更
					if (view_holder.button_change != null) {
						view_holder.button_change.setTag(position);
						if(position!=0&&flg_edit_mode){
							view_holder.button_change.setVisibility(View.VISIBLE);
							view_holder.button_change.setOnClickListener(
									new OnClickListener(){
										@Override
										public void onClick(View v) {
											Log.d(TAG,"change");
											int pos = ((Integer) v.getTag()).intValue();		//どのリストの変更か判定用のポジションを取得
											final ShelfData shelf_data = items.get(pos);
											showEditShelfNameDialog(shelf_data.getShelfNo());
										}
									}
							);
						}else{
							// GONE removes the rename button's space, while the hidden delete
							// button stays INVISIBLE and keeps its space.
							view_holder.button_change.setVisibility(View.GONE);		
						}
					}
					

					
				
					if (view_holder.button_up != null) {
						view_holder.button_up.setTag(position);		//どのリストの変更か判定用のポジションを取得
						// Up is hidden on rows 0 and 1, so no shelf moves above the first one.
						// With rows 0 to 3, up appears on rows 2 and 3.
						if(position!=0&&position!=1&&flg_edit_mode){
							view_holder.button_up.setVisibility(View.VISIBLE);
							view_holder.button_up.setOnClickListener(
									new OnClickListener(){
		                                @Override
		                                public void onClick(View v) {
		                                	Log.d(TAG,"up shelf order");
		                                	int pos = ((Integer) v.getTag()).intValue();		//どのリストの変更か判定用のポジションを取得
		                                	final ShelfData shelf_data = items.get(pos);
		                        			
		                                	//本棚のソート順を前に持っていく。
		                                	db_adapter.open();
		                                	PapyDBManager db_manager=new PapyDBManager();
		                                	// Changes the order in the database, then rebuilds the
		                                	// adapter from a fresh read before closing.
		                                	db_manager.upShelfOrder(db_adapter, shelf_data.getShelfNo());
		                                	//本棚情報を再取得して再描画
		                                	reloadShelfData();
		                                	db_adapter.close();

	                                    	
	                                    }
									}
							); 
						}else{
							view_holder.button_up.setVisibility(View.GONE);		
						}
					}

					if (view_holder.button_down != null) {
						view_holder.button_down.setTag(position); 		//どのリストの変更か判定用のポジションを取得
						// Down is hidden on row 0 and on the last row. With rows 0 to 3, down
						// appears on rows 1 and 2.
						if(position!=0&&position!=items.size()-1&&flg_edit_mode){
							view_holder.button_down.setVisibility(View.VISIBLE);
							view_holder.button_down.setOnClickListener(
									new OnClickListener(){
		                                @Override
		                                public void onClick(View v) {
		                                	Log.d(TAG,"up shelf order");
		                                	int pos = ((Integer) v.getTag()).intValue();		//どのリストの変更か判定用のポジションを取得
		                                	final ShelfData shelf_data = items.get(pos);
		                        			
		                                	//本棚のソート順を後ろに持っていく。
		                                	db_adapter.open();
		                                	PapyDBManager db_manager=new PapyDBManager();
		                                	// Same open, write, reload and close order as the up
		                                	// button, with the shelf moved later instead.
		                                	db_manager.downShelfOrder(db_adapter, shelf_data.getShelfNo());
		                                	//本棚情報を再取得して再描画
		                                	reloadShelfData();
		                                	db_adapter.close();

	                                    	
	                                    }
									}
							); 
						}else{
							view_holder.button_down.setVisibility(View.GONE);		
						}
					}
					
						
				}
			}
			return view;
		}
	}
	
	/**
	 * Asks before deleting and names the shelf in the message. OK deletes by shelf number and
	 * reloads the list while the adapter is open.
	 */
	private void showDeleteShelfDialog(final ShelfData shelf_data){
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(getString(R.string.pg_dialog_deleteshelf,shelf_data.getShelfName()
																	));
		alertDlg.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						db_adapter.open();
						db_adapter.deleteShelfData(shelf_data.getShelfNo());
						reloadShelfData();
						db_adapter.close();
					}
				}
		);
		alertDlg.setNegativeButton(
				"Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//何もしない。
					}
				}
		);
		// Backキー押下時や表示以外の個所のタッチ時にキャンセル可能にする
		alertDlg.setCancelable(true);
		// 表示
		alertDlg.create().show();
		
	}
	
	/**
	 * Not cancelable, so only OK dismisses the dialog, and OK always closes the screen. It is used
	 * when shelf data cannot be loaded.
	 */
	private void showAleartFinishDialog(String title,String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog,int which)
	        {
	            finish();
	        }
	    });
		alertDialogBuilder.setCancelable(false);
	 
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
