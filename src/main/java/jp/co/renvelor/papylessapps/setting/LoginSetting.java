package jp.co.renvelor.papylessapps.setting;

import java.security.Key;

/**
 * ログイン設定データ
 */
public class LoginSetting { 
	
	/**
	 * 保存キー
	 */
	public static final String KEY_ID = "id";						// id 暗号化保存キー
	public static final String KEY_PASS = "pass";					// pass 暗号化保存キー
	public static final String KEY_KEY = "key";						// 暗号化keyStr 保存キー
	
	public static final String KEY_SAVE_ID = "save_id_flg";			// SaveId フラグ保存キー
	public static final String KEY_SAVE_PASS = "save_pass_flg";		// SavePass フラグ保存キー
	
	/**
	 * Both flags start false and the encrypted id and pass start empty. key and key_str stay null
	 * until set.
	 */
	private boolean save_id = false;
	private boolean save_pass = false;
	private String id_enc = "";
	private String pass_enc = "";
	private Key key;
	/**
	 * Kept by PapyLoginSettingManager as the ISO-8859-1 string of key.getEncoded(). Each char
	 * holds one byte from 0 to 255.
	 */
	private String key_str;
	
	/**
	 * SaveIdフラグのセット
	 * @param _save_id SaveIdフラグ
	 */
	public void setSaveId(boolean _save_id) {
		this.save_id = _save_id; 
	}
	
	/**
	 * SaveIdフラグの取得
	 * @return SaveIdフラグ
	 */
	public boolean getSaveId() {
		return save_id;
	}
	
	/**
	 * SavePassフラグのセット
	 * @param _save_pass SavePassフラグ
	 */
	public void setSavePass(boolean _save_pass) {
		this.save_pass = _save_pass; 
	}
	
	/**
	 * SavePassフラグの取得
	 * @return SavePassフラグ
	 */
	public boolean getSavePass() {
		return save_pass;
	}
	
	
	/**
	 * ID暗号化セット
	 */
	public void setIdEnc(String id_enc) {
		this.id_enc = id_enc;
	}
	
	/**
	 * ID暗号化取得
	 */
	public String getIdEnc() {
		return id_enc;
	}
	
	/**
	 * Pass暗号化セット
	 */
	public void setPassEnc(String pass_enc) {
		this.pass_enc = pass_enc;
	}
	
	/**
	 * Pass暗号化取得
	 */
	public String getPassEnc() {
		return pass_enc;
	}
	
	
	/**
	 * 暗号化keyセット
	 */
	public void setKey(Key key) {
		this.key = key;
	}
	
	/**
	 * 暗号化key取得
	 */
	public Key getKey() {
		return key;
	}
	
	/**
	 * 暗号化keyStrセット
	 */
	public void setKeyStr(String key_str) {
		this.key_str = key_str;
	}
	
	/**
	 * 暗号化keyStr取得
	 */
	public String getKeyStr() {
		// Returns null until setKeyStr is called. Callers in PapyLoginSettingManager call length()
		// on the result.
		return key_str;
	}


}
