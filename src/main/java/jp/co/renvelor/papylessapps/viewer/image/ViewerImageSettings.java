/*
 * Settings screen for the image viewer. onCreate reads the stored choices from the app's private
 * SharedPreferences. setViews looks up the widgets and hides the manual quality controls, and
 * setListeners shows each stored value and then attaches listeners that commit later changes back
 * to the same preferences. Spread, fit and auto quality pass through setSpreadOn, setFitOn and
 * setQualityAuto, and each of these ends in a save method that sets flg_restart. Switching spread
 * to On or Off, or turning auto quality off, first asks for confirmation in a dialog. Leaving by
 * the back button or the Back key returns RESULT_OK carrying flg_restart.
 */
package jp.co.renvelor.papylessapps.viewer.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

public class ViewerImageSettings extends Activity {
	private final static String 	TAG = ViewerImageSettings.class.getSimpleName();

	/** 見開きモード関連 	*/
	private static final int SPREAD_TYPE_AUTO 			= 0;
	/**
	 * These three codes are reused by several settings: spread mode, the top button display (where
	 * AUTO means the tap option) and both image qualities (where ON stores the _height option and
	 * OFF the normal one).
	 */
	private static final int SPREAD_TYPE_ON 			= 1;
	private static final int SPREAD_TYPE_OFF 			= 2;

	/**
	 * Fit codes are 1 and 2, with no zero. setListeners shows any stored value other than
	 * FIT_TYPE_ON as Off and saves it as FIT_TYPE_OFF.
	 */
	private static final int FIT_TYPE_ON 				= 1;		//画面サイズに合う
	private static final int FIT_TYPE_OFF 				= 2;		//画面サイズに合わない

	//View関係
	private Button								button_back 				= null;			//戻りボタン
	RadioGroup									radio_spread_setting 		= null;			//見開きセット
	RadioGroup									radio_fit_setting 			= null;			//フィットセット
	RadioGroup									radio_top_show				= null;			//トップボタン表示セット
	RadioGroup									radio_image_quality_spread 	= null;			//画質(見開き)設定
	RadioGroup									radio_image_quality_single 	= null;			//画質(単ページ)設定
	/**
	 * Checked means automatic quality. setQualityAuto leaves it checked exactly when
	 * flg_quality_auto is true.
	 */
	CheckBox									image_q_check 				= null;			//画像品質を変更するかのチェックボックス

	private ToggleButton						toggle_button_imageq 		= null;			//画質変更時のトーストを出す・出さない設定
	private ToggleButton						toggle_button_limit 		= null;			//最大ページに達したときのトーストを出す・出さない設定

	/**
	 * setSpreadOn swaps the drawables of this pair so that at most one shows its highlighted
	 * state. ON highlights this image, OFF highlights the other, and AUTO highlights neither.
	 */
	private ImageView							image_view_spread_on 		= null;			//見開き設定ImageView
	private ImageView 							image_view_spread_off 		= null;

	private TextView							spread_qua 					= null;			//画質(見開き)文字
	private TextView							single_qua 					= null;			//画質(単ページ)文字


	//	設定関連保存値
	private int image_quality_spread 	= SPREAD_TYPE_OFF;			//見開き時画質設定
	/**
	 * The field starts at OFF, but onCreate reads the key with SPREAD_TYPE_ON as its default, so
	 * when nothing is stored the single-page _height option is selected.
	 */
	private int image_quality_single 	= SPREAD_TYPE_OFF;			//単ページ時画質設定
	private int  type_show_top			= SPREAD_TYPE_AUTO;			//トップボタン設定
	private int spread_type				= SPREAD_TYPE_AUTO;			//見開き設定
	private int fit_type				= FIT_TYPE_ON;				//フィット設定
	/**
	 * Read and clamped in onCreate. No control on this screen writes it back.
	 */
	private int tap_width 				= PapylessCommClass.TAP_WIDTH_DEF;						//タップ設定
	private boolean flg_restart 		= false;					//設定変更あり(呼び出し元へ再起動要否として返す)
	private boolean flg_quality_auto 	= true;						//画質自動設定
	private boolean flg_image_q_toast 	= true;						//画質変更時のトースト表示のon,off
	/**
	 * onCreate reads this key with a default of false, so when nothing is stored the limit toggle
	 * starts unchecked despite this initial true.
	 */
	private boolean flg_limit_toast		= true;						//画像読み込みリミット突破のトースト表示のon,off

