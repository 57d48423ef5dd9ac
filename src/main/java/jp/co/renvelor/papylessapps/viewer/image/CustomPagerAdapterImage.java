/*
 * Supplies ViewPager pages for an image book whose page images sit back to back in one resource
 * file named from the product id. Each page is located through an index of "page,offset,length"
 * strings. Each pager position is mapped to a book page using reading direction and single or
 * two-page spread mode. The bytes are read, decoded down-sampled, and for spreads two adjacent
 * pages are joined side by side. The bitmap is wrapped in a zoomable view whose initial fit
 * depends on orientation and mode, and a failed decode gets one retry at a coarser sample size.
 */
package jp.co.renvelor.papylessapps.viewer.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import co.papy.papyviewerlib.ImageViewTouch;
import co.papy.papyviewerlib.ImageViewTouchBase;

import java.io.File;
import java.io.InputStream;

import jp.co.renvelor.papylessapps.common.ImageFactory;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

/**
 * ViewPager用PagerAdapter
 */
public class CustomPagerAdapterImage extends PagerAdapter {
	private static final String TAG = CustomPagerAdapterImage.class.getSimpleName();

	private Context mContext;
	private View mCurrentView;
	private int[] mList;

	private final int MIN_ZOOM_SIXE = 1;
	private final int MAX_ZOOM_SIXE = 8;
	private boolean flg_spread_on;
	private boolean flg_set_fit;
	/**
	 * Passed to BitmapFactory as inSampleSize: 2 decodes at half width and height, 4 at a quarter.
	 */
	private int image_quality_spread = 2;
	private int image_quality_single = 2;
	private String prd_id = "";
	/**
	 * -1 selects right-to-left page order; any other value is treated as left-to-right.
	 */
	private int open_lr = 1;
	private int dev_direction;
	/**
	 * Only x is read, as the screen width for the fit-to-width scale.
	 */
	private Point disp_size = new Point();
	private int max_page = 1;
	private String[] ar_index_str = null;

	/**
	 * _ar_index_str must be non-null: its length is logged here and getBitmap indexes it by
	 * page-1.
	 */
	public CustomPagerAdapterImage(Context context,String[] _ar_index_str,String _prd_id,int _max_page,int _open_lr,
			boolean _flg_spread_on,boolean _flg_set_fit,int _dev_direction,Point _disp_size) {
		Log.d(TAG, "constracter");
		mContext = context;
		ar_index_str = _ar_index_str;
		prd_id = _prd_id;
		max_page = _max_page;
		open_lr = _open_lr;
		flg_spread_on = _flg_spread_on;
		flg_set_fit = _flg_set_fit;
		dev_direction = _dev_direction;
		disp_size = _disp_size;
		init();
		Log.d(TAG, "size=" + _ar_index_str.length + "flg=" + flg_spread_on	+ "=?flg=" + _flg_spread_on);
	}

	private boolean init() {
		if (ar_index_str != null) {
			return true;
		} else {
			return false;
		}
	}

