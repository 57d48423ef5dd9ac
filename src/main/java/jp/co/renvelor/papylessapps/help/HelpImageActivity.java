/*
 * Shows a full-screen help image with a back button. onCreate reads a page type from the launching
 * intent, falling back to the main-screen value, and logs it. It then decodes the asset image
 * view_help.png into the image view. Only the back button's listener is attached, and it finishes
 * the activity.
 */
package jp.co.renvelor.papylessapps.help;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import jp.co.renvelor.en_renta.R;

/**
 * ヘルプ画面起動クラス
 */
public class HelpImageActivity extends Activity {
	
	private static final String TAG = HelpImageActivity.class.getSimpleName();

	// 呼び出し時の画面タイプ
	/**
	 * 呼び出し時の画面 メイン画面
	 */
	public static final int HELP_PAGE_MAIN = 1;

	/**
	 * 呼び出し時の画面 書棚画面
	 */
	public static final int HELP_PAGE_SHELF = 2;

	/**
	 * 呼び出し時の画面 本棚編集画面
	 */
	public static final int HELP_PAGE_EDIT_SHELF = 3;
	
	/**
	 * 呼び出し時の画面タイプ
	 */
	public static final String HELP_PAGE_TYPE = "help_page_type";
	
	/**
	 * 画面半透明
	 */
	public static final String HELP_PAGE_TRANSPARENT = "help_page_transparent";
	
	private Button back_button;		// 戻るボタン
	
	/**
	 * Holds the main-screen value until onCreate overwrites it with the intent extra.
	 */
	private int page_type = HELP_PAGE_MAIN;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An intent without the extra gives HELP_PAGE_MAIN. Any other int is kept as is, because
		// no range check is made.
		page_type = this.getIntent().getIntExtra(HELP_PAGE_TYPE, HELP_PAGE_MAIN);
		Log.d(TAG, "Help:page_type=" + page_type);

		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Follows requestWindowFeature, because the title feature must be requested before content
		// is added.
		setContentView(R.layout.activity_help);
		
		back_button = (Button) findViewById(R.id.help_back_button);
		HelpImageActivity.HelpButtonClickListener listener 
			= new HelpImageActivity.HelpButtonClickListener();
		back_button.setOnClickListener(listener);
		
		ImageView v = (ImageView) findViewById(R.id.HelpImageVew);
		
		try {
			InputStream is = this.getResources().getAssets().open("view_help.png");
            // decodeStream returns null for undecodable data, and setImageBitmap(null) then leaves
            // the view empty.
            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            v.setImageBitmap(bm);
        } catch (IOException e) {
            // A missing asset only prints the trace, so the screen still opens with an empty image
            // view.
            e.printStackTrace();
        }
	}
	
    /**
	 * ヘルプボタンクリックリスナー
	 */
    private class HelpButtonClickListener implements View.OnClickListener {

		/**
		 * クリック時イベント
		 */
		@Override
		public void onClick(final View v) {

			// Only the back button's id is handled. Any other view passed in does nothing.
			switch (v.getId()) {

            case R.id.help_back_button:
                finish();
                break;
            default:
            	break;
			}
		}
    }

}
