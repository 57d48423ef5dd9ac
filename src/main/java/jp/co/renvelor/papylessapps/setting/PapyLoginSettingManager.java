/*
 * Loads and saves login settings in a private SharedPreferences file, and writes them to the user
 * table through PapyDBAdapter. Both builder methods fill a LoginSetting. When its key string is
 * non-empty, they rebuild the Key from that string's ISO-8859-1 bytes and replace the string with
 * the key's own encoding. setNewKey creates a fresh key, and getEncryption encrypts with whatever
 * key the setting holds, so a key must be loaded or generated first. Saving writes the ID and
 * password only when their save flags are set, and writes empty strings otherwise.
 */
package jp.co.renvelor.papylessapps.setting;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

import jp.co.renvelor.papylessapps.data.encrypt.PapyEncryptor;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

/**
 * ユーザーデータ管理クラス<br>
 * ログイン設定データの保存と取得を行う
 */
public class PapyLoginSettingManager {

	/**
	 * Preferences Name
	 */
	public static final String LOGIN_SETTING_PREF_NAME = "papyLoginSetting";

	/**
	 * ログイン設定データの取得
	 * @param context
	 */
	public static LoginSetting getSettingData(Context context) {
		
		LoginSetting login_setting = new LoginSetting();
		// MODE_PRIVATE limits the preferences file to this app.
		SharedPreferences prefs = context.getSharedPreferences(LOGIN_SETTING_PREF_NAME, Context.MODE_PRIVATE);
		
		// With no saved preferences, both flags read as false and the strings read as "".
		login_setting.setSaveId(prefs.getBoolean(LoginSetting.KEY_SAVE_ID, false));
		login_setting.setSavePass(prefs.getBoolean(LoginSetting.KEY_SAVE_PASS, false));
		
		login_setting.setIdEnc(prefs.getString(LoginSetting.KEY_ID, ""));
		login_setting.setPassEnc(prefs.getString(LoginSetting.KEY_PASS, ""));
		
		// ID
		login_setting.setIdEnc(prefs.getString(LoginSetting.KEY_ID, ""));
		
		// pass
		login_setting.setPassEnc(prefs.getString(LoginSetting.KEY_PASS, ""));
		
		// key
		login_setting.setKeyStr(prefs.getString(LoginSetting.KEY_KEY, ""));
		// keyOBJ作成
		if (login_setting.getKeyStr().length()  > 0) {
			try {
				// ISO-8859-1 maps each byte value 0 to 255 to exactly one char, so key bytes
				// survive the trip through a String unchanged.
				Key key = PapyEncryptor.getKey(login_setting.getKeyStr().getBytes("iso-8859-1"));
				login_setting.setKey(key);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				// Re-encoding from the Key makes the stored string match the key object exactly.
				String key_str = new String(login_setting.getKey().getEncoded(), "iso-8859-1");
				login_setting.setKeyStr(key_str);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// When the saved key string is empty, no Key is built and getEncryption on this setting
		// returns "".
		return login_setting;
	}
	
	/**
	 * ログイン設定データの作成
	 * @param context
	 */
	public static LoginSetting makeLoginSetting(
			Context context,String _id, String _pass, String _key, boolean _save_id, boolean _save_pass) {
		
		// Same key handling as getSettingData, but the values come from the arguments. The ID and
		// password are stored as given, with no encryption here.
		LoginSetting login_setting = new LoginSetting();
		
		// 保存フラグ
		login_setting.setSaveId(_save_id);
		login_setting.setSavePass(_save_pass);
		
		// ID
		login_setting.setIdEnc(_id);
		
		// pass
		login_setting.setPassEnc(_pass);
		
		// key
		login_setting.setKeyStr(_key);
		// keyOBJ作成
		if (login_setting.getKeyStr().length()  > 0) {
			try {
				Key key = PapyEncryptor.getKey(login_setting.getKeyStr().getBytes("iso-8859-1"));
				login_setting.setKey(key);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				String key_str = new String(login_setting.getKey().getEncoded(), "iso-8859-1");
				login_setting.setKeyStr(key_str);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return login_setting;
	}
	
	
	/**
	 * 新規: keyを作成してログイン設定データにセット
	 * @param login_setting ログイン設定データ
	 */
	public static void setNewKey(LoginSetting login_setting) {
		
		// Replaces any key the setting already held. Text encrypted under the old key is not
		// re-encrypted.
		Key new_key = PapyEncryptor.generateKey();
		login_setting.setKey(new_key);
		try {
			String key_str = new String(login_setting.getKey().getEncoded(), "iso-8859-1");
			login_setting.setKeyStr(key_str);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ログイン設定データの保存
	 * @param context
	 * @param login_setting ログイン設定データ
	 */
	public static void setSettingData(
			Context context, LoginSetting login_setting) {

		SharedPreferences prefs = context.getSharedPreferences(LOGIN_SETTING_PREF_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
		
		// 保存フラグ
    	editor.putBoolean(LoginSetting.KEY_SAVE_ID, login_setting.getSaveId());
    	editor.putBoolean(LoginSetting.KEY_SAVE_PASS, login_setting.getSavePass());
		
		// Turning a flag off overwrites the stored value with "" instead of removing the entry.
		if (login_setting.getSaveId()) {
			// ID
			editor.putString(LoginSetting.KEY_ID, login_setting.getIdEnc());
			
		} else {
			editor.putString(LoginSetting.KEY_ID, "");
		}
		
		if (login_setting.getSavePass()) {
			// pass
			editor.putString(LoginSetting.KEY_PASS, login_setting.getPassEnc());
			
		} else {
			editor.putString(LoginSetting.KEY_PASS, "");
		}
		
		// An empty key string skips the write, so a previously saved key stays in the preferences.
		if (login_setting.getKeyStr().length() > 0) {
			// key
			editor.putString(LoginSetting.KEY_KEY, login_setting.getKeyStr());
		}
        
		// commit writes to disk synchronously before returning.
		editor.commit();
	}
	
	/**
	 * ログイン設定データのDBへの保存
	 * @param context
	 * @param login_setting ログイン設定データ
	 */
	public static void setSettingDataDB(
			Context context, LoginSetting login_setting) {

		PapyDBAdapter db_adapter = new PapyDBAdapter(context);
		// The adapter is opened for this one update and closed right after it.
		db_adapter.open();
		
	    // User data更新
		String mail = "";
		if (login_setting.getSaveId()) {
	        mail = login_setting.getIdEnc();
		}
	    
	    String pass = "";
		if (login_setting.getSavePass()) {
	        pass = login_setting.getPassEnc();
		}
	    
		String key = login_setting.getKeyStr();
        
        int mail_save = 0;
		if (login_setting.getSaveId()) {
            mail_save = 1;
		}
        
        int pass_save = 0;
		if (login_setting.getSavePass()) {
            pass_save = 1;
		}
		
        // Example: save-ID on and save-password off gives updateUserData(idEnc, "", keyStr, 1, 0).
        db_adapter.updateUserData(mail, pass, key, mail_save, pass_save);
		
		db_adapter.close();

	}


	/**
	 * 暗号化処理
	 * @param word 暗号化する言葉
	 * @return 暗号化された単語
	 */
	public static String getEncryption(String word, LoginSetting login_setting) {
		
		String enc_word = "";
		
		// With no Key, the method returns "" without trying to encrypt.
		if (login_setting.getKey() == null) {
			
			return enc_word;
		}
		
		try {
			// Characters outside ISO-8859-1 are turned into the charset's replacement byte before
			// encryption.
			byte[] encrypted = PapyEncryptor.encrypt(word.getBytes("iso-8859-1"), login_setting.getKey());
        	// Each ciphertext byte becomes one char, the same mapping used for key strings.
        	enc_word = new String(encrypted, "iso-8859-1");
        	
		} catch (GeneralSecurityException e) {
			// On either failure, enc_word is still "", which is what callers receive.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return enc_word;
	}

}
