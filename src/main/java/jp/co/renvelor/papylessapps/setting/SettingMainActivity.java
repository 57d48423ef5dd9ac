/*
 * Shows the settings menu, with a back button and a button that opens a single-choice dialog for
 * the start tab. The dialog preselects the index stored by PapyDataManager and saves each tap at
 * once. OK keeps the last choice, and Cancel writes the index the dialog opened with back, so the
 * stored value changes only when OK is pressed.
 */
package jp.co.renvelor.papylessapps.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.data.PapyDataManager;

/**
 * 設定画面
 */
public class SettingMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_setting_main) ;

		setListener();


	}

	/**
	 * Each button gets its own listener instance, and onClick tells them apart by view id.
	 */
	private void setListener(){
		{Button b = (Button)findViewById(R.id.Setting_Button_set_top_page);	b.setOnClickListener(new SettingButtonClickListener());}
		{Button b = (Button)findViewById(R.id.SettingMainButton_back);		b.setOnClickListener(new SettingButtonClickListener());}
	}

	@Override
	protected void onResume() {
		super.onResume() ;

	}

	@Override
	protected void onPause() {
		super.onPause() ;
	}

	private class SettingButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.SettingMainButton_back:
				SettingMainActivity.this.finish();
				break;
			case R.id.Setting_Button_set_top_page:
				//選択トップページ
				showSetTopPageDialog();
				break;
			default:
				break;
			}
		}
	}

	private void showSetTopPageDialog() {
		// The stored value is an index into item_list, so the order of the four strings must match
		// the saved values.
		int now_st_tab_id = PapyDataManager.getStartTabSetting(getApplicationContext());
		final String [] item_list = {
				getString(R.string.setting_stpage_auto),
				getString(R.string.setting_stpage_free),
				getString(R.string.setting_stpage_shelf),
				getString(R.string.setting_stpage_shop)
		};

		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(getString(R.string.setting_stpage_title))
		.setSingleChoiceItems(item_list, now_st_tab_id, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// whichButton is the index of the tapped item, stored before OK is pressed.
				PapyDataManager.saveStartTabSetting(getApplicationContext(),whichButton);
			}
		})
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setNegativeButton(
				getString(R.string.pg_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Restores the value read when the dialog opened, undoing any taps made
						// since.
						PapyDataManager.saveStartTabSetting(getApplicationContext(),now_st_tab_id);
					}
		})
		.setCancelable(false)
		.show();
	}

}
