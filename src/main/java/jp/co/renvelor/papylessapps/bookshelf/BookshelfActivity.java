/*
 * Shows the user's bookshelves as swipeable pages, one list of books per shelf, built from the
 * SQLite tables that PapyDBAdapter reads. onResume rebuilds everything: it refreshes the new-book
 * and downloading lists, loads shelves, books and shelf-book relations into a fresh
 * BookDataManager, rebuilds the drawer menu, then recreates the pager and picks the starting page.
 * Edit mode hides the pager and shows one editable list for the current shelf, from which checked
 * books are deleted here or moved through BookshelfListActivity. Download progress arrives by
 * broadcast only while the activity is resumed, and each progress update re-arms a 30-second
 * Handler timeout that raises an error dialog if no further progress arrives. onPause writes each
 * shelf's book order and the last shown shelf back to storage, and edit mode reloads everything
 * from storage when it ends.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.common.PapyViewerManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.ShelfData;
import jp.co.renvelor.papylessapps.data.download.DLContentsIntentService;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBManager;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;
import jp.co.renvelor.papylessapps.help.LocalHtmlDialog;
import jp.co.renvelor.papylessapps.setting.AboutAppActivity;
import jp.co.renvelor.papylessapps.setting.SettingActivity;
import jp.co.renvelor.papylessapps.setting.SettingLoginActivity;
import jp.co.renvelor.papylessapps.setting.SettingMainActivity;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

/**
 * Holds the shelf screen's state. now_shelf_id is a shelf number, while last_sort_no and
 * first_shelf_sort_no are page positions (sort numbers), so conversions always go through
 * book_data_manager.
 */
public class BookshelfActivity extends Activity {
	private Button button_shelf_book_list; 
	/**
	 * Extra holding the page position (sort number) to open first; onCreate reads it, and -1 or an
	 * out-of-range value falls back to the stored last shelf in setViewPager.
	 */
	public static final String INTENT_KEY_SORT_NO = "sort_no";
	public static final String INTENT_KEY_MODE = "shelf_mode";
	public static final String INTENT_KEY_REQUEST_CODE = "r_code";
	
	/**
	 * Mode value that opens the screen straight into edit mode; onCreate keeps it only when the
	 * launching intent carries a data URI, which deleteItems later hands to DLStartActivity.
	 */
	public static final int REQUEST_CODE_SHELF_MODE_DEL = 20001;
	private static final int REQUEST_CODE_SHELF_LIST = 10001;
	private static final int REQUEST_CODE_SHELF_LIST_MOVE = 10002;
	public static final int REQUEST_CODE_MOVE = 1;
	
	private Button button_shelf_title;
	private ImageButton button_shelf_help;
	private Button button_shelf_edit_mode;
	private Button button_shelf_lmenue;
	private Button button_shelf_dl_cancel;
	
	/**
	 * True while the editable list is shown; drawer clicks are ignored and the back key leaves
	 * edit mode instead of finishing.
	 */
	private boolean flg_edit_mode = false;
	
	private Button button_shelf_edit_back;
	private Button button_shelf_edit_move;
	private Button button_shelf_edit_delete;
	private TextView text_shelf_title;
	
	/**
	 * Static so the static nested BookshelfViewPager can read it without an activity reference;
	 * the value is therefore shared by every instance of this activity.
	 */
	public static void setPagingFlag(boolean _flg_paging){
		flg_paging = _flg_paging;
	}
	
	public static boolean getPagingFlag(){
		return flg_paging;
	}
	
	private static boolean flg_paging = true;
	private LinearLayout linear_layout_top;
	
	private LinearLayout linear_layout_edit_top;
	private LinearLayout linear_layout_progress;
	private LinearLayout linear_layout_bottom;
	private LinearLayout linear_layout_bottom_edit;
	private ProgressBar download_progress;
	private TextView download_text;
	
	/**
	 * Product IDs to mark as new; onResume refreshes it before setBookDataManager, which reads it
	 * to set each book's NEW flag.
	 */
	private ArrayList<String> newBookArr = new ArrayList<String>(20);
	
	/**
	 * Product IDs recorded as downloading; onResume only looks at the first entry.
	 */
	private ArrayList<String> nowDLBookArr = new ArrayList<String>(20);
	Handler dl_handler = new Handler();
	/**
	 * Download timeout posted on dl_handler by setDLCheck and removed in onPause.
	 */
	DLcheckTimeTask dlCheckTimeTask = new DLcheckTimeTask();
	
	private BookshelfViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private BookDataManager book_data_manager ;
	
	/**
	 * True only between onResume and onPause, so the timeout task never opens a dialog while the
	 * activity is paused.
	 */
	private boolean flg_can_show_dialog = false;

	private ImageButton button_bottom_shop;
	private ImageButton button_bottom_cloud;
	private ImageButton button_bottom_free;
	private ImageButton button_bottom_setting;

	private SortableListViewLayout edit_layout;

	/**
	 * One-shot start page: setViewPager uses it once if it is in range and then resets it to -1,
	 * so later reloads restore the stored last shelf instead.
	 */
	private int first_shelf_sort_no = -1;

	private int mode = 0;
	private Uri intent_uri = null;
	/**
	 * Shelf number of the page on screen; setEditView and moveItems use it, so it must be updated
	 * whenever the page changes.
	 */
	private int now_shelf_id = 1;
	/**
	 * Page position that saveData turns into the last shelf ID; updated when a swipe starts
	 * settling and whenever the page is set in code.
	 */
	private int last_sort_no = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window feature requests must come before setContentView, so the no-title request sits
		// ahead of layout inflation.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		// getIntent returns the same Intent object each time, so removing the extras after reading
		// keeps them from being applied again.
		first_shelf_sort_no = intent.getIntExtra(BookshelfActivity.INTENT_KEY_SORT_NO, -1);
		intent.removeExtra(BookshelfActivity.INTENT_KEY_SORT_NO);
		
		mode = intent.getIntExtra(INTENT_KEY_MODE, 0);
		intent.removeExtra(INTENT_KEY_MODE);
		
		// Deletion mode without a data URI falls back to mode 0, because deleteItems would
		// otherwise pass a null URI on to DLStartActivity.
		if(mode == REQUEST_CODE_SHELF_MODE_DEL){
			intent_uri = intent.getData();
			if(intent_uri == null){
				mode = 0;
			}
		}
			
		// The result is set to OK at creation, so a caller that started this screen for a result
		// sees RESULT_OK however it is closed.
		Intent data = new Intent();
		data.putExtra("123","123");
		this.setResult(RESULT_OK, data);
		
		
		setContentView(R.layout.activity_bookshelf);
		
