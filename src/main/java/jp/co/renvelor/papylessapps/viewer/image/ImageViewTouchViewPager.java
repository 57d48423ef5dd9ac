/*
 * Runs the normal ViewPager touch handling first, which includes child pages such as double-tap
 * zoom. It then passes a copy of every event to the hosting Activity's onTouchEvent and returns
 * the pager's own result unchanged.
 */
package jp.co.renvelor.papylessapps.viewer.image;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 画像ビューワー用ViewPager<br>
 * 拡大中のページは端までパンしてからページをめくる(子ViewのcanScrollHorizontallyで判定)。<br>
 * ページ上のタップはActivityのonTouchEvent(GestureDetector)にも渡す。
 */
public class ImageViewTouchViewPager extends ViewPager {

	public ImageViewTouchViewPager(Context context) {
		super(context);
	}

	public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// ページ側の処理(ダブルタップの拡大など)の後でActivityに渡す
		if (getContext() instanceof Activity) {
			// The Activity gets its own copy so it cannot change the pager's event, and the copy
			// is recycled right after use.
			MotionEvent copy = MotionEvent.obtain(ev);
			((Activity) getContext()).onTouchEvent(copy);
			copy.recycle();
		}
		return handled;
	}
}