	public void add(Integer no, Integer item) {
		Log.d(TAG, "add=" + item);
		mList[no] = item;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Bitmap bitmap;
		if(flg_spread_on){
			Log.d(TAG,"flg_spread_on1="+flg_spread_on);
			bitmap = getBitmap(position + 1,true,open_lr);
			if(bitmap==null){
				// 生成に失敗した場合は画質を下げて再試行
				int tmp_image_q_spread = image_quality_spread;
				// A sample size of 1 is retried at 2, any other value at 4; the field is restored
				// afterwards so the coarser quality applies to this page only.
				if(image_quality_spread==1){
					image_quality_spread = 2;
				}else{
					image_quality_spread = 4;
				}
				Log.w(TAG,"safty mode:spread="+image_quality_spread);
				bitmap = getBitmap(position + 1,true,open_lr);
				image_quality_spread = tmp_image_q_spread;
			}
		}else{
			bitmap = getBitmap(position + 1,false,open_lr);	
			if(bitmap==null){
				// 生成に失敗した場合は画質を下げて再試行
				int tmp_image_q_single = image_quality_single;
				if(image_quality_single==1){
					image_quality_single = 2;
				}else{
					image_quality_single = 4;
				}
				Log.w(TAG,"safty mode:single="+image_quality_single);
				bitmap = getBitmap(position + 1,false,open_lr);
				image_quality_single = tmp_image_q_single;
			}
		}
		
		ImageViewTouch imageView = null;
		if(bitmap==null){
			Log.d(TAG,"bitmap is null");
		}else{
			imageView = new ImageViewTouch(mContext);
			imageView.setBackgroundColor(Color.BLACK);
	        imageView.setImageBitmap(bitmap, null, 1.0f, MAX_ZOOM_SIXE);
	        container.addView(imageView);
			
	        // Only horizontal single-page fit mode scales to the screen width, e.g. a 1080 px
	        // screen over a 540 px wide bitmap gives def_scale 2.0.
	        if(dev_direction==PapylessCommClass.DEV_DIRECTION_HORIZON && (flg_spread_on==false && flg_set_fit==true)){
		        //現在の座標の画像サイズに対する画面サイズの内割合を計算する
	        	float def_scale = (float)disp_size.x/(float)bitmap.getWidth();
	        	Log.d(TAG,"def_scale:"+disp_size.x+"/"+bitmap.getWidth()+"="+def_scale);
	        	imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_DEF);
		        imageView.setDefScale(def_scale);
	        }else{
				imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
	        }
		}
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public int getCount() {
		if(flg_spread_on){
			// The first page stands alone and the rest pair up: max_page 5 gives 2+0+1 = 3 items,
			// max_page 6 gives 2+1+1 = 4.
			return ((max_page - 1)/2) + (max_page - 1)%2 + 1;
		}else{
			return max_page;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
	
	/**
	 * getCount and the page mapping in getBitmap both read this flag, so switching it changes how
	 * many pages the adapter reports.
	 */
	public void setSpreadOn(boolean _flg_spread_on){
		Log.d(TAG,"setSpreadOn="+_flg_spread_on);
		flg_spread_on = _flg_spread_on;
		Log.d(TAG,"this::flg_spread_on1="+flg_spread_on);
	}
	
	public boolean getSpreadOn(){
		return flg_spread_on;
	}
	
	public void setImageQuality(int _single_quality,int _spread_quality){
		image_quality_single = _single_quality;
		image_quality_spread = _spread_quality;
	}
	
	/**
	 * Throwable is caught so an OutOfMemoryError or a bad offset and length yields null, which
	 * instantiateItem treats as the signal to retry coarser; RGB_565 uses 2 bytes per pixel.
	 */
	public static Bitmap createImage(byte[] data, int offset,int len,int _image_quality) {
		Bitmap bitmap = null;
		try{
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = _image_quality;
			option.inJustDecodeBounds = false;
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			
			bitmap = BitmapFactory.decodeByteArray(data, offset, len, option);
		}catch(Throwable e){
		}
		return bitmap;
	}
	
	/**
	 * The split fields are returned only when the leading page number matches page, otherwise
	 * null; a non-numeric first field throws NumberFormatException.
	 */
	public static String[] getImageIndexData(String[] ar_index_str,int page){
		String[] ar_data = ar_index_str[page-1].split(",");
		int chk_page = Integer.parseInt(ar_data[0]);
		if(chk_page!=page){
			ar_data = null;
		}
		return ar_data;
	}

	/**
	 * 画像データを生成
	 */
	private Bitmap getBitmap(int page,boolean flg_double,int open_lr) {
		Log.d(TAG, "getBitMap,page="+page+"flg_double="+flg_double);
		// スプレッドだった場合なら読み込み順序をページ順から連番に変換
		int chk_page = 0 ;
		// Maps the position to the first book page to load. For a right-opening spread with
		// max_page 5, positions 1,2,3 give 4,2,0, and max_page 6 gives 6,4,2,0. A left-opening
		// spread gives 0,2,4, so the cover stands alone and each later item starts at an even
		// page.
		if(open_lr==-1){
			// 右開きの場合
			if(flg_double){
				if(max_page%2==1){
					page = max_page-( (page * 2) - (max_page%2));
				}else{
					page = max_page - ((page - 1) * 2);
				}
			}else{
				page = max_page - page + 1;
			}
		}else{
			if(flg_double){
				page = (page-1)*2;
			}
		}
		// Clamping turns 0 into the lone cover at page 1 and keeps the index lookup in range.
		if(page<=0){
			page = 1;
		}
		if(page>max_page){
			page = max_page;
		}

		Bitmap bitmap = null;
		// Fields are page number, byte offset and byte length within the resource file.
		String[] arImageData = ar_index_str[page-1].split(",");
		chk_page = Integer.parseInt(arImageData[0]);
		if(chk_page!=page){
			Log.e(TAG, "getBitMap,chk_page="+chk_page+"!="+page);
		}
		else{
			int start_pos = Integer.parseInt(arImageData[1]);
			int len = Integer.parseInt(arImageData[2]);
			int len2 = 0;
			// The partner page's bytes are taken to follow this page's directly, so only its
			// length is needed and one contiguous read of len+len2 bytes covers both.
			if(flg_double==true && ar_index_str.length>page){
				String[] arImageData2 = ar_index_str[page].split(",");
				chk_page = Integer.parseInt(arImageData2[0]);
				if(chk_page!=page+1){
					Log.e(TAG, "getBitMap:chk_page2="+chk_page+"!="+(page+1));
					return null;
				}
				len2 = Integer.parseInt(arImageData2[2]);
			}
			
			byte[] readBytes = readResFile(start_pos,len+len2);
			if(readBytes==null) {
				//読み込み失敗
				readBytes = new byte[1];
			}
			
			Log.d(TAG, "getBitMap,readBytes.size="+readBytes.length);
			
			Bitmap bitmap1 = null;
			if(flg_double==true){
				bitmap1 = createImage(readBytes,0,len,image_quality_spread);
			}else{
				bitmap1 = createImage(readBytes,0,len,image_quality_single);
			}
			if(bitmap1==null){
				Log.e(TAG, "getBitMap,bitmap1=null");
			}else{
				bitmap = bitmap1;
				// A spread pairs page with page+1, except the cover at page 1 and a page equal to
				// max_page, which are returned alone.
				if(flg_double==true && page<max_page){
					if(page<=1){
						Log.d(TAG,"getBitMap,spread first page");
					}else{
						Bitmap bitmap2 = createImage(readBytes,len,len2,image_quality_spread);
						
						if(bitmap2!=null){
							if(open_lr==-1){
								// For right-opening books the higher page is passed first,
								// reversing the order of the two halves.
								bitmap = ImageFactory.composeBitmapImageHorizon(bitmap2, bitmap1);
							}else{
								bitmap = ImageFactory.composeBitmapImageHorizon(bitmap1, bitmap2);
							}
							// Both sources are recycled once composed; only the composed bitmap is
							// returned.
							bitmap2.recycle();
						}
						else{
							Log.w(TAG, "getBitMap,bitmap2=null");
							// bitmap1は下で解放されるため返さない
							bitmap = null;
						}
						
						if(bitmap1!=null){
							bitmap1.recycle();
						}
					}
				}
				readBytes = null;
			}
		}
        
		return bitmap;
	}
	
	private byte[] readResFile(int start_pos,int length){
		byte[] resultBytes = null;
		InputStream iStream = null;
		try {
			// The resource file lives in the app's private files directory, named from the product
			// id.
			String file_name = prd_id + ".res";
			File resFile = mContext.getFileStreamPath(file_name);
			if (resFile.exists()) {
				iStream = mContext.openFileInput(file_name);
				if(start_pos<0){
					start_pos = 0;
				}
				// available() serves as the byte count of the freshly opened file; a range running
				// past it fails the whole read.
				if(start_pos+length>iStream.available()){
					Log.e(TAG, "length is wrong:"+iStream.available());
					return null;
				}else{
					if(start_pos+length>iStream.available()){
						Log.e(TAG, "length is wrong:"+iStream.available());
						if(start_pos>0){
							length = iStream.available() - start_pos;
						}
						if(length<1){
							length = 1;
						}
					}
					long skip_bytes = 0;
					// skip may move fewer bytes than asked, so one more skip covers the remainder;
					// if still short, the offset comparison below rejects the read.
					long tmp_skip_size = iStream.skip(start_pos);
					skip_bytes = skip_bytes + tmp_skip_size;
					if(skip_bytes<start_pos){
						// 読み飛ばしきれなかった残りを読み飛ばす
						skip_bytes = skip_bytes + iStream.skip(start_pos - skip_bytes);
					}
					int read_bytes = (int)skip_bytes;
					Log.d(TAG,"read start:skip_bytes="+skip_bytes+":read_bytes="+read_bytes);
					
					if(read_bytes==-1){
						resultBytes = null;
					}else if(read_bytes!=start_pos){
						resultBytes = null;
					}
					else{
						byte[] buffer=new byte[length];
						// A single read must fill the buffer; a short read yields null rather than
						// partial data.
						int tmp_buff_read_size = iStream.read(buffer);
						if(tmp_buff_read_size!=length){
							resultBytes = null;
						}else{
							resultBytes = buffer;
							iStream.close();
						}
					}
				}
			} else {
				Log.e(TAG,"res file is not exists"+file_name);
			}
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Null on a missing file, bad range, short skip or read, or an I/O exception.
		return resultBytes;
	}


	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// ViewPager calls this with the page it currently shows, so getCurrentView returns null
		// until the first call.
		mCurrentView = (View)object;
	}

	/**
	 * get currently showing view
	 * @return View
	 */
	public View getCurrentView() {
		return mCurrentView;
	}
 
}