		// getViews must run before setListeners, which attaches listeners to the fields getViews
		// fills.
		getViews();
		setListeners();
		

		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_menu_list);
		// The adapter starts with the current, initially empty, menu list; setLeftMenue replaces
		// it with a full list in onResume.
		left_adaptor = new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
		mDrawerList.setAdapter(left_adaptor);

		setListViwListner();
		
		flg_now_download = false;
		
		TrackLogManager.startAsyncTrack(getApplicationContext());
	}

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);

	        switch (requestCode) {
	        case REQUEST_CODE_SHELF_LIST:
	            if (resultCode == RESULT_OK) {
	            	// Only the chosen page position is kept; a RESULT_OK with no sort number
	            	// stores -1, which setViewPager treats as no request.
	            	first_shelf_sort_no = data.getIntExtra(BookshelfActivity.INTENT_KEY_SORT_NO, -1);
	            }
	            break;
	            
	        case REQUEST_CODE_SHELF_LIST_MOVE:
	            if (resultCode == RESULT_OK) {
	            	
	            	// After books are moved to another shelf the data is reloaded from storage,
	            	// and edit mode is shown again for the current shelf.
	            	reloadShelfData();
	            	changeEditMode(true);
	            }
	            break;
	            
	        default:
	            break;
	        }
	    }

	
	@Override
	protected void onResume() {
		super.onResume();
		
		// writeDailyPing returning true triggers the same asynchronous tracking that onCreate
		// starts.
		if(TrackLogManager.writeDailyPing(getApplicationContext())){
			TrackLogManager.startAsyncTrack(getApplicationContext());
		}

		PapyDataManager.saveLastTabID(getApplicationContext(), PapylessCommClass.TAB_ID_SHELF);
		
		flg_can_show_dialog = true;
		// Registered here and unregistered in onPause, so progress broadcasts are handled only
		// while the screen is resumed.
		registerReceiver(receiver, new IntentFilter(GET_ACTION));
		
		PapyDataManager papy_data_manager = new PapyDataManager();
		newBookArr = papy_data_manager.getNewBookArray(this);
		// A null list from storage is replaced by an empty one, so later contains and size calls
		// need no null checks.
		if(newBookArr == null){
			Log.d(TAG,"New Book List is null"); 
			newBookArr = new ArrayList<String>(20);
		}
		
		nowDLBookArr = papy_data_manager.getNowDLBookArray(this);
		if(nowDLBookArr == null){
			Log.d(TAG,"NowDL Book List is null"); 
			nowDLBookArr = new ArrayList<String>(20);
		}
		
		linear_layout_progress.setVisibility(View.GONE);
		
		if(nowDLBookArr.size()>0){
			Log.d(TAG,"NowDL Book is exists."); 
			dl_prd_id = nowDLBookArr.get(0);
			// A download that ended while the screen was hidden gets the completion toast now; an
			// unfinished one shows the progress bar and arms the 30-second timeout.
			if(papy_data_manager.checkDLEnd(BookshelfActivity.this, dl_prd_id)){
				Log.d(TAG,"DL END:" + dl_prd_id); 
				linear_layout_progress.setVisibility(View.GONE);
				download_progress.setProgress(0);
				download_text.setText(getString(R.string.pg_bookshelf_end_download));
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.pg_bookshelf_end_download_msg), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				flg_now_download = false;
			}else{
				Log.d(TAG,"Now DL:" + dl_prd_id); 
				flg_now_download = true;
				linear_layout_progress.setVisibility(View.VISIBLE);
				setDLCheck(dl_prd_id);
			}
		}
		
		// Must follow the newBookArr refresh, because the NEW flags are set while books are
		// loaded.
		setBookDataManager();
		// Must follow setBookDataManager, because the history entries look up book titles in
		// book_data_manager.
		setLeftMenue();
		
		// The title starts as the first shelf's name; onPageSelected replaces it when setViewPager
		// moves to another page.
		ShelfData tmp_shelf_data = book_data_manager.getShelfDataBySortNo(0);
		button_shelf_title.setText(tmp_shelf_data.getShelfName());
		text_shelf_title.setText(tmp_shelf_data.getShelfName());
		
		
		mViewPager = (BookshelfViewPager)findViewById(R.id.BookShelf_ViewPager_main);
		mPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		setViewPager();

		setPagingFlag(true);
		// In deletion mode the screen opens directly in edit mode for the starting shelf.
		if(mode == REQUEST_CODE_SHELF_MODE_DEL){		
			changeEditMode(true);
		}
		
	}
	
	/**
	 * Rebuilds the drawer entries in display order. Each entry's type decides what a click does,
	 * and its show_type decides which part of the row layout is visible.
	 */
	private void setLeftMenue(){
		left_menue_items = new ArrayList<LeftMenueData>();
		
		
		// 読了済みアイテムを読み込む
        String [] read_list = PapyDataManager.getBookHistory(getApplicationContext(), "read");
        // At most five history entries are added: with eight IDs the loop adds indexes 0 to 4 and
        // breaks when i + 1 reaches 5.
        if(read_list.length > 0){
        	left_menue_items.add(new LeftMenueData(LMENUE_BAR1, LMENUE_ID_BAR, "", getString(R.string.sidem_latest_hist), "", LMENUE_BAR1, false));

    		for(int i=0;i< read_list.length;i++){
    			String tmp_prd_id = read_list[i];
    			BookData tmp_book_data = book_data_manager.getBookData(tmp_prd_id);

    			// Book entries use show_type LMENUE_INTENT, so the adapter shows the name layout
    			// together with a cover image.
    			left_menue_items.add(new LeftMenueData(LMENUE_BOOK, LMENUE_ID_BOOK, tmp_prd_id, tmp_book_data.getTitle(), "", LMENUE_INTENT, true));
    			if(i+1 >= 5){
    				break;
    			}
    		}
    		left_menue_items.add(new LeftMenueData(LMENUE_FUNC, LMENUE_ID_READ_CLEAR, "", getString(R.string.sidem_delete_hist), "", LMENUE_INTENT, true));
        	
        }else{
        	left_menue_items.add(new LeftMenueData(LMENUE_BAR1, LMENUE_ID_BAR, "", getString(R.string.sidem_latest_hist), "", LMENUE_BAR1, false));
        	// Placeholder with an empty product ID, a named image and can_touch false, so it is
        	// shown but not clickable.
        	left_menue_items.add(new LeftMenueData(LMENUE_BOOK, LMENUE_ID_BOOKNONE, "", getString(R.string.sidem_desc_hist), "icon_papy", LMENUE_INTENT, false));
        }
		
		left_menue_items.add(new LeftMenueData(LMENUE_BAR1, LMENUE_ID_BAR, "", getString(R.string.sidem_menue), "", LMENUE_BAR1, false));
		left_menue_items.add(new LeftMenueData(LMENUE_FUNC, LMENUE_ID_SHELF_EDIT, "", getString(R.string.sidem_bshelf_move_book), "", LMENUE_FUNC, true));	
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_BOOKLIST, "", getString(R.string.sidem_bshelf_booklist), "", LMENUE_FUNC, true));			
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_SHELFLIST, "", getString(R.string.sidem_bshelf_edit_bookshelf), "", LMENUE_FUNC, true));			
		left_menue_items.add(new LeftMenueData(LMENUE_FUNC, LMENUE_ID_SHOWHELP, "", getString(R.string.sidem_help), "", LMENUE_FUNC, true));			
		
	
		left_menue_items.add(new LeftMenueData(LMENUE_BAR1, LMENUE_ID_BAR, "", getString(R.string.sidem_account), "", LMENUE_BAR1, false));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_JOIN, "", getString(R.string.sidem_join), "", LMENUE_FUNC, true));			
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_LOGIN, "", getString(R.string.sidem_sign_in), "", LMENUE_FUNC, true));			

		left_menue_items.add(new LeftMenueData(LMENUE_BAR1, LMENUE_ID_BAR, "", getString(R.string.sidem_info), "", LMENUE_BAR1, false));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_WEBHELP, "", getString(R.string.sidem_webhelp), "", LMENUE_FUNC, true));			
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_SUPPORT, "", getString(R.string.sidem_support), "", LMENUE_FUNC, true));			
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_ABOUTAPP, "", getString(R.string.sidem_about_app), "", LMENUE_FUNC, true));			
	
		left_menue_items.add(new LeftMenueData(LMENUE_BAR1, LMENUE_ID_BAR, "", getString(R.string.sidem_other), "", LMENUE_BAR1, false));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_SETTOP, "", getString(R.string.sidem_set_app_top), "", LMENUE_FUNC, true));			
		left_menue_items.add(new LeftMenueData(LMENUE_FUNC, LMENUE_ID_END, "", getString(R.string.sidem_finish), "", LMENUE_FUNC, true));			

		// A new adapter is created because left_menue_items now points to a new list that the old
		// adapter does not hold.
		left_adaptor = new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
		mDrawerList.setAdapter(left_adaptor);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG,"onPause");
		
		// Pairs with registerReceiver in onResume; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(receiver);
		flg_can_show_dialog = false;
		
		// Removes any pending timeout so it cannot fire while the screen is paused; onResume
		// re-arms it if a download is still running.
		dl_handler.removeCallbacks(dlCheckTimeTask);
		
		// Shelf order is written on each pause, so changes survive even if the activity is
		// destroyed afterwards.
		saveData();
		Log.d(TAG,"data saved");
	}
	
	/**
	 * Returns false when the drawer list was not found in the layout; otherwise attaches the click
	 * handler and returns true.
	 */
	private boolean setListViwListner(){
		if(mDrawerList==null){
			return(false);
		}
		
    	mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    			if(flg_edit_mode){
    				return; // 編集モード時は何もしない
    			}
    			
    			LeftMenueData menue_data = left_menue_items.get(position);
    			

    			// Book entries open the viewer through the expiry check; the placeholder has an
    			// empty ID and is skipped.
    			if (menue_data.type == LMENUE_BOOK) {
    				if (menue_data.id.length() > 0) {
    				    BookData book_data = book_data_manager.getBookData(menue_data.id);
                        if(book_data != null){
                            viewerStartCheckDialog(book_data);
                        }
                    }
    			}else if(menue_data.type == LMENUE_INTENT){
    				// The drawer is closed before any screen is launched so it is not left open on
    				// return.
    				mDrawer.closeDrawer(Gravity.LEFT);
    				
                    switch (menue_data.menue_id) {
                    
                    case LMENUE_ID_BOOKLIST:
                        Intent i_book_list = new Intent(getApplicationContext(), BookListActivity.class);
                        BookshelfActivity.this.startActivity(i_book_list);
                        break;
                    
                    case LMENUE_ID_SHELFLIST:
    			    	// Passes the shelf number of the page on screen; the chosen sort number
    			    	// comes back through onActivityResult with REQUEST_CODE_SHELF_LIST.
    			    	ShelfData shelf_data = book_data_manager.getShelfDataBySortNo(mViewPager.getCurrentItem());
    					Intent i_edit_shelf = new Intent(getApplicationContext(), BookshelfListActivity.class);
    					i_edit_shelf.putExtra(BookshelfListActivity.INTENT_KEY_SHELF_ID, shelf_data.getShelfNo());
    					startActivityForResult(i_edit_shelf, REQUEST_CODE_SHELF_LIST);

                        break;
                        
                    case LMENUE_ID_SHOP:
                    	BookshelfActivity.this.startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
                        break;
                        
                    case LMENUE_ID_RENT:
                    	BookshelfActivity.this.startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_LIBRARY);
                        break;
                        
                    case LMENUE_ID_FREE:
                    	BookshelfActivity.this.startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_FREE);
                        break;
                        
                    case LMENUE_ID_SETTINGS:
                        BookshelfActivity.this.startActivity(new Intent(getApplicationContext(), SettingActivity.class));
                        break;
                        
                        
                    case LMENUE_ID_JOIN:

                    	String url = "https://secure.storefront.example/shop/sc/ssl/join_ent.cgi";
                        // WEB_VIEW_URL_CODE_SET makes the viewer load the given URL rather than a
                        // page selected by code.
                        BookshelfActivity.this.startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_SET, url);
                        break;
                        
                    case LMENUE_ID_LOGIN:
                    	BookshelfActivity.this.startActivity(new Intent(getApplicationContext(), SettingLoginActivity.class));
                        break;
                        
                    case LMENUE_ID_WEBHELP:
                    	BookshelfActivity.this.startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_HELP_TOP);
                        
                        break;
                        
                    case LMENUE_ID_SUPPORT:
                    	BookshelfActivity.this.startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_MAIL);
                        break;
                        
                    case LMENUE_ID_ABOUTAPP:
                        BookshelfActivity.this.startActivity(new Intent(getApplicationContext(), AboutAppActivity.class));
                        break;
                        
                    case LMENUE_ID_SETTOP:
                        BookshelfActivity.this.startActivity(new Intent(getApplicationContext(), SettingMainActivity.class));
                        break;
                        
                    default:
                    	break;
                    }
                    
    			}else if(menue_data.type == LMENUE_FUNC){
    				// Function entries run an action on this screen rather than opening another
    				// activity.
    				mDrawer.closeDrawer(Gravity.LEFT);
    				
                    switch (menue_data.menue_id) {
                    case LMENUE_ID_READ_CLEAR:
                    	show_clear_read_check_dialog();
                        break;
                    case LMENUE_ID_SHOWHELP:
    		        	BookshelfActivity.this.startLocalHtmlDialog(PapylessCommClass.LOCAL_HELP_PATH,"");
						break;
                    case LMENUE_ID_SHELF_EDIT:
                    	changeEditMode(true);
                        break;
                        
                    case LMENUE_ID_END:
                        show_end_check_dialog();
                        break;

                    default:
                    	break;
                    }
    			}
    		}
    	});
    	return(true);
    }
    
    
	/**
	 * Persists the current shelf and every shelf's book order. The last shelf is taken from
	 * last_sort_no, a page position converted to a shelf number before saving.
	 */
	private void saveData(){
		Log.d(TAG,"saveData()");
		ShelfData tmp_shelf_data = book_data_manager.getShelfDataBySortNo(last_sort_no);
		
		PapyDataManager.saveLastShelfID(mViewPager.getContext(),tmp_shelf_data.getShelfNo());

		ArrayList<ShelfData> shelf_array = book_data_manager.getShelfArray();
		int count = shelf_array.size();
		// With no shelves, the database is not opened at all.
		if(count > 0){
			Log.d(TAG,"saveData is exists"); 
			PapyDBAdapter db_adapter = new PapyDBAdapter(this);
			db_adapter.open();
			
			for(int i=0;i<count;i++){
				ShelfData shelf_data = shelf_array.get(i);
				int shelf_no = shelf_data.getShelfNo();
				HashMap<Integer,String> updateBookData = new HashMap<Integer,String>();
				// The in-memory map goes from product ID to order number; it is inverted into
				// order number to product ID for updateBookRelation. Example: {"A"=1, "B"=2}
				// becomes {1="A", 2="B"}; two products with the same order number would leave only
				// one of them.
				HashMap<String,Integer> bookDataHash = shelf_data.getBookDataHash();
				
				Iterator<String> ite = bookDataHash.keySet().iterator();
				while(ite.hasNext()){
					String prd_id = ite.next();
					int order_no = bookDataHash.get(prd_id);
					updateBookData.put(order_no, prd_id);
				}
				
				db_adapter.updateBookRelation(shelf_no, updateBookData);
			}
			
			db_adapter.close();
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flg_back_key = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(flg_edit_mode){
				changeEditMode(false);
			}else {
		        this.finish();
			}
			flg_back_key = true;
        }
		return(flg_back_key);
	}
	
	
	/**
	 * Pager whose swiping can be switched off through the static flg_paging: when the flag is
	 * false it neither intercepts nor consumes touches, so the pages stay put.
	 */
	private static class BookshelfViewPager extends ViewPager{
		public BookshelfViewPager(Context context){
			super(context);
		}

		public BookshelfViewPager(Context context, AttributeSet attrs){
			super(context,attrs);
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event){
			if(flg_paging){
				return(super.onInterceptTouchEvent(event));
			}
			return(false);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event){
			// Edge flags are cleared on every event before the flag check and before the event
			// reaches the standard pager.
			event.setEdgeFlags(0);
			if(flg_paging){
				return(super.onTouchEvent(event));
			}
			return(false);
		}
	}
	
	/**
	 * One page per shelf; the page count is read from book_data_manager on every call, so it
	 * follows a reload without a new adapter.
	 */
	private class MyPagerAdapter extends PagerAdapter{

		
		@Override
		public int getCount(){
			return(book_data_manager.getShelfNum());
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			((ViewPager)container).removeView((SortableListViewLayout)object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container,int position){
			// The inflated layout's root must be a SortableListViewLayout for this cast to
			// succeed; it is inflated without a parent and added to the container below.
			SortableListViewLayout layout = (SortableListViewLayout) ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main, null);
			
			List<Map<String, ShelfBookData>> items = new ArrayList<Map<String, ShelfBookData>>();

			ShelfData shelf_data = null;
			// A position past the shelf count falls back to sort number 0 rather than failing.
			if(position<book_data_manager.getShelfNum()){
				shelf_data = book_data_manager.getShelfDataBySortNo(position);
			}else{
				shelf_data = book_data_manager.getShelfDataBySortNo(0);
			}
			
			int max_num = shelf_data.getBookNum();
			for (int i = 0; i < max_num; i++) {
				Map<String, ShelfBookData> m = new HashMap<String, ShelfBookData>();
				// Book positions on a shelf are 1-based: a shelf with three books is asked for
				// positions 1, 2 and 3.
				String prd_id = shelf_data.getBookPrdID(i+1);
				if(prd_id == null){
					Log.e(TAG,"prd_id is null"); 
				}else{
					BookData book_data = book_data_manager.getBookData(prd_id);
					if(book_data!= null){
						ShelfBookData shelf_book_data = new ShelfBookData(book_data);
						// The test ID stays 0-based, one less than the shelf position.
						shelf_book_data.setTestId(i);
						m.put(SortableListViewLayout.KEY_BOOK_DATA, shelf_book_data);
						// Only books found in book_data_manager are added, so a page may list
						// fewer rows than getBookNum reports.
						items.add(m);
					}else{
						Log.d(TAG,"book data is null:" + prd_id); 
					}
				}
			}

			layout.setData(items,shelf_data.getShelfNo(),book_data_manager);
			((ViewPager)container).addView(layout);
			return(layout);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object){
			// instantiateItem returns the page view itself as its key, so a plain equality check
			// matches a view to its key.
			return(view.equals(object));
		}
		
	}
	
	/**
	 * Recreates the adapter and page listener, then picks the starting page: a pending requested
	 * sort number first, otherwise the stored last shelf, otherwise page 0.
	 */
	private void setViewPager(){
		mViewPager = (BookshelfViewPager)findViewById(R.id.BookShelf_ViewPager_main);
		mPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position){
				ShelfData shelf_data = null;
				
				// Same fallback as instantiateItem: an out-of-range position shows the first
				// shelf's data.
				if(position < book_data_manager.getShelfNum()){
					 shelf_data = book_data_manager.getShelfDataBySortNo(position);
				}else{
					shelf_data = book_data_manager.getShelfDataBySortNo(0);
				}
				button_shelf_title.setText(shelf_data.getShelfName());
				text_shelf_title.setText(shelf_data.getShelfName());
				
				// An empty shelf name is replaced in both titles by the default name string.
				if(shelf_data.getShelfName().length()<1){
					button_shelf_title.setText(getString(R.string.pg_bookshelf_def_shelf_name));
					text_shelf_title.setText(getString(R.string.pg_bookshelf_def_shelf_name));
				}
				now_shelf_id = shelf_data.getShelfNo();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The target page is recorded as soon as a swipe starts settling, so saveData
				// stores the page the user is moving to.
				if(state == ViewPager.SCROLL_STATE_SETTLING){
					int page = mViewPager.getCurrentItem();
					last_sort_no = page;
					book_data_manager.getShelfDataBySortNo(page);
				}
			
			}
		});
		
		// A requested page in range is shown, saved as the last shelf at once and then cleared.
		// Example: sort number 2 with three shelves opens the third page and resets the request to
		// -1.
		if ( first_shelf_sort_no >= 0 && first_shelf_sort_no < mPagerAdapter.getCount()) {
			mViewPager.setCurrentItem(first_shelf_sort_no);
			ShelfData tmp_last_shelf_data = book_data_manager.getShelfDataBySortNo(first_shelf_sort_no);
			PapyDataManager.saveLastShelfID(getApplicationContext(),tmp_last_shelf_data.getShelfNo());
			
			last_sort_no = first_shelf_sort_no;
			now_shelf_id = tmp_last_shelf_data.getShelfNo();
			first_shelf_sort_no = -1;
		}else{
			int last_id = PapyDataManager.getLastShelfID(getApplicationContext());
			int last_sort = book_data_manager.getSortNoByShelfID(last_id);
			// A stored shelf that no longer exists or maps past the page count falls back to page
			// 0.
			if (last_sort < 0 || last_sort >= mPagerAdapter.getCount()) {
				last_sort = 0;
			}
			last_sort_no = last_sort;
			mViewPager.setCurrentItem(last_sort);
			now_shelf_id = book_data_manager.getShelfDataBySortNo(last_sort).getShelfNo();
		}
	}
	
	/**
	 * Fills the editable list for one shelf, looked up by shelf number rather than page position;
	 * rows whose book data is missing are skipped.
	 */
	private void setEditView(int shelf_id){
		Log.d(TAG,"Edit Mode:shelf_id=" + shelf_id); 
		
		// The edit layout is looked up again from the view tree each time rather than reusing the
		// earlier reference.
		edit_layout = null;
		
		edit_layout = (SortableListViewLayout) findViewById(R.id.BookShelf_SortableListView_edit);
		edit_layout.setEditMode(true);
		List<Map<String, ShelfBookData>> items = new ArrayList<Map<String, ShelfBookData>>();
		ShelfData shelf_data = book_data_manager.getShelfData(shelf_id);
		int max_num = shelf_data.getBookNum();
		for (int i = 0; i < max_num; i++) {
			Map<String, ShelfBookData> m = new HashMap<String, ShelfBookData>();
			String prd_id = shelf_data.getBookPrdID(i+1);
			BookData book_data = book_data_manager.getBookData(prd_id);
			if(book_data != null){
				ShelfBookData shelf_book_data = new ShelfBookData(book_data);
				shelf_book_data.setTestId(i);
				m.put(SortableListViewLayout.KEY_BOOK_DATA, shelf_book_data);
				items.add(m);
			}
		}
		// The list gets the shelf number and the manager along with the rows, the same inputs a
		// pager page receives.
		edit_layout.setData(items,shelf_data.getShelfNo(),book_data_manager);
		edit_layout.invalidate();
	}
	
	/**
	 * Rebuilds shelves and books from storage and returns to the stored last shelf, updating both
	 * titles. setViewPager then recreates the adapter so every page is rebuilt from the new data,
	 * and the drawer menu is rebuilt because its titles come from book data.
	 */
	private void reloadShelfData(){
		book_data_manager  = new BookDataManager();
		setBookDataManager();
		int last_id = PapyDataManager.getLastShelfID(getApplicationContext());
		int last_sort = book_data_manager.getSortNoByShelfID(last_id);
		
		// getCount reads the rebuilt manager, so the range check uses the new shelf count.
		if(last_sort<0 || last_sort>=mPagerAdapter.getCount()){
			last_sort = 0;
		}
		last_sort_no = last_sort;
		
		mViewPager.setCurrentItem(last_sort);
		ShelfData tmp_shelf_data = book_data_manager.getShelfDataBySortNo(last_sort);
		now_shelf_id = tmp_shelf_data.getShelfNo();
		
		button_shelf_title.setText(tmp_shelf_data.getShelfName());
		text_shelf_title.setText(tmp_shelf_data.getShelfName());
		
		setViewPager();
		setPagingFlag(true);
		setLeftMenue();
	}

	/**
	 * Switches between the pager and the edit list. Entering edit mode saves first, so storage
	 * holds the current order before edits begin; leaving reloads from storage, so deletions and
	 * moves show up on the shelves.
	 */
	private void changeEditMode(boolean _flg_edit_mode){
		flg_edit_mode = _flg_edit_mode;
		// The paging flag follows the mode value here; on leaving, reloadShelfData sets it back to
		// true.
		setPagingFlag(flg_edit_mode);
		if(flg_edit_mode){
			saveData();
			setEditView(now_shelf_id);
			
			linear_layout_top.setVisibility(View.GONE);
			linear_layout_progress.setVisibility(View.GONE);
			mViewPager.setVisibility(View.GONE);
			edit_layout.setVisibility(View.VISIBLE);
			linear_layout_edit_top.setVisibility(View.VISIBLE);
			linear_layout_bottom.setVisibility(View.GONE);
			linear_layout_bottom_edit.setVisibility(View.VISIBLE);
			button_shelf_edit_delete.setClickable(true);
			button_shelf_edit_delete.setFocusable(true);
			
			// The drawer stays shut while editing, matching the drawer click handler, which
			// ignores clicks in edit mode.
			mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			
		}else{
			reloadShelfData();
			
			linear_layout_top.setVisibility(View.VISIBLE);
			// The progress bar is shown again only if a download is still running.
			if(flg_now_download){
				linear_layout_progress.setVisibility(View.VISIBLE);
			}else{
				linear_layout_progress.setVisibility(View.GONE);
			}
			mViewPager.setVisibility(View.VISIBLE);
			edit_layout.setVisibility(View.GONE);
			linear_layout_edit_top.setVisibility(View.GONE);
			linear_layout_bottom.setVisibility(View.VISIBLE);
			linear_layout_bottom_edit.setVisibility(View.GONE);
			
			mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} 
	}

	/**
	 * Looks up the views and hides everything that belongs only to edit mode or to a running
	 * download.
	 */
	private void getViews(){
		linear_layout_top = (LinearLayout)findViewById(R.id.BookShelf_LinearLayout_top);
		
		linear_layout_edit_top = (LinearLayout)findViewById(R.id.BookShelf_LinearLayout_edit_top);
		linear_layout_edit_top.setVisibility(View.GONE);
		
		linear_layout_progress = (LinearLayout)findViewById(R.id.BookShelf_LinearLayout_progress_bar);
		linear_layout_progress.setVisibility(View.GONE);

		download_progress = (ProgressBar)findViewById(R.id.BookShelf_ProgressBar_download);
		// The maximum of 100 matches the percentage the receiver passes to setProgress.
		download_progress.setMax(100);
		download_text = (TextView)findViewById(R.id.BookShelf_TextView_download);
		
		
		button_shelf_title = (Button) findViewById(R.id.ShelfButton_title);
		button_shelf_help = (ImageButton) findViewById(R.id.ShelfButton_help);
		button_shelf_book_list = (Button) findViewById(R.id.ShelfButton_booklist); 
		button_shelf_edit_mode = (Button) findViewById(R.id.ShelfButton_edit); 
		button_shelf_lmenue = (Button) findViewById(R.id.ShelfButton_lmenue); 
		button_shelf_dl_cancel = (Button) findViewById(R.id.ShelfButton_dlcancel);
		

		button_bottom_shop = (ImageButton) findViewById(R.id.menue_shop_button);
		button_bottom_cloud = (ImageButton) findViewById(R.id.menue_cloud_button);
		
		text_shelf_title = (TextView)findViewById(R.id.BookShelf_Text_edit_title);
		button_shelf_edit_back = (Button)findViewById(R.id.BookShelf_Button_edit_back);
		button_shelf_edit_move = (Button)findViewById(R.id.BookShelf_Button_edit_move);
		button_shelf_edit_delete = (Button)findViewById(R.id.BookShelf_Button_edit_delete);
		
		linear_layout_bottom = (LinearLayout)findViewById(R.id.menue_bottom_linearLayout);
		linear_layout_bottom_edit = (LinearLayout)findViewById(R.id.BookShelf_Layout_bottom_edit);
		
		linear_layout_bottom_edit.setVisibility(View.GONE);

		ImageButton button_bottom_library = (ImageButton)findViewById(R.id.menue_library_button);
		// The library button is disabled, since it stands for this screen.
		button_bottom_library.setEnabled(false);
		
		button_bottom_free = (ImageButton) findViewById(R.id.menue_free_button);
		button_bottom_setting = (ImageButton) findViewById(R.id.menue_setting_button);
		
		edit_layout = (SortableListViewLayout) findViewById(R.id.BookShelf_SortableListView_edit);
		edit_layout.setVisibility(View.GONE);
	}
	
	
	/**
	 * Each button gets its own listener instance; they all dispatch on the clicked view's ID.
	 */
	private void setListeners(){
		button_shelf_title.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_help.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_book_list.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_edit_mode.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_lmenue.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_dl_cancel.setOnClickListener(new ShelfButtonClickListener());
		
		button_shelf_edit_back.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_edit_move.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_edit_delete.setOnClickListener(new ShelfButtonClickListener());
		
		
		button_bottom_shop.setOnClickListener(new ShelfButtonClickListener());
		button_bottom_cloud.setOnClickListener(new ShelfButtonClickListener());
		button_bottom_free.setOnClickListener(new ShelfButtonClickListener());
		button_bottom_setting.setOnClickListener(new ShelfButtonClickListener());
		
		Button button_bottom_finish_edit = (Button) findViewById(R.id.BookShelf_Button_bottom_finish_edit);
		button_bottom_finish_edit.setOnClickListener(new ShelfButtonClickListener());
	}

	/**
	 * Handles every button on the screen by view ID; the title button repeats the drawer's
	 * shelf-list entry and passes the current shelf number.
	 */
	private class ShelfButtonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			
			case R.id.menue_shop_button:
				BookshelfActivity.this.startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
				break;
			case R.id.menue_free_button:
				BookshelfActivity.this.startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_FREE);
				break;
			case R.id.menue_cloud_button:
				BookshelfActivity.this.startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_LIBRARY);
				break;
			case R.id.menue_setting_button:
				BookshelfActivity.this.startActivity(new Intent(getApplicationContext(), SettingActivity.class));
				break;

			case R.id.ShelfButton_help:
				BookshelfActivity.this.startLocalHtmlDialog(PapylessCommClass.LOCAL_HELP_PATH,"#shelf");
				break;
				
			case R.id.ShelfButton_lmenue:
				mDrawer.openDrawer(Gravity.LEFT);
				break;
			case R.id.ShelfButton_booklist:
				Intent i_book_list = new Intent(getApplicationContext(), BookListActivity.class);
				BookshelfActivity.this.startActivity(i_book_list);
				break;
			case R.id.ShelfButton_edit:
				changeEditMode(true);
				break;
				
			case R.id.ShelfButton_title:
				ShelfData shelf_data = book_data_manager.getShelfDataBySortNo(mViewPager.getCurrentItem());
				Intent i_edit_shelf = new Intent(getApplicationContext(), BookshelfListActivity.class);
				i_edit_shelf.putExtra(BookshelfListActivity.INTENT_KEY_SHELF_ID, shelf_data.getShelfNo());
				startActivityForResult(i_edit_shelf, REQUEST_CODE_SHELF_LIST);
				break;
			case R.id.ShelfButton_dlcancel:
				// Cancels the download currently recorded in dl_prd_id, after a confirmation
				// dialog.
				BookshelfActivity.this.startDLCancelCheckDialog(dl_prd_id);
				break;
			case R.id.BookShelf_Button_edit_back:
				changeEditMode(false);
				break;
			case R.id.BookShelf_Button_bottom_finish_edit:
				changeEditMode(false);
				break;
				
			case R.id.BookShelf_Button_edit_move:
				moveItems();
				break;
			case R.id.BookShelf_Button_edit_delete:
				startDeleteCheckDialog();
				break;
			}
		}
		
	}
	
	private static final String GET_ACTION = "co.papy.papylessapps.GET";
	/**
	 * Receives download results. Progress updates move the bar and re-arm the timeout; the last
	 * update checks completion; error responses open an error dialog.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(GET_ACTION)){
				String result = intent.getStringExtra(DLContentsIntentService.RESPONSE_RESULT_KEY);
				// A broadcast without a result is only logged.
				if(result == null){
					Log.e(TAG,"intent result is null");
				}else if(result.equals(DLContentsIntentService.RESPONSE_RESULT_OK)){
					String response_type = intent.getStringExtra(DLContentsIntentService.RESPONSE_TYPE_KEY);
					
					if(response_type.equals(DLContentsIntentService.RESPONSE_TYPE_CONTENTS)){
						PapyDataManager papy_data_manager = new PapyDataManager();
						
						String response_prd_id = intent.getStringExtra(DLContentsIntentService.RESPONSE_PRDID);
						// The defaults 1 and 0 apply when the sender omits the sizes.
						long response_con_size = intent.getLongExtra(DLContentsIntentService.RESPONSE_CON_SIZE, 1);
						long response_saved_size = intent.getLongExtra(DLContentsIntentService.RESPONSE_SAVED_SIZE, 0);

						// Integer percentage: the total size is first divided by 100. Example:
						// 500,000 saved of 2,000,000 gives 500,000 / 20,000 = 25.
						int per = (int)(response_saved_size / (response_con_size/100));

						// Progress for a product that checkDLContinue rejects is treated as an
						// error, and the bar is reset.
						if(papy_data_manager.checkDLContinue(getApplicationContext(), response_prd_id)){
							dl_prd_id = response_prd_id;
							
							if(!flg_edit_mode){
								linear_layout_progress.setVisibility(View.VISIBLE);
							}
							
							download_progress.setProgress(per);
							download_text.setText(getString(R.string.pg_bookshelf_now_download) +  per + "%");
							
							// The first progress update since no download was running reloads the
							// shelves so the downloading book appears.
							if(!flg_now_download){
								reloadShelfData(); // ダウンロードが始まった時にデータを再読み込み。
								
							}
							flg_now_download = true;
							// Each update restarts the 30-second timeout, so the error dialog
							// appears only after 30 seconds without progress.
							setDLCheck(response_prd_id);
							
							if(per >= 100){
								
								flg_now_download = false;
								
								// At 100% the stored state decides the outcome: completed shows
								// the toast, anything else shows the error dialog with deletion
								// offered.
								if(papy_data_manager.checkDLEnd(getApplicationContext(), response_prd_id)){
									linear_layout_progress.setVisibility(View.GONE);
									download_progress.setProgress(0);
									download_text.setText(getString(R.string.pg_bookshelf_end_download));
									Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.pg_bookshelf_end_download_msg), Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();

								}else{
									download_progress.setProgress(0);
									download_text.setText(getString(R.string.pg_bookshelf_download_err));
									flg_now_download = false;
									startDLErrorCheckDialog(response_prd_id, true);
								}
							}
						}else{
							Log.e(TAG,"DLError Received(1)."); 
							download_progress.setProgress(0);
							download_text.setText(getString(R.string.pg_bookshelf_download_err));
							flg_now_download = false;
						}
						
					}else if(response_type.equals(DLContentsIntentService.RESPONSE_TYPE_ERROR)){
						Log.e(TAG, "DLErrorReceived");
						String response_prd_id = intent.getStringExtra(DLContentsIntentService.RESPONSE_PRDID);
						startDLErrorCheckDialog(response_prd_id, false);
					}
					
				}else{
					Log.e(TAG,"DLError Received(2)."); 
					startDLErrorCheckDialog("", false);
				}
			}
		}
	};
	
	/**
	 * Loads shelves, books and shelf-book relations from the database into a new BookDataManager;
	 * the adapter stays open until the relations have been read.
	 */
	private void setBookDataManager(){
		PapyDBAdapter db_adapter = new PapyDBAdapter(this);
		db_adapter.open();
			
		book_data_manager  = new BookDataManager();

		Cursor mShelfCursor = db_adapter.getAllShelfs();
		if(mShelfCursor.getColumnCount()<1){
			Log.d(TAG,"No Shelf Data..."); 
		}
		while(mShelfCursor.moveToNext()){
			// Shelf columns are read by position: shelf number, name, registration date and sort
			// number.
			int shelf_no = mShelfCursor.getInt(0);
			String shelf_name = mShelfCursor.getString(1);
			String regist_date = mShelfCursor.getString(2);
			int sort_no = mShelfCursor.getInt(3);
			book_data_manager.addBookShelf(shelf_no,shelf_name,regist_date,sort_no);
			
			Log.d(TAG,"add_shelf=" +
					shelf_no + "," + 
					shelf_name + "," + 
					regist_date + "," +
				    sort_no);
		}
		mShelfCursor.close();
		// Sorting runs once after all shelves are added, so page positions follow the stored sort
		// numbers.
		book_data_manager.sortBookShelf();
		
		Cursor mBookCursor = db_adapter.getAllBooks();
		
		if(mBookCursor.getColumnCount()<1){
			Log.w(TAG,"No Book Data..."); 
		}
		// Each call reads the next book from the cursor; the loop ends when the converter returns
		// null.
		while(true){
			BookData book_data = PapyDBManager.convertCursorToBookData(mBookCursor);
			if(book_data == null){
				break;
			}
			
			// 新着の本には「NEW」を表示
			if(newBookArr.contains(book_data.getPrdID())){
				book_data.setFlgNew(true);
			}else{
				book_data.setFlgNew(false);
			}
			
			book_data_manager.addBook(book_data.getPrdID()
					,book_data.getTitle()
					,book_data.getExt()
					,book_data.getOpenlr()
					,book_data.getPageMax()
					,book_data.getdescription()
					,book_data.getRegistDate()
					,book_data.getUpdateDate()
					,book_data.getFlgNew()
					,book_data.getUserID()
					,book_data.getRentalEndJST()
					);
		}
		mBookCursor.close();
		

		// リレーションをセット
		PapyDataManager papy_data_manager = new PapyDataManager();
		// Maps each shelf ID to its product IDs in stored order; empty IDs are skipped and
		// positions count only the rest. Example: ["A", "", "B"] gives A position 1 and B position
		// 2.
		HashMap<Integer,String[]> relation_hash = papy_data_manager.getAllRelationData(db_adapter);
		int count = 0;
		Iterator<Integer> i = relation_hash.keySet().iterator();
		while(i.hasNext()){
			int shelf_id = i.next();
			String [] prd_list = relation_hash.get(shelf_id);
			count = 0;
			for(int j=0;j<prd_list.length;j++){
				String tmp_prd_id = prd_list[j];
				if(tmp_prd_id.length() >= 1){
					count ++;
					book_data_manager.setBookSort(shelf_id, tmp_prd_id, count);
				}
			}
		}
		db_adapter.close();
		
	}
	
	/**
	 * Inflates the help layout and lets LocalHtmlDialog show the local page at the given anchor;
	 * an empty anchor is passed from the drawer entry.
	 */
	private void startLocalHtmlDialog(String url, String anchor){
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_help_html, (ViewGroup)findViewById(R.id.HelpDialog_LinearLayout_main));
        
        LocalHtmlDialog local_html = new LocalHtmlDialog();
        local_html.startLocalHtmlDialog(this, layout, url, anchor);        
    }

	
	
	/**
	 * Records the product and restarts the single timeout. Example: updates at 0 s and 10 s make
	 * it fire at 40 s unless another update arrives first.
	 */
	private void setDLCheck(String _dl_prd_id){
		dl_prd_id = _dl_prd_id;
		dl_handler.removeCallbacks(dlCheckTimeTask);
		dl_handler.postDelayed(dlCheckTimeTask, 30000);
	}

	/**
	 * Product ID of the download on screen; set by onResume, the receiver and setDLCheck, and read
	 * by the timeout and the cancel button.
	 */
	String dl_prd_id = "";
	
	/**
	 * TimerTask is a Runnable, so the Handler runs it on the main thread; it opens the error
	 * dialog only while a download is marked running and the screen is resumed.
	 */
	class DLcheckTimeTask extends TimerTask{
		@Override
		public void run(){
			if(flg_now_download && flg_can_show_dialog){
				Log.d(TAG,"dl error check" + dl_prd_id); 
				if(flg_can_show_dialog){
					startDLErrorCheckDialog(dl_prd_id, true);
				}
			}
		}
	}

	/**
	 * Shows a download error dialog unless checkDLEnd reports the product finished. With
	 * flg_delete_data the OK button deletes the book and a Cancel button is offered; without it
	 * the dialog cannot be dismissed without OK.
	 */
	private void startDLErrorCheckDialog(String prd_id, final boolean flg_delete_data){
		
		final PapyDBAdapter db_adapter = new PapyDBAdapter(this);
		db_adapter.open();

		final PapyDataManager papy_data_manager = new PapyDataManager();
		boolean flg_dl_check = false;
		if(papy_data_manager.checkDLEnd(getApplicationContext(), prd_id)){
			flg_dl_check = true;
		}
		// The adapter is closed right after the check and reopened inside the OK handler, since
		// the dialog outlives this method.
		db_adapter.close();
		
		if(!flg_dl_check){
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setTitle(getString(R.string.pg_bookshelf_download_err_msg));
			alertDlg.setMessage(getString(R.string.pg_bookshelf_download_err_msg2));
			alertDlg.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(flg_delete_data){
								db_adapter.open();
								papy_data_manager.deleteBook(getApplicationContext(), db_adapter, prd_id);
								db_adapter.close();
							}
							
							flg_now_download = false;
							linear_layout_progress.setVisibility(View.GONE);
							download_progress.setProgress(0);
							// After OK the bar is reset and the shelves are reloaded, so a deleted
							// book disappears from the pages.
							reloadShelfData();
						}
					});
			if(flg_delete_data){
				alertDlg.setNegativeButton(
						"Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//do nothing
							}
						});
			}else{
				alertDlg.setCancelable(false);
			}
			alertDlg.create().show();			
		}
		
	}

	/**
	 * Asks before cancelling a download that is not yet finished; the completion check and the
	 * deletion both read the field dl_prd_id, and Cancel leaves everything as it is.
	 */
	private void startDLCancelCheckDialog(String prd_id){
		
		final PapyDBAdapter db_adapter = new PapyDBAdapter(this);
		db_adapter.open();

		final PapyDataManager papy_data_manager = new PapyDataManager();
		boolean flg_dl_check = false;
		if(papy_data_manager.checkDLEnd(getApplicationContext(), dl_prd_id)){
			flg_dl_check = true;
		}
		db_adapter.close();
		
		if(!flg_dl_check){
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setTitle(getString(R.string.pg_bookshelf_download_cancel_chk));
			alertDlg.setMessage(getString(R.string.pg_bookshelf_download_cancel_chk_msg));
			alertDlg.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							db_adapter.open();
							papy_data_manager.deleteBook(getApplicationContext(), db_adapter, dl_prd_id);
							db_adapter.close();
							flg_now_download = false;
							linear_layout_progress.setVisibility(View.GONE);
							download_progress.setProgress(0);
							reloadShelfData();
						}
					});
			alertDlg.setNegativeButton(
					"Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//do nothing
						}
					});
			alertDlg.setCancelable(true);
			alertDlg.create().show();
		}
	}
	
	/**
	 * True while a download is shown as running; it decides whether leaving edit mode shows the
	 * bar and whether the timeout task acts.
	 */
	private boolean flg_now_download = false;

	private LeftMenueAdaptor left_adaptor;
	private DrawerLayout mDrawer;
	private ListView mDrawerList;
	private ArrayList<LeftMenueData> left_menue_items = new ArrayList<LeftMenueData>();


    /**
     * Holds one drawer row's views so a recycled row skips the findViewById calls.
     */
    private static class LeftMenueViewholder {
    	LinearLayout menue_bar;
    	LinearLayout menue_text_layout;
    	TextView menue_text;
    	TextView menue_text_name;
    	TextView menue_bar_text;
    	ImageView menue_img;
    }
    
    /**
     * Entry types: a type decides click handling, and the same values are reused as show_type,
     * where 0 shows the bar, 1 the name layout and anything else the plain text view.
     */
    private static final int LMENUE_BAR1 = 0;
    private static final int LMENUE_FUNC = 2;
    private static final int LMENUE_INTENT = 1;
    private static final int LMENUE_BOOK = 3;
    
    /**
     * IDs that the drawer click handler switches on; LMENUE_ID_BAR is shared by every header bar.
     */
    private static final int LMENUE_ID_BAR = 0;
    private static final int LMENUE_ID_BOOKLIST = 1;
    private static final int LMENUE_ID_SHELFLIST = 2;
    private static final int LMENUE_ID_SHOWHELP = 3;
    private static final int LMENUE_ID_SHOP = 4;
    private static final int LMENUE_ID_RENT = 5;
    private static final int LMENUE_ID_FREE = 6;
    private static final int LMENUE_ID_SHELF = 7;
    private static final int LMENUE_ID_SETTINGS = 8;
    private static final int LMENUE_ID_END = 9;
    private static final int LMENUE_ID_BOOK = 10;
    private static final int LMENUE_ID_BOOKNONE = 11;
    private static final int LMENUE_ID_READ_CLEAR = 12;
    
    private static final int LMENUE_ID_LOGIN = 13;
    private static final int LMENUE_ID_JOIN = 14;
    
    private static final int LMENUE_ID_WEBHELP = 15;
    private static final int LMENUE_ID_SUPPORT = 16;
    private static final int LMENUE_ID_ABOUTAPP = 17;
    
    private static final int LMENUE_ID_SHELF_EDIT = 18;
    
    private static final int LMENUE_ID_SETTOP = 19;
    
    
    /**
     * One drawer entry: id holds a product ID for book entries and is empty otherwise, and
     * img_name, when not empty, names a drawable resource.
     */
    private static class LeftMenueData {
    	int type = 0;
    	String id = "";
    	String menue_name;
    	String img_name;
    	int menue_id;
    	int show_type = 0;
    	boolean can_touch = true;
    	
    	private LeftMenueData(int type,int menue_id, String id, String menue_name, String img_name, int show_type, boolean can_touch) {
    		this.type = type;
    		this.id = id;
    		this.menue_name = menue_name;
    		this.img_name = img_name;
    		this.menue_id = menue_id;
    		this.show_type = show_type;
    		this.can_touch = can_touch;
    		
    	}
    }

    /**
     * Draws drawer rows from a shared list; the resource ID given to the superclass is 0 because
     * getView inflates its own row layout.
     */
    public class LeftMenueAdaptor extends ArrayAdapter<LeftMenueData> {
        private LayoutInflater inflater;
        ArrayList<LeftMenueData> items;

        public LeftMenueAdaptor(Context context, int layoutId, ArrayList<LeftMenueData> objects) {
                super(context, 0, objects);
                items = objects;
                inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                LeftMenueViewholder view_holder;
                LeftMenueData menue_data = null;
                
                if(items != null && items.size() >= position){
                    menue_data = items.get(position);
                }
                
                // A recycled row with a holder tag is reused; any other row is inflated and
                // tagged.
                if (view != null  && view.getTag() != null) {
                    view_holder = (LeftMenueViewholder)view.getTag();
                } else {
                    view_holder = new LeftMenueViewholder();
                    view = inflater.inflate(R.layout.listview_col_leftmenue, null);

                    view_holder.menue_text_layout = (LinearLayout)view.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_name);
                    view_holder.menue_bar = (LinearLayout)view.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_bar);
                    view_holder.menue_bar_text = (TextView)view.findViewById(R.id.istViewColLeftmenue_TextView_menu_bar);
                    view_holder.menue_text = (TextView)view.findViewById(R.id.istViewColLeftmenue_TextView_menu_text);
                    view_holder.menue_text_name = (TextView)view.findViewById(R.id.ListViewColLeftmenue_TextView_menue_name);
                    view_holder.menue_img = (ImageView)view.findViewById(R.id.ListViewColLeftmenue_ImageView_menue_img);

                    view.setTag(view_holder);
                }

                String menu_img_name = "";
                int menu_type = 0;
                String menu_id = "";
                int menu_menu_id = 0;
                
                if(items != null && items.size() >= position){
                    // The name goes into all three text views, and the show_type check below
                    // decides which one is visible.
                    view_holder.menue_text_name.setText(menue_data.menue_name);
                    view_holder.menue_text.setText(menue_data.menue_name);
                    view_holder.menue_bar_text.setText(menue_data.menue_name);
                    if (menue_data.img_name.length() > 0) {
                        menu_img_name = menue_data.img_name;
                    }
                    
                    menu_type = menue_data.type;
                    menu_id = menue_data.id;
                    menu_menu_id = menue_data.menue_id;
                }
                
                // Without an image name, book entries other than the placeholder show the cover
                // from the app's private file "<productID>.jpg", falling back to the no-image
                // drawable; all other rows hide the image.
                if(menu_img_name.length() < 1){
                    if(menu_type == LMENUE_BOOK && menu_menu_id != LMENUE_ID_BOOKNONE){
                        view_holder.menue_img.setVisibility(View.VISIBLE);
                        
                        boolean isExists = false;
                        String cover_name = menu_id + ".jpg";
                        File file = getContext().getFileStreamPath(cover_name);
                        
                        if(file.exists() ){
                            isExists = true;
                            
                            try {
                                
                                InputStream in = getContext().openFileInput(cover_name);
                                Bitmap bitmap01 = BitmapFactory.decodeStream(in);
                                in.close();
                                view_holder.menue_img.setImageBitmap(bitmap01);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else{
                            Log.d(TAG,"cover=" + cover_name + "is not exists");
                        }
                        
                        if(!isExists){
                            view_holder.menue_img.setImageDrawable(
                                    view.getContext().getResources().getDrawable(R.drawable.papy_image_noimage));
                        }
                        
                    }else{
                        view_holder.menue_img.setVisibility(View.GONE);
                    }
                }else{
                	// A named image is looked up as a drawable of this package; an ID of 0 means
                	// not found, and the view then keeps whatever image it had.
                	view_holder.menue_img.setVisibility(View.VISIBLE);
                	
                	//パス名取得
                	String target_string_name = menu_img_name;
                	// リソースIDを取得
                	int res_id = getResources().getIdentifier(target_string_name, "drawable", getPackageName());
                	//IDが取得でできた場合のみ処理を行う。
                	if (res_id != 0) {
                		view_holder.menue_img.setImageResource(res_id);
                	}
                }

                // show_type picks exactly one of the bar, the name layout or the plain text view.
                if(menue_data != null){
                	if(menue_data.show_type == LMENUE_BAR1){
                		view_holder.menue_bar.setVisibility(View.VISIBLE);
                		view_holder.menue_text_layout.setVisibility(View.GONE);
                		view_holder.menue_text.setVisibility(View.GONE);
                	
                	}else if(menue_data.show_type == LMENUE_INTENT){
                		view_holder.menue_bar.setVisibility(View.GONE);
                		view_holder.menue_text_layout.setVisibility(View.VISIBLE);
                		view_holder.menue_text.setVisibility(View.GONE);
                	
                	}else{
                		view_holder.menue_bar.setVisibility(View.GONE);
                		view_holder.menue_text_layout.setVisibility(View.GONE);
                		view_holder.menue_text.setVisibility(View.VISIBLE);
                	}
                }
                
                return view;
        }

        /**
         * Rows with can_touch false, such as headers and the history placeholder, are disabled and
         * ignore clicks.
         */
        @Override
        public boolean isEnabled(int position){
                LeftMenueData menue_data = getItem(position);
                return menue_data.can_touch;
        }
        
        
}
	
	/**
	 * Only WEB_VIEW_URL_CODE_SET gets a URL built from the server and path strings; other codes
	 * pass an empty URL and the viewer chooses its page from the code.
	 */
	private void startWebviewCheckDialog(int url_code){
		String url = "";
		if(url_code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET){
			url = getString(R.string.papy_server) + getString(R.string.path_top);
		}
		startWebviewCheckDialog(url_code, url);
	}
	
	/**
	 * Asks before opening the web viewer; the confirm button passes the URL only for
	 * WEB_VIEW_URL_CODE_SET and otherwise just the code.
	 */
	private void startWebviewCheckDialog(final int url_code, final String url){
		String msg = getString(R.string.com_msg_st_browser);
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(msg);
		alertDlg.setPositiveButton(
				getString(R.string.pg_webview_start_blowser),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(url_code == WebViewerPapyless.WEB_VIEW_URL_CODE_SET){

							Intent i_web = new Intent(getApplicationContext(), WebViewerPapyless.class);
							i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
							i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_SET_NAME, url);
							
							BookshelfActivity.this.startActivity(i_web);
						}else{
							Intent i_web = new Intent(getApplicationContext(), WebViewerPapyless.class);
							i_web.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, url_code);
					        BookshelfActivity.this.startActivity(i_web);
						}
					}
				});
		alertDlg.setNegativeButton(
				getString(R.string.pg_webview_stblow_back),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}
				});
		alertDlg.setCancelable(true);
		alertDlg.create().show();
	}
	
	/**
	 * Confirms deletion of the checked books; nothing is deleted until OK.
	 */
	private void startDeleteCheckDialog(){
		
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(getString(R.string.pg_bookshelf_chk_delete_msg));
		alertDlg.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteItems();
					}
				});
		alertDlg.setNegativeButton(
				"Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDlg.create().show();
	}
	
	/**
	 * Deletes each checked product, skipping empty IDs, reloads the shelves and stays in edit
	 * mode; with no checked items nothing happens.
	 */
	private void deleteItems(){
		ArrayList<String> delete_checked_item_array = edit_layout.getCheckedItemList();
		
		int delete_count = delete_checked_item_array.size();

		if(delete_count>0){
			PapyDBAdapter db_adapter = new PapyDBAdapter(this);
			db_adapter.open();
			PapyDataManager papy_data_manager = new PapyDataManager();
			
			for(int i=0; i<delete_checked_item_array.size();i++){
		    	String tmp_prd_id = delete_checked_item_array.get(i);
		    	if(tmp_prd_id.length() >= 1){
		    		papy_data_manager.deleteBook(BookshelfActivity.this, db_adapter, tmp_prd_id);
		    	}
			}
			db_adapter.close();
			reloadShelfData();
			changeEditMode(true);
			
			// In deletion mode the first successful deletion hands the saved URI to
			// DLStartActivity and finishes this screen; mode is reset so this happens only once.
			if(mode == REQUEST_CODE_SHELF_MODE_DEL){
				Log.d(TAG,"del_mode"); 
				mode = 0;
				
				Intent i = new Intent(getApplicationContext(), DLStartActivity.class);
				i.setData(intent_uri);
				startActivity(i);
				finish();
			}
		}
		
	}
	
	/**
	 * Sends the checked product IDs and the current shelf number to BookshelfListActivity; the
	 * result comes back as REQUEST_CODE_SHELF_LIST_MOVE.
	 */
	private void moveItems(){
    	ArrayList<String> checked_item_array = edit_layout.getCheckedItemList();
    	int count = checked_item_array.size();
    	if(count>0){
    		
    		String str_checked_list = "";
    		// The IDs are joined in reverse order, each followed by a comma. Example: [A, B, C]
    		// becomes "C,B,A,".
    		for(int i=count-1; i>=0; i--){
    			String prd_id = checked_item_array.get(i);
    			str_checked_list = str_checked_list + prd_id + ",";
    			
    		}
    		
	    	Intent i_edit_shelf = new Intent(getApplicationContext(), BookshelfListActivity.class);
			i_edit_shelf.putExtra(BookshelfListActivity.INTENT_KEY_SHELF_ID, now_shelf_id);
			i_edit_shelf.putExtra(BookshelfListActivity.INTENT_KEY_CHECKED_ITEM_LIST, str_checked_list);
			startActivityForResult(i_edit_shelf, REQUEST_CODE_SHELF_LIST_MOVE);
			
    	}
	}
	
	/**
	 * Confirms leaving the app: OK restarts MainSplashActivity with CLEAR_TOP and the flg_end
	 * extra set to 1.
	 */
	private void show_end_check_dialog(){
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(getString(R.string.pg_dialog_finish_app));
		alertDlg.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i_end_app = new Intent(getApplicationContext(), MainSplashActivity.class);
						i_end_app.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						i_end_app.putExtra("flg_end", 1);
				        BookshelfActivity.this.startActivity(i_end_app);
					}
				});
		alertDlg.setNegativeButton(
				"Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}
				});
		alertDlg.setCancelable(true);
		alertDlg.create().show();
	}
	
	
    /**
     * After the read history is cleared the drawer is rebuilt, so the placeholder replaces the
     * history entries.
     */
    private void show_clear_read_check_dialog(){
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(getString(R.string.pg_dialog_delete_hist));
		alertDlg.setPositiveButton(
				getString(R.string.pg_dialog_yes),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PapyDataManager.clearBookHistory(getApplicationContext(),"read");
						setLeftMenue();
					}
				});
		alertDlg.setNegativeButton(
				getString(R.string.pg_dialog_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDlg.setCancelable(true);
		alertDlg.create().show();
		
	}
    
    


	/**
	 * Opens the viewer unless the rental has expired. Times are compared in seconds, an end time
	 * of exactly 9999 skips the comparison, and an end time of 1000 with a current time of 1001
	 * counts as expired.
	 */
	private void viewerStartCheckDialog(BookData book_data) {
		long end_time = book_data.getRentalEndTime2();
		long now_time = System.currentTimeMillis() / 1000;
		
		boolean flg_read_ok = true;
		
		if (end_time == 9999) {
			flg_read_ok = true;
		} else if (now_time > end_time) {
			// 期限切れ
			Log.d(TAG, "limit over:" + now_time + ">" + end_time);
			flg_read_ok = false;
		}
		
		
		if (flg_read_ok) {
			mDrawer.closeDrawer(Gravity.LEFT);
			startViewer(book_data);
		} else {
			
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setTitle(R.string.pg_dialog_confirm);
			// The expiry message is formatted with the book title and its rental end date.
			String msg = getString(R.string.pg_dialog_limit_over,book_data.getTitle(),book_data.getRentalEndDev());
			alertDlg.setMessage(msg);
			alertDlg.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDlg.create().show();
		}
	}

	/**
	 * Hands the book to PapyViewerManager, which starts the reader.
	 */
	private void startViewer(BookData book_data) {
		Log.d(TAG, "startViewer:id=" + book_data.getPrdID()); 
		PapyViewerManager viewer_manager = new PapyViewerManager();
		viewer_manager.startViewer(this, book_data);
	}
	
	private static final String TAG = BookshelfActivity.class.getSimpleName();
}
