/*
 * Tiles a shelf background bitmap behind the grid's items. Each constructor decodes one drawable.
 * dispatchDraw paints that drawable in horizontal bands, starting at the first child's top, before
 * GridView draws the cells over it.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

import jp.co.renvelor.en_renta.R;

/**
 * 本棚背景用GridView
 *
 */
public class MyGridView extends GridView{
	
	// image資源
	private Bitmap background;
	// image高さ
	private static final float    IMAGE_HEIGHT_DIP      = 200.0f;
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		background = BitmapFactory.decodeResource(res, R.drawable.rack_dl_length_tab);
	}

	public MyGridView(Context context) {
		super(context);
		background = BitmapFactory.decodeResource(getResources(), R.drawable.rack_dl_length_tab);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// 先頭行の上端位置
		int first;
		int count = getChildCount();
		if (count > 0) {
			// Once the grid scrolls part of a row off screen, the first child's top is negative,
			// so the bands shift up together with the rows.
			first = getChildAt(0).getTop();
		} else {
			first = 0;
		}
		
		// 引导线对应图片高度
		int entry;
		if (count > 0) {
			entry = getChildAt(0).getHeight();
		} else {
			// With no children, 200dp is converted to pixels and rounded; at density 2.0 that is
			// 200*2+0.5 = 400.5, cast to 400.
			float scale = getContext().getResources().getDisplayMetrics().density;
			entry = (int)(IMAGE_HEIGHT_DIP * scale + 0.5f);
		}

		int width = background.getWidth();
		int height = background.getHeight();

		int viewWidth = getWidth();
		int viewHeight = getHeight();

		Rect src = new Rect(0, 0, width, height);
		for (int y_pos = first; y_pos < viewHeight; y_pos += entry) {
			Rect dst = new Rect(0, y_pos, viewWidth + 0, y_pos + entry);
			canvas.drawBitmap(background, src, dst, null);
		}

		// Drawing the background before the superclass call keeps the book cells on top of it.
		super.dispatchDraw(canvas);
	}	
}
