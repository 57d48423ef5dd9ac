/*
 * Hosts the bookshelf grid and lets the user reorder books by long-press drag, or tick them while
 * in edit mode. setData must run first: it binds a GridAdapter over the shared list of maps,
 * registers this layout as the click and long-click listener, and stores the shelf id and
 * BookDataManager. A long press copies the pressed cell into a floating window image and shows an
 * insert marker. From then on onInterceptTouchEvent tracks the finger, moves both windows and
 * auto-scrolls near the edges, and on up or cancel drop() reorders the list and persists the new
 * position. A plain tap opens the book after an expiry check.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.common.PapyViewerManager;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;

public class SortableListViewLayout extends LinearLayout implements 
													AdapterView.OnItemLongClickListener, 
													AdapterView.OnItemClickListener {
	private static final String TAG = SortableListViewLayout.class.getSimpleName();
					
	// test val

	// 画面上书籍ID
	public static final String KEY_TEST_ID = "test_id";
	// 书籍数据
	public static final String KEY_BOOK_DATA = "book_data";
	
	private WindowManager mWm;

	private MyGridView mGridView;

	private ImageView mImage;
	private ImageView mInsertImage;

	/**
	 * True from a long press until drop(). It decides whether moveDragItem adds the windows or
	 * updates them, and whether move and up events drive the drag.
	 */
	private boolean isDrag  = false;

	// mvoe line
	private int mDragPos = -1;
	/**
	 * First visible position captured at the long press; drop() subtracts it from mDragPos to
	 * index the dragged cell's child view.
	 */
	private int mDragFirstPos = 0;

	/**
	 * Last touch point in this layout's coordinates, updated on every intercepted down, move, up
	 * and cancel; the drag image, insert marker and drop target are all derived from it.
	 */
	private PointF mPoint = new PointF();

	private WindowManager.LayoutParams mParams;

	private WindowManager.LayoutParams mInsertParams;
	/**
	 * Same list object that backs the adapter, so reordering it in drop() reorders the grid once
	 * the views are invalidated.
	 */
	private List<Map<String, ShelfBookData>> mList;

	private boolean flg_edit_mode = false;

	private int shelf_id = 1;
	/**
	 * Product id of the dragged book, copied from the cell's holder; setViewVisible uses it to
	 * keep whichever recycled cell shows that book hidden.
	 */
	String drag_prd_id  = "";

	private BookDataManager book_data_manager;
	
	/**
	 * Constructor
	 * @param context
	 */
 	public SortableListViewLayout(Context context) {
		super(context, null);
	}

 	/**
 	 * Constructor
 	 * @param context
 	 * @param attrs
 	 */
	public SortableListViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set data
	 * @param list
	 */
	public void setData(List<Map<String, ShelfBookData>> list, int shelf_id, BookDataManager book_data_manager) {
		// listViewに設定
		GridAdapter grid_ada = new GridAdapter(
				getContext(), R.layout.gridview_item, list);
		// Listeners are attached only here, so taps and long presses do nothing before setData is
		// called.
		getListView().setAdapter(grid_ada);
		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(this);
		mList = list;
		this.book_data_manager = book_data_manager;
		this.shelf_id = shelf_id;
	}

	/**
	 * List view getter
	 * @return
	 */
	private MyGridView getListView() {
		if(mGridView == null) {
			// Cached on first success; if the layout is not inflated yet findViewById yields null,
			// which is not cached, so the lookup repeats on the next call.
			mGridView = (MyGridView)findViewById(R.id.gridview);
		}
		return mGridView;
	}

	/**
	 * 选中视图例imagemgeter
	 * @return
	 */
	private ImageView getDragItem() {
		if(mImage == null) {
			// One ImageView is reused for every drag; each long press replaces its bitmap.
			mImage = new ImageView(getContext());
		}
		return mImage;
	}

	// insert位置表示画像
	private ImageView getInserImage() {
		if(mInsertImage == null) {
			mInsertImage = new ImageView(getContext());

			Resources r = getResources();
			Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.mark_insert_here);
			mInsertImage.setImageBitmap(bmp);
		}
		return mInsertImage;
	}

	/**
	 * WMgeter
	 * @return
	 */
	private WindowManager getWM() {
		if(mWm == null) {
			mWm = (WindowManager)(getContext().getSystemService(Context.WINDOW_SERVICE));
		}
		return mWm;
	}

	/**
	 * guodu用窗口系数gatter
	 * @return
	 */
	private WindowManager.LayoutParams getDragImageParams() {
		if(mParams == null) {
			mParams = new WindowManager.LayoutParams();
	        mParams.gravity= Gravity.LEFT | Gravity.TOP;
	        mParams.height= WindowManager.LayoutParams.WRAP_CONTENT;
	        mParams.width= WindowManager.LayoutParams.WRAP_CONTENT;
	        // The window is neither touchable nor focusable, so touches keep reaching this layout
	        // underneath while the image follows the finger; alpha 0.5 draws it half transparent.
	        mParams.flags= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
	                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS ;
	        mParams.format= PixelFormat.TRANSLUCENT;
	        mParams.windowAnimations = 0;
	        mParams.x = 0;
	        mParams.y = 0;
	        mParams.alpha = 0.5f;
		}
		return mParams;
	}

	/**
	 * 标识insert位置窗口系数gatter
	 * @return
	 */
	private WindowManager.LayoutParams getInsertImageParams() {
		// Same flags as the drag image but with no alpha set here; setInsertParams switches alpha
		// between 0 and 1 to hide or show the marker.
		if(mInsertParams == null) {
			mInsertParams = new WindowManager.LayoutParams();
	        mInsertParams.gravity= Gravity.LEFT | Gravity.TOP;
	        mInsertParams.height= WindowManager.LayoutParams.WRAP_CONTENT;
	        mInsertParams.width= WindowManager.LayoutParams.WRAP_CONTENT;
	        mInsertParams.flags= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
	                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS ;
	        mInsertParams.format= PixelFormat.TRANSLUCENT;
	        mInsertParams.windowAnimations = 0;
	        mInsertParams.x = 0;
	        mInsertParams.y = 0;
		}
		return mInsertParams;
	}

	/**
	 * InserParams设营
	 */
	private void setInsertParams() {
		// Places the insert marker on the cell under the touch point. It goes on the cell's right
		// edge when the target comes after the dragged position, otherwise on its left edge.
		boolean flg_right = false;

		// pointToPosition gives -1 when no item lies under the point, which is never greater than
		// mDragPos, so that case takes the left-edge branch.
		int move_pos = getListView().pointToPosition((int)mPoint.x, (int)mPoint.y);
		int first_pos = getListView().getFirstVisiblePosition();

		if(move_pos > mDragPos) {
			flg_right = true;
		}

		if(move_pos == mDragPos) {
			// 选中位置是拖拽位置，则不显示insert位置
			getInsertImageParams().alpha = 0.0f;
		} else {
			getInsertImageParams().alpha = 1.0f;
			// Converts the adapter position to a child index; for example, target 14 with first
			// visible 12 is child 2.
			int now_pos = move_pos-first_pos;

			// 不在目前显示范围内表示
			if(now_pos < 0 || now_pos  >= getListView().getChildCount()) {
				// adjust
				if(mDragPos > 0 && mDragPos < getListView().getChildCount()) {
					// mDragPos, an adapter position, is used here directly as a child index; when
					// it is outside 1 to childCount-1, child 0 is used.
					now_pos = mDragPos;
				} else {
					now_pos = 0;
				}
			}

			Rect r = new Rect();

			getListView().getChildAt(now_pos).getGlobalVisibleRect(r);

			// getGlobalVisibleRect gives screen coordinates to match the window params; the
			// marker's bottom ends 10px below the cell's top. Before the marker is first laid out
			// its width and height read 0.
			getInsertImageParams().y = r.top-getInserImage().getHeight()+10;
			if(flg_right) {
				// Right alignment puts the marker's right edge on the cell's right edge; left
				// alignment puts it 5px left of the cell.
				getInsertImageParams().x = r.right-getInserImage().getWidth();
			} else {
				getInsertImageParams().x = r.left-5; 
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// 编辑模式
		if(flg_edit_mode) {
			// In edit mode a tap only toggles the check flag and swaps the checkbox image on the
			// tapped cell; getCheckedItemList later reads these flags.
			ShelfBookData shelf_book_data = mList.get(pos).get(KEY_BOOK_DATA);

			// check?
			if(shelf_book_data.getFlgCheck()) {
				// uncheck
				GridBookViewholder view_holder = (GridBookViewholder)view.getTag();
				view_holder.image_check_box.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_off));
				shelf_book_data.setFlgCheck(false);
			} else {
				// check
				GridBookViewholder view_holder = (GridBookViewholder)view.getTag();
				view_holder.image_check_box.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_on));
				shelf_book_data.setFlgCheck(true);
			}
			view.invalidate();
		} else {
			// Outside edit mode a tap opens the book, unless its rental has expired.
			ShelfBookData shelf_book_data = mList.get(pos).get(KEY_BOOK_DATA);

			// times up check
			viewerStartCheckDialog(shelf_book_data.getBookData());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos,
			long id) {
		// Returning true consumes the long press so no click follows; in edit mode it is consumed
		// without starting a drag.
		Log.d(TAG, "start drag, pos="+pos+",id="+id);
		// 编辑in
		if(flg_edit_mode == true) {
			return true;
		}

		// image cache开始
		view.setDrawingCacheEnabled(false);
		// Turning the cache off then on discards any old cache, so buildDrawingCache captures the
		// cell as it looks now.
		view.setDrawingCacheEnabled(true);

		// grid原图像取出
		view.buildDrawingCache();

		// 把画像贴り付け
		getDragItem().setImageBitmap(view.getDrawingCache());

		// insert image 显示
		getInserImage().setVisibility(View.VISIBLE);

		// 选中画像位置select
		mDragFirstPos = getListView().getFirstVisiblePosition();
        mDragPos = pos;

        // 如果PrdID是表示的话
        if(view.getTag().getClass() == GridBookViewholder.class ) {
        	Log.d(TAG, "GetTag");
        	GridBookViewholder view_holder = (GridBookViewholder)view.getTag();
        	drag_prd_id = view_holder.prd_id;
        	Log.d(TAG, "tag_id="+view_holder.prd_id);
        }
        // 选中画像非表示
		view.setVisibility(View.INVISIBLE);

		// 画像位置移动
		moveDragItem();

		// isDrag is set only after moveDragItem, so that first call adds both windows to the
		// WindowManager instead of updating them.
		isDrag = true;

		// paging禁止
		BookshelfActivity.setPagingFlag(false);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Runs on every intercepted event: during a drag it re-hides whichever recycled cell now
		// shows the dragged book; otherwise it makes every cell visible.
		setViewVisible();
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPoint.x = ev.getX();
			mPoint.y = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPoint.x = ev.getX();
			mPoint.y = ev.getY();

			// Lift or cancel ends the drag; pending auto-scroll is stopped before drop() removes
			// the windows.
			if(isDrag) {
				stopScroll();
				drop();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mPoint.x = ev.getX();
			mPoint.y = ev.getY();

			if(isDrag) {
				moveDragItem();				
				
				if ( mPoint.y-(getDragItem().getHeight()/2) < 0 ) { 
					// When the drag image's centre comes within half its height of the top or
					// bottom edge, auto-scroll starts. isLoop is set first so the runnable keeps
					// reposting itself; while it runs, further moves start no second one.
					if (!isLoop) {
						isLoop = true;
						startPrevScroll();
					}
				} else if ( mPoint.y+(getDragItem().getHeight()/2) > getHeight() ) {
					if (!isLoop) {
						isLoop = true;
						startNextScroll();
					}
				} else {
					// Back in the middle band, scrolling stops and isLoop resets, so a later
					// approach to an edge can start it again.
					stopScroll();
				}
			}

			break;
		default:
			break;
		}

		// While no drag is active this returns false, so the grid keeps the gesture for its own
		// scrolling and clicks.
		return (!isDrag) ? false : super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claims every touch that reaches this layout itself.
		return true;
	}

	private void setViewVisible() {
		// Grid children are recycled while scrolling, so the hidden cell is found again by product
		// id rather than by position.
		int now_first_view_pos = getListView().getFirstVisiblePosition();
		int now_last_view_pos = getListView().getLastVisiblePosition();

		// 解除active
		if(isDrag) {
			// The child count is taken as last minus first visible position plus one; for example,
			// positions 12 to 23 give children 0 to 11.
			for(int i=0; i<=now_last_view_pos-now_first_view_pos; i++) {
				View view = getListView().getChildAt(i);

				if(view.getTag().getClass() == GridBookViewholder.class ) {
					Log.d(TAG, "GetTag");
					GridBookViewholder view_holder = (GridBookViewholder)view.getTag();
					Log.d(TAG, "tag_id="+view_holder.prd_id);
					if(view_holder.prd_id.equals(drag_prd_id) ) {
						view.setVisibility(View.INVISIBLE);
					} else if(view.getVisibility()!= View.VISIBLE) {
						view.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			// 全て表示
			for(int i=0; i<getListView().getCount() ; i++) {
				// The loop runs up to the adapter count, which can exceed the child count;
				// getChildAt returns null past the last child, hence the check.
				if(getListView().getChildAt(i) != null ) {
					getListView().getChildAt(i).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	// 画像位置移动
	private void moveDragItem() {
		getDragImageParams().x = (int) mPoint.x - getDragItem().getWidth()/2;
		getDragImageParams().y = (int) mPoint.y - getDragItem().getHeight()/2;

		setInsertParams();

		if(!isDrag) {
			getWM().addView(getDragItem(), getDragImageParams());
			getWM().addView(getInserImage(), getInsertImageParams());
		} else {
			getWM().updateViewLayout(getDragItem(), getDragImageParams());
			getWM().updateViewLayout(getInserImage(), getInsertImageParams());
		}
	}

	// 本棚image移动后处理
	private void drop() {
		// Removes both floating windows first, then shows the dragged cell again, moves its map to
		// the drop position and stores the new order.
		getWM().removeView(getDragItem());
		getWM().removeView(getInserImage());

		// 元位置　表示
		if(mDragPos >= getListView().getFirstVisiblePosition() && mDragPos <= getListView().getLastVisiblePosition()) {
			// The dragged cell is looked up both by its child index at drag start and by its index
			// under the current scroll, since auto-scroll may have moved it.
			getListView().getChildAt(mDragPos-mDragFirstPos).setVisibility(View.VISIBLE);
			getListView().getChildAt(mDragPos - getListView().getFirstVisiblePosition()).setVisibility(View.VISIBLE);
		} else {
			getListView().getChildAt(mDragPos-mDragFirstPos).setVisibility(View.VISIBLE);
		}

		MyGridView v = getListView();

		// The drop target is the item under the lift point; -1 means the finger was over no item
		// and the order is left unchanged.
		int pos = getListView().pointToPosition((int)mPoint.x, (int)mPoint.y);

		Log.d(TAG, "pos:"+pos);

		//　list到着位置チェック,not exist pos recheck
		if(pos < mList.size() && pos >= 0) {
			// Remove-then-add shifts the items in between: dragging index 2 to 5 in [A,B,C,D,E,F]
			// gives [A,B,D,E,F,C]. The stored sort position is 1-based, so index pos is saved as
			// pos+1.
			Map<String, ShelfBookData> map_drag = mList.remove(mDragPos);
			mList.add(pos, map_drag);

			// disk 上的prd id change
			book_data_manager.changeBookSort(shelf_id, map_drag.get(KEY_BOOK_DATA).getBookData().getPrdID(), pos+1);
		} else {
			// 元の位置に戻す
			Toast.makeText(getContext(), getContext().getString(R.string.pg_slistview_back_old_pos), Toast.LENGTH_SHORT).show();

		}

		// 当前显示
		int max = getListView().getChildCount();

		// Clears any INVISIBLE state the drag left on recycled cells.
		for(int i=0; i<max; i++) {
			getListView().getChildAt(i).setVisibility(View.VISIBLE);
		}

		// 插入位置透明 -> 非表示
		getInserImage().setVisibility(View.GONE);

		// With isDrag reset, the next long press adds fresh windows again.
		isDrag = false;

		// paging有効 dragng完了
		BookshelfActivity.setPagingFlag(true);

		// invalidateViews rebinds every visible cell from the reordered list.
		v.invalidateViews();
	}

	/**
	 * 编辑模式设营
	 * @param flg_edit
	 */
	public void setEditMode(boolean  flg_edit) {
		// Only the flag changes; each cell shows or hides its checkbox the next time getView binds
		// it.
		flg_edit_mode = flg_edit;
	}

	/**
	 * 书籍起动前提示界面
	 * @param book_data
	 */
	private void viewerStartCheckDialog(BookData book_data) {
		// Both times are in whole seconds since the epoch; now_time divides the milliseconds by
		// 1000.
		long end_time = book_data.getRentalEndTime2();
		long now_time = System.currentTimeMillis()/1000;

		Log.d(TAG, "limit_time:"+end_time);
		// An end time of exactly 9999 bypasses the expiry check; any other value counts as expired
		// once now_time is past it.
		boolean flg_read_ok = true;

		// 若是無制限
		if (end_time == 9999) {

		} else {
			// 期限切れチェック
			if (now_time > end_time) {
				Log.d(TAG, "limit over:"+now_time+">"+end_time);
				flg_read_ok = false;
			}
		}
		
		if (flg_read_ok) {
			// 可以阅读的場合
			startViewer(book_data);
		} else {
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(getContext());

			alertDlg.setTitle(getContext().getString(R.string.pg_dialog_confirm));

			// A string shorter than 12 characters is shown as an unknown limit. Otherwise its
			// first 12 characters are split into year (4), month, day, hour and minute, joined
			// with '/', a space and ':'.
			String rental_end_ymdhis = book_data.getRentalEndYmdHisDevString();
			String show_ymd_str = null;
			// recheck
			if (rental_end_ymdhis.length() < 12) {
				show_ymd_str = getContext().getString(R.string.pg_slistview_unknown_limit);
			} else {
				show_ymd_str = rental_end_ymdhis.substring(0, 4) + "/" +
				rental_end_ymdhis.substring(4, 6) + "/" +
				rental_end_ymdhis.substring(6, 8) + " " +
				rental_end_ymdhis.substring(8, 10) + ":" +
				rental_end_ymdhis.substring(10, 12);
			}

			String msg = getContext().getString(R.string.pg_dialog_limit_over, book_data.getTitle(), show_ymd_str);
			alertDlg.setMessage(msg);

			// 閉じるのみ
			alertDlg.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						// The OK button only dismisses the dialog; the book is not opened.
						public void onClick(DialogInterface dialog,
								int which) {

						}
			});

			// Alertをcreateして表示
			alertDlg.create().show();
		}
	}

	/**
	 * 書籍起动
	 * @param book_data
	 */
	private void startViewer(BookData book_data) {
		// 更新目录を利用可能状態に
		PapyDataManager papy_data_manager = new PapyDataManager();
		// The new-book mark for this product is cleared before the viewer starts.
		papy_data_manager.removeNewBookData(getContext(), book_data.getPrdID());

		// 书籍起动
		PapyViewerManager viewer_manager = new PapyViewerManager();
		viewer_manager.startViewer(getContext(), book_data);
	}

	/**
	 * ScrollRunnapleクラス
	 */
	private boolean isLoop = false;
	/**
	 * Each run scrolls 100px over 200ms. While isLoop is set it reposts itself 200ms later.
	 * stopScroll clears the flag and removes a run already posted.
	 */
	private Runnable prevScroll = new Runnable() {
		public void run() {
			getListView().smoothScrollBy(-100, 200);
			if(isLoop) {
				startPrevScroll();
			}
		}
	};

	private Runnable nextScroll = new Runnable() {
		public void run() {
			getListView().smoothScrollBy(100, 200);
			if(isLoop) {
				startNextScroll();
			}
		}
	};

	// コモンスクロール开始
	private void startPrevScroll() {
		// The view must be attached to a window, because getHandler returns null otherwise.
		getHandler().postDelayed(prevScroll, 200);
	}
	private void startNextScroll() {
		getHandler().postDelayed(nextScroll, 200);
	}
	private void stopScroll() {
		isLoop = false;
		// Both runnables are removed, since callers do not track which direction is running.
		getHandler().removeCallbacks(prevScroll);
		getHandler().removeCallbacks(nextScroll);
	}
  
	// 获取选择书籍id列表
	public ArrayList<String> getCheckedItemList() {
		// Collects the product ids of checked books in current list order; the result is empty
		// when nothing is checked.
		ArrayList<String> checked_item_array = new ArrayList<String>(50);
		
		int count = mList.size();
		
		for(int i=0; i<count; i++) {
			ShelfBookData shelf_book_data = mList.get(i).get(KEY_BOOK_DATA);
			
			if(shelf_book_data.getFlgCheck() ) {
				checked_item_array.add(shelf_book_data.getBookData().getPrdID());
			}
		}
		
		return checked_item_array;
	}

	// 全部书籍列表
	public List<Map<String, ShelfBookData>> getBookDataMap() {
		// Returns the live list rather than a copy, so callers see and affect the current order.
		return mList;
	}

	// adapter
	private class GridAdapter extends ArrayAdapter<Map<String, ShelfBookData>> {
		/**
		 * Same list object as mList, so getView reads the order that drop() produces.
		 */
		List<Map<String, ShelfBookData>> items;
		private LayoutInflater inflater;

		public GridAdapter(Context context, int textViewResourceId,
				List<Map<String, ShelfBookData>> objects) {
			super(context, textViewResourceId, objects);

			this.items = objects;

			// inflater
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// adapter main
		@Override
		public View getView(int position, View converView, ViewGroup parent) {
			// Reuses the holder of a recycled view when one is passed, and inflates gridview_item
			// only when none is given.
			GridBookViewholder view_holder ;
			View view = converView;

			//表示が空ならデータを挿入
			if ( view == null ) {
				// 做表示设营
				view_holder = new GridBookViewholder();

				// inflat
				view = inflater.inflate(R.layout.gridview_item, null);

				// show image views
				view_holder.image_book = (ImageView)view.findViewById(R.id.GridViewItem_ImageView_book);
				view_holder.image_check_box = (ImageView)view.findViewById(R.id.GridViewItem_ImageView_checkbox);
				view_holder.image_new_mark = (ImageView)view.findViewById(R.id.GridViewItem_ImageView_new_mark);

				// show text
				view_holder.text_end = (TextView)view.findViewById(R.id.GridViewItem_TextView_book_limit);
				
				view.setTag(view_holder);
			} else {
				view_holder = (GridBookViewholder)view.getTag();
			}

			if(items !=null && items.size()>=position) {
				Map<String, ShelfBookData> map_book = items.get(position);

				ShelfBookData shelf_book_data = map_book.get(KEY_BOOK_DATA);

				if(shelf_book_data.getBookData() != null) {
					// prd_id is kept in the holder so the drag code can map a recycled cell back
					// to its book.
					view_holder.prd_id = shelf_book_data.getBookData().getPrdID();

					// set image cover
					String[] id_array = shelf_book_data.getBookData().getPrdID().split("-");

					int id = 0;

					if(id_array.length >= 2) {
						id = Integer.parseInt(id_array[1]);
					}

					// cover名类似"1-1-c400.jpg"
					int show_id = id % 10;
					if(show_id == 0) {
						show_id = 10;
					}

					String cover_file = "1-"+show_id+"-c400.jpg";

					boolean isExists = false;

					try{
						// ifnot exist,不存在　只能不显示画像
						String cover_name = shelf_book_data.getBookData().getPrdID()+".jpg";

						// The cover is read from app-private files named with the product id plus
						// .jpg; when the file is missing, the no-image drawable is shown instead.
						File file = getContext().getFileStreamPath(cover_name);

            if(file.exists()) {
            	// 存在
            	isExists = true;
            	InputStream in = getContext().openFileInput(cover_name);
            	Bitmap bitmap01 = BitmapFactory.decodeStream(in);
            	in.close();
            	view_holder.image_book.setImageBitmap(bitmap01);
            } else {
            	Log.d(TAG, "cover="+cover_name+"is not exists");
            }
					} catch(IOException e) {
						e.printStackTrace();
					}

					// ifnot exist ->　表示为noimage
					if(!isExists) {
						view_holder.image_book.setImageDrawable(
								view.getContext().getResources().getDrawable(R.drawable.papy_image_noimage));
					}

					view_holder.image_book.invalidate();

					// Checkbox visibility follows flg_edit_mode each time a cell is bound.
					if(flg_edit_mode) {
						view_holder.image_check_box.setVisibility(View.VISIBLE);

						if(shelf_book_data.getFlgCheck()) {
							// check
							view_holder.image_check_box.setImageDrawable(
									view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_on));
						} else {
							// uncheck
							view_holder.image_check_box.setImageDrawable(
									view.getContext().getResources().getDrawable(R.drawable.papy_box_chk_off));
						}
					} else {
						view_holder.image_check_box.setVisibility(View.GONE);
					}

					// new flag
					if(shelf_book_data.getBookData().getFlgNew()) {
						view_holder.image_new_mark.setVisibility(View.VISIBLE);
					} else {
						view_holder.image_new_mark.setVisibility(View.GONE);
					}

					// 期間表示
					String rental_end_ymdhis = shelf_book_data.getBookData().getRentalEndYmdHisDevString();

					// 无制限
					if (rental_end_ymdhis.startsWith("9999")) {
						// An end string starting with 9999 shows the unlimited label instead of a
						// date.
						view_holder.text_end.setText(getContext().getString(R.string.com_unlimited));
					} else {
						String show_ymd_str = null;
						// 期限チェック
						if (rental_end_ymdhis.length() < 12) {
							show_ymd_str = getContext().getString(R.string.pg_slistview_unknown_limit);
						} else {
							// Grid cells omit the year and show only month/day hour:minute, taken
							// from characters 4 to 12.
							show_ymd_str = rental_end_ymdhis.substring(4, 6) + "/" +
							rental_end_ymdhis.substring(6, 8) + " " +
							rental_end_ymdhis.substring(8, 10) + ":" +
							rental_end_ymdhis.substring(10, 12);
						}

						view_holder.text_end.setText(getContext().getString(R.string.pg_dialog_limit_over2, show_ymd_str));
					}
				}
			}
			return view;
		}
	}

	/**
	 * Per-cell holder stored as the view tag; prd_id identifies the book currently bound to a
	 * recycled cell.
	 */
	private static class GridBookViewholder {
		// book image cover
		ImageView image_book;
		// checkbox gird
		ImageView image_check_box;
		// new mark image
		ImageView image_new_mark;

		TextView text_end;

		String prd_id;			
	}
}
