/*
 * Runs the settings menu screen, in which seven buttons share one click listener that switches on
 * the view id. Most buttons start a sub-screen: main settings, viewer settings, account login,
 * help or about. The back button finishes this activity. The end-app button first asks for
 * confirmation, and OK then starts MainSplashActivity with FLAG_ACTIVITY_CLEAR_TOP and an int
 * extra flg_end of 1.
 */
package jp.co.renvelor.papylessapps.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.help.HelpActivity;
import jp.co.renvelor.papylessapps.viewer.image.ViewerImageSettings;

/**
 * アプリ 設定画面 Activity
 */
public class SettingActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_setting);
		
		// Runs after setContentView because the buttons are looked up in the inflated layout, and
		// a missing one would fail on setOnClickListener.
		setListener();
		
	}
	
	@Override
	protected void onResume() {  
		super.onResume();
		
	}
	
	private void setViews()  { 
		
	}
	
	
	/**
	 * Every listed button gets its own SettingButtonClickListener instance. The listener keeps no
	 * state, so all of them behave the same.
	 */
	private void setListener() {
		
		Button button;
		button = (Button) findViewById(R.id.setting_back_button);
		button.setOnClickListener(new SettingButtonClickListener());

		button = (Button) findViewById(R.id.Setting_Button_main_settings);
		button.setOnClickListener(new SettingButtonClickListener());

		button = (Button) findViewById(R.id.setting_button_login);
		button.setOnClickListener(new SettingButtonClickListener());
		
		button = (Button) findViewById(R.id.Setting_Button_help);
		button.setOnClickListener(new SettingButtonClickListener());

		button = (Button) findViewById(R.id.Setting_Button_viewer);
		button.setOnClickListener(new SettingButtonClickListener());

		button = (Button) findViewById(R.id.Setting_Button_about_app);
		button.setOnClickListener(new SettingButtonClickListener());

		button = (Button) findViewById(R.id.Setting_Button_end_app);
		button.setOnClickListener(new SettingButtonClickListener());
		
	}
	
	private class SettingButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			// Each of the seven ids attached in setListener has a case here. There is no default,
			// so other views do nothing.
			switch(v.getId()) {
			
				case R.id.setting_back_button:
					finish();
					break;
					
				case R.id.Setting_Button_main_settings:
					Intent i_main_setting = new Intent(getApplicationContext(), SettingMainActivity.class);
					startActivity(i_main_setting);
					break;
					
				case R.id.Setting_Button_viewer:
					Intent i_setting = new Intent(getApplicationContext(), ViewerImageSettings.class);
					startActivity(i_setting);
					break;
				
				// アカウント設定 起動
				case R.id.setting_button_login:
					// Unlike the other cases, the intent is built inline and has no extras.
					startActivity(new Intent(getApplicationContext(), SettingLoginActivity.class));
					break;
					
				case R.id.Setting_Button_help:
					startActivity(new Intent(getApplicationContext(), HelpActivity.class));
					break;
					
				case R.id.Setting_Button_about_app:
					Intent i_about_app = new Intent(getApplicationContext(), AboutAppActivity.class);
					startActivity(i_about_app);
					break;
					
				case R.id.Setting_Button_end_app:
					// 終了ダイアログの起動
					show_end_check_dialog();
					break;
			
			}
		}
	}
	
	/**
	 *  終了ボタン 確認ダイアログ表示
	 */
	private void show_end_check_dialog() {
		
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
	    alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
	    alertDlg.setMessage(getString(R.string.pg_dialog_finish_app));
	    alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				// アプリ立ち上げ時のActivityへ戻る
				Intent i_end_app = new Intent(getApplicationContext(), MainSplashActivity.class);
				// CLEAR_TOP closes any activities above an existing MainSplashActivity in the
				// task, including this settings screen.
				i_end_app.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The ending request travels only as this int extra, "flg_end" with the value 1.
				i_end_app.putExtra("flg_end", 1);
				startActivity(i_end_app);
			}
		});
		
		// Cancel needs no code, since the dialog dismisses itself after the click.
		alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		 
		// Back or an outside tap closes the dialog, just as Cancel does.
		alertDlg.setCancelable(true);
		AlertDialog alertDialog = alertDlg.create();
		alertDialog.show();
		
	}
}