	//====================================================================================
	// Activity Lifecycle
	//====================================================================================
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// This has to run before setContentView, which is why it comes ahead of the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルバーを非表示

		// Every key lives in the one private preferences file that the save methods below also
		// write. Each default given here applies only when that key is missing.
		SharedPreferences formStore = getSharedPreferences( PapylessCommClass.papy_app_prefer_name, MODE_PRIVATE );
		image_quality_spread 	= formStore.getInt( PapylessCommClass.ImageViewPreferKeySpreadQua , SPREAD_TYPE_OFF);
		spread_type  			= formStore.getInt( PapylessCommClass.ImageViewPreferKeySpread , SPREAD_TYPE_AUTO);
		fit_type 				= formStore.getInt( PapylessCommClass.ImageViewPreferKeyFit , FIT_TYPE_ON);
		image_quality_single	= formStore.getInt( PapylessCommClass.ImageViewPreferKeySingleQua, SPREAD_TYPE_ON );
		flg_quality_auto 		= formStore.getBoolean( PapylessCommClass.ImageViewPreferKeyQuaAuto, true );
		flg_image_q_toast 		= formStore.getBoolean(PapylessCommClass.ImageViewPreferKeyShowImageQToast, true);
		flg_limit_toast			= formStore.getBoolean(PapylessCommClass.ImageViewPreferKeyShowLimitToast, false);
		type_show_top 			= formStore.getInt( PapylessCommClass.ImageViewPreferKeyShowTop , SPREAD_TYPE_AUTO);
		tap_width		= formStore.getInt(PapylessCommClass.ImageViewPreferKeyTapWidth, PapylessCommClass.TAP_WIDTH_DEF);
		// Clamp the value into [TAP_WIDTH_MIN, TAP_WIDTH_MAX]. A stored value below the minimum
		// becomes the minimum, one above the maximum becomes the maximum, and values in range pass
		// unchanged.
		if (tap_width < PapylessCommClass.TAP_WIDTH_MIN)
			tap_width = PapylessCommClass.TAP_WIDTH_MIN;
		if (tap_width > PapylessCommClass.TAP_WIDTH_MAX)
			tap_width = PapylessCommClass.TAP_WIDTH_MAX;

		Log.d( TAG,"image_quality_setting:"+image_quality_spread+","+image_quality_single );


		flg_restart = false;

		// レイアウト設定
		setContentView( R.layout.activity_viewer_image_settings );
		// setViews must run before setListeners, because the restore calls and listeners use the
		// widget fields that it fills.
		setViews();
		setListeners();
		// Restoring the stored values above went through the save methods; only later changes ask
		// for a restart.
		flg_restart = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	//View設定
	private void setViews() {
		button_back 				= (Button)findViewById( R.id.ViewerImageSettings_Button_back );
		radio_spread_setting 		= (RadioGroup)findViewById( R.id.ViewerImageSettings_RadioGroup_spread );
		radio_fit_setting 			= (RadioGroup)findViewById( R.id.ViewerImageSettings_RadioGroup_fit );
		toggle_button_imageq		= (ToggleButton)findViewById(R.id.ViewerImageSettings_ToggleButton_imageq);
		toggle_button_limit			= (ToggleButton)findViewById(R.id.ViewerImageSettings_ToggleButton_limit);
		radio_top_show				= (RadioGroup)findViewById(R.id.ViewerImageSettings_RadioGroup_top);
		radio_image_quality_spread 	= (RadioGroup)findViewById(R.id.ViewerImageSettings_RadioGroup_image_qua_spread);
		radio_image_quality_single	= (RadioGroup)findViewById(R.id.ViewerImageSettings_RadioGroup_image_qua_single);
		image_q_check				= (CheckBox)findViewById(R.id.ViewerImageSettings_CheckBox_image_q_auto);
		spread_qua					= (TextView)findViewById(R.id.ViewerImageSettings_Text_spread_qua);
		image_view_spread_on = (ImageView)findViewById(R.id.ViewerImageSettings_Image_spread_on);
		single_qua					= (TextView)findViewById(R.id.ViewerImageSettings_Text_single_qua);
		image_view_spread_off = (ImageView)findViewById(R.id.ViewerImageSettings_Image_spread_off);

		// Hidden from the start. In this file only setQualityAuto(false) makes these four views
		// visible again.
		radio_image_quality_spread.setVisibility(View.GONE);
		radio_image_quality_single.setVisibility(View.GONE);
		spread_qua.setVisibility(View.GONE);
		single_qua.setVisibility(View.GONE);
	}

