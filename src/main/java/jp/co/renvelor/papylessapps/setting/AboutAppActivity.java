/*
 * Shows the app's version name from PapylessCommClass in a text view, and closes when the OK
 * button is pressed.
 */
package jp.co.renvelor.papylessapps.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

/**
 * アプリバージョンアクティビティ
 *
 */
public class AboutAppActivity  extends Activity {
	
	TextView text_version;
	Button button_ok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_about_app);
		
		// getViews must run first, because setListeners uses button_ok, which getViews assigns.
		getViews();
		setListeners();
	}
	
	/**
	 * Viewの取得
	 */
	private void getViews() {
		
		text_version = (TextView) findViewById(R.id.AboutApp_Text_version);
		String app_version_name  = PapylessCommClass.getAppVersionName(AboutAppActivity.this);
		// The version name directly follows "Version:" with no space.
		text_version.setText("Version:" + app_version_name);
		
		button_ok = (Button) findViewById(R.id.AboutApp_Button_ok);
	}
	
	/**
	 * リスナーの設定
	 */
	private void setListeners() {
		
		// OKボタン押した場合
		button_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// アクティビティを終了
				finish();
			}
		});
	}

}