	//リスナー設定
	private void setListeners() {
		button_back.setOnClickListener(new MyButtonClickListener());

		//見開き設定
		if (spread_type == SPREAD_TYPE_AUTO) {
			// Restoring the stored value goes through setSpreadOn, which also writes it back and
			// sets flg_restart; onCreate clears the flag afterwards. setFitOn and setQualityAuto
			// below do the same. Any stored value other than AUTO or ON is shown and saved as OFF.
			setSpreadOn(SPREAD_TYPE_AUTO);
		}
		else if (spread_type == SPREAD_TYPE_ON) {
			setSpreadOn(SPREAD_TYPE_ON);
		}
		else {
			setSpreadOn(SPREAD_TYPE_OFF);
		}
		// Only AUTO is applied at once. On and Off wait for the confirmation dialog, and the group
		// already shows the new button while the dialog is open.
		radio_spread_setting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				switch (i){
					case R.id.ViewerImageSettings_RadioButton_spread_auto:
						setSpreadOn(SPREAD_TYPE_AUTO);
						break;
					case R.id.ViewerImageSettings_RadioButton_spread_on:
						startSpreadChangeCheckDialog(SPREAD_TYPE_ON);
						break;
					case R.id.ViewerImageSettings_RadioButton_spread_off:
						startSpreadChangeCheckDialog(SPREAD_TYPE_OFF);
						break;
				}
			}
		});

		//画質変更時の警告表示設定
		toggle_button_imageq.setChecked(flg_image_q_toast);
		// Each toggle saves both toast flags together, so the other flag's current value is
		// written again too.
		toggle_button_imageq.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				flg_image_q_toast = b;
				saveShowToast(flg_image_q_toast, flg_limit_toast);
			}
		});

		//ページ読み込み制限発動時の警告表示設定
		toggle_button_limit.setChecked(flg_limit_toast);
		toggle_button_limit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				flg_limit_toast = b;
				saveShowToast(flg_image_q_toast, flg_limit_toast);
			}
		});

		//フィット
		if (fit_type==FIT_TYPE_ON){
			setFitOn(FIT_TYPE_ON);
		}
		else{
			setFitOn(FIT_TYPE_OFF);
		}
		radio_fit_setting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				switch (i){
					case R.id.ViewerImageSettings_RadioButton_fit_on:
						setFitOn(FIT_TYPE_ON);
						break;
					case R.id.ViewerImageSettings_RadioButton_fit_off:
						setFitOn(FIT_TYPE_OFF);
						break;
				}
			}
		});

		//画質
		if (flg_quality_auto){
			setQualityAuto(true);
		}
		else{
			setQualityAuto(false);
		}
		// This is a click listener rather than a checked-change listener, so the setChecked calls
		// inside setQualityAuto don't trigger it. Checking the box applies auto at once, while
		// unchecking it goes through startQualityChangeCheckDialog.
		image_q_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox checkBox = (CheckBox)view;
				if (checkBox.isChecked()){
					setQualityAuto(true);
				}
				else{
					startQualityChangeCheckDialog();
				}
			}
		});

		//トップボタン表示設定
		if (type_show_top == SPREAD_TYPE_ON) {
			radio_top_show.check(R.id.ViewerImageSettings_RadioButton_top_on);
		} else if (type_show_top == SPREAD_TYPE_OFF) {
			radio_top_show.check(R.id.ViewerImageSettings_RadioButton_top_off);
		} else {
			radio_top_show.check(R.id.ViewerImageSettings_RadioButton_top_tap);
		}
		radio_top_show.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the on and off buttons maps back to AUTO, which matches the
				// restore above.
				if (checkedId == R.id.ViewerImageSettings_RadioButton_top_on) {
					type_show_top = SPREAD_TYPE_ON;
				} else if (checkedId == R.id.ViewerImageSettings_RadioButton_top_off) {
					type_show_top = SPREAD_TYPE_OFF;
				} else {
					type_show_top = SPREAD_TYPE_AUTO;
				}
				saveSowTop(type_show_top);
			}
		});


		//画質設定(見開き)
		if (image_quality_spread == SPREAD_TYPE_ON) {
			radio_image_quality_spread.check(R.id.ViewerImageSettings_RadioButton_spread_radiobutton_height);
		}
		else {
			radio_image_quality_spread.check(R.id.ViewerImageSettings_RadioButton_spread_radiobutton_normal);
		}
		radio_image_quality_spread.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				switch (i){
					case R.id.ViewerImageSettings_RadioButton_spread_radiobutton_height:
						image_quality_spread = SPREAD_TYPE_ON;
						break;
					default:
						image_quality_spread = SPREAD_TYPE_OFF;
						break;
				}
				// The "spread" tag picks the spread-quality key in saveImagequality. Any other
				// string, such as "single" below, writes the single-page key.
				saveImagequality(image_quality_spread, "spread");
			}
		});

		//画質設定(単ページ)
		if (image_quality_single == SPREAD_TYPE_ON) {
			radio_image_quality_single.check(R.id.ViewerImageSettings_RadioButton_single_radiobutton_height);
		}
		else{
			radio_image_quality_single.check(R.id.ViewerImageSettings_RadioButton_single_radiobutton_normal);
		}
		radio_image_quality_single.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				switch (i){
					case R.id.ViewerImageSettings_RadioButton_single_radiobutton_height:
						image_quality_single = SPREAD_TYPE_ON;
						break;
					default:
						image_quality_single = SPREAD_TYPE_OFF;
						break;
				}
				saveImagequality(image_quality_single, "single");
			}
		});
	}

	//====================================================================================
	// イベントリスナー : MyButtonClickListener
	//====================================================================================
	private class MyButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick( View v )
		{
			// Only the back button is handled. Any other view id that reaches this listener does
			// nothing.
			switch( v.getId() )
			{
				// 戻るボタン
				case R.id.ViewerImageSettings_Button_back:
					Intent data = new Intent();
					// Returned as the restart flag; every save after onCreate sets it to true.
					data.putExtra(ImageViewerActivity.INTENT_KEY_RESTART_FLG, flg_restart);
					setResult(RESULT_OK, data);
					finish();
					break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Keys other than Back return false, reporting them as not handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra(ImageViewerActivity.INTENT_KEY_RESTART_FLG, flg_restart);
			// The Back key returns the same result and restart extra as the back button.
			setResult(RESULT_OK, data);
			finish();
			result = true;
		}
		return result;
	}


	//画質設定自動のセット
	private void setQualityAuto(boolean flg_set_auto){
		// The children are enabled and the box unchecked, then the reverse is done. The net state
		// for auto is every quality radio button disabled, the box checked, and both groups and
		// their labels hidden.
		if (flg_set_auto){
			for (int i=0;i<radio_image_quality_single.getChildCount();i++){
				radio_image_quality_single.getChildAt(i).setEnabled(true);
			}
			for (int i=0;i<radio_image_quality_spread.getChildCount();i++){
				radio_image_quality_spread.getChildAt(i).setEnabled(true);
			}
			image_q_check.setChecked(false);
			flg_quality_auto = true;
			for (int i=0;i<radio_image_quality_single.getChildCount();i++){
				radio_image_quality_single.getChildAt(i).setEnabled(false);
			}
			for (int i=0;i<radio_image_quality_spread.getChildCount();i++){
				radio_image_quality_spread.getChildAt(i).setEnabled(false);
			}
			image_q_check.setChecked(true);

			radio_image_quality_spread.setVisibility(View.GONE);
			radio_image_quality_single.setVisibility(View.GONE);
			spread_qua.setVisibility(View.GONE);
			single_qua.setVisibility(View.GONE);
		}
		else{
			// Mirror of the auto branch. The net state is every quality radio button enabled, the
			// box unchecked, and both groups and labels shown so quality can be picked by hand.
			for (int i=0;i<radio_image_quality_single.getChildCount();i++){
				radio_image_quality_single.getChildAt(i).setEnabled(false);
			}
			for (int i=0;i<radio_image_quality_spread.getChildCount();i++){
				radio_image_quality_spread.getChildAt(i).setEnabled(false);
			}
			image_q_check.setChecked(true);
			flg_quality_auto = false;
			for (int i=0;i<radio_image_quality_single.getChildCount();i++){
				radio_image_quality_single.getChildAt(i).setEnabled(true);
			}
			for (int i=0;i<radio_image_quality_spread.getChildCount();i++){
				radio_image_quality_spread.getChildAt(i).setEnabled(true);
			}
			image_q_check.setChecked(false);

			radio_image_quality_spread.setVisibility(View.VISIBLE);
			radio_image_quality_single.setVisibility(View.VISIBLE);
			spread_qua.setVisibility(View.VISIBLE);
			single_qua.setVisibility(View.VISIBLE);
		}
		// Every call commits the flag and sets flg_restart, even when the value doesn't change, as
		// when the dialog's cancel button re-applies auto.
		saveImagequalityAuto(flg_quality_auto);
	}

	//見開き設定セット
	private void setSpreadOn(int _spread_type){
		Log.d(TAG, "spread setting change:"+_spread_type);
		// Only the three known codes change anything. Any other value leaves spread_type and the
		// radio group as they were, and saveImageSpread then writes the previous spread_type
		// again.
		if (_spread_type == SPREAD_TYPE_AUTO){
			spread_type  = SPREAD_TYPE_AUTO;
			radio_spread_setting.check(R.id.ViewerImageSettings_RadioButton_spread_auto);

			image_view_spread_on.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadon_off));
			image_view_spread_off.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadoff_off));
		}
		else if (_spread_type == SPREAD_TYPE_ON){
			spread_type = SPREAD_TYPE_ON;
			radio_spread_setting.check(R.id.ViewerImageSettings_RadioButton_spread_on);

			image_view_spread_on.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadon_on));
			image_view_spread_off.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadoff_off));
		}
		else if(_spread_type == SPREAD_TYPE_OFF){
			spread_type = SPREAD_TYPE_OFF;
			radio_spread_setting.check(R.id.ViewerImageSettings_RadioButton_spread_off);

			image_view_spread_on.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadon_off));
			image_view_spread_off.setImageDrawable(getResources().getDrawable(R.drawable.papy_view_spreadoff_on));
		}
		saveImageSpread(spread_type);
	}

	//フィット設定セット
	private void setFitOn(int _fit_type){
		Log.d(TAG, "fit setting change:"+_fit_type);
		// As in setSpreadOn, a value other than ON or OFF changes nothing here, and the unchanged
		// fit_type is saved again.
		if (_fit_type==FIT_TYPE_ON){
			fit_type = FIT_TYPE_ON;
			radio_fit_setting.check(R.id.ViewerImageSettings_RadioButton_fit_on);
		}
		else if(_fit_type == FIT_TYPE_OFF){
			fit_type = FIT_TYPE_OFF;
			radio_fit_setting.check(R.id.ViewerImageSettings_RadioButton_fit_off);
		}
		saveImageFit(fit_type);
	}


	//画質自動設定を保存
	private void saveImagequalityAuto(boolean _quality_auto){
		SharedPreferences formStore = getSharedPreferences( PapylessCommClass.papy_app_prefer_name, MODE_PRIVATE );
		SharedPreferences.Editor editor = formStore.edit();
		// flg_restart is set whether or not the commit succeeds. commit() writes synchronously on
		// the calling thread, and its boolean result is ignored here, as it is in every save
		// method below.
		flg_restart = true;
		editor.putBoolean(PapylessCommClass.ImageViewPreferKeyQuaAuto , _quality_auto);
		editor.commit();
	}
	//画像品質変更を保存
	private void saveImagequality(int _image_quality, String type){
		SharedPreferences formStore = getSharedPreferences( PapylessCommClass.papy_app_prefer_name, MODE_PRIVATE );
		SharedPreferences.Editor editor = formStore.edit();
		flg_restart = true;
		// Any string other than "spread" writes the single-page key.
		if (type.equals("spread")){
			editor.putInt(PapylessCommClass.ImageViewPreferKeySpreadQua , _image_quality);
		}
		else{
			editor.putInt(PapylessCommClass.ImageViewPreferKeySingleQua , _image_quality);
		}

		editor.commit();

	}

	//見開き変更を保存
	private void saveImageSpread(int _spread_type){
		SharedPreferences formStore = getSharedPreferences( PapylessCommClass.papy_app_prefer_name, MODE_PRIVATE );
		SharedPreferences.Editor editor = formStore.edit();
		flg_restart = true;
		editor.putInt(PapylessCommClass.ImageViewPreferKeySpread , _spread_type);
		editor.commit();
	}

	//フィット変更を保存
	private void saveImageFit(int _fit_type){
		SharedPreferences formStore = getSharedPreferences( PapylessCommClass.papy_app_prefer_name, MODE_PRIVATE );
		SharedPreferences.Editor editor = formStore.edit();
		flg_restart = true;
		editor.putInt(PapylessCommClass.ImageViewPreferKeyFit , _fit_type);
		editor.commit();
	}

	//トップボタン表示変更を保存
	private void saveSowTop(int type_show_top){
		SharedPreferences formStore = getSharedPreferences( PapylessCommClass.papy_app_prefer_name, MODE_PRIVATE );
		SharedPreferences.Editor editor = formStore.edit();
		flg_restart = true;
		// The parameter shadows the field of the same name. The radio listener passes the field
		// right after updating it.
		editor.putInt(PapylessCommClass.ImageViewPreferKeyShowTop , type_show_top);
		editor.commit();
	}

	//警告表示変更を保存
	private void saveShowToast(boolean flg_image_q_toast, boolean flg_limit_toast){
		SharedPreferences formStore = getSharedPreferences( PapylessCommClass.papy_app_prefer_name, MODE_PRIVATE );
		SharedPreferences.Editor editor = formStore.edit();
		flg_restart = true;
		// The parameters shadow the fields of the same names. Both toggle listeners pass the
		// fields after updating one of them, so the two keys always stay consistent with the
		// toggles.
		editor.putBoolean(PapylessCommClass.ImageViewPreferKeyShowImageQToast , flg_image_q_toast);
		editor.putBoolean(PapylessCommClass.ImageViewPreferKeyShowLimitToast, flg_limit_toast);
		editor.commit();
	}


	//画質変更確認ダイアログ
	private void startQualityChangeCheckDialog(){
		// The positive button switches to manual quality. The negative button re-applies auto,
		// which checks the box again after the user's uncheck.
		AlertDialog.Builder alertDlg = new AlertDialog.Builder( this );
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage( getString(R.string.pg_img_viewer_sett_imgquo) );
		alertDlg.setPositiveButton( getString(R.string.pg_img_viewer_sett_imgquo_ok),
			new DialogInterface.OnClickListener()
			{
					public void onClick( DialogInterface dialog, int which )
					{
						setQualityAuto(false);
					}
				}
		);

		alertDlg.setNegativeButton( getString(R.string.pg_img_viewer_sett_imgquo_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						setQualityAuto(true);

					}
				}
		);


		// Because the dialog can't be cancelled, one of its two buttons is the only way to close
		// it, so the checkbox never stays unchecked without the manual mode being applied.
		alertDlg.setCancelable( false );
		alertDlg.create().show();
	}

	//見開き変更
	private void  startSpreadChangeCheckDialog(final int _spread_type){
		Log.d(TAG, "SPREAD CHANGE DIALOG");
		// Only reached for On or Off, since the radio listener applies AUTO directly without
		// asking.
		AlertDialog.Builder alertDlg = new AlertDialog.Builder( this );
		alertDlg.setTitle(getString(R.string.pg_dialog_confirm));
		alertDlg.setMessage(getString(R.string.pg_img_viewer_sett_spread));
		alertDlg.setPositiveButton( "OK",
				new DialogInterface.OnClickListener()
				{
					// The dialog has only OK and can't be cancelled, so a picked On or Off is
					// always applied. Any value other than SPREAD_TYPE_ON applies Off.
					public void onClick( DialogInterface dialog, int which )
					{
						if (_spread_type == SPREAD_TYPE_ON){
							setSpreadOn(SPREAD_TYPE_ON);
						}
						else{
							setSpreadOn(SPREAD_TYPE_OFF);
						}
					}
				}
		);

		alertDlg.setCancelable( false );
		alertDlg.create().show();
	}



}
