/*
 * Encrypts login data with AES in CBC mode with PKCS5 padding. Keys are either generated fresh at
 * 128 bits or rebuilt from stored getEncoded() bytes. encrypt writes a random 16-byte IV in front
 * of the ciphertext, and decrypt reads the IV back from those first 16 bytes. For example, a
 * 5-byte input pads to one 16-byte block, giving 32 bytes of output.
 */
package jp.co.renvelor.papylessapps.data.encrypt;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ログイン情報の暗号化<br>
 * AES/CBC: 暗号文の先頭16バイトはIV
 */
public class PapyEncryptor {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_SIZE = 16;

	/**
	 * 保存されたkey(getEncoded()の値)からkeyを作成
	 */
	public static Key getKey(byte[] key_bytes) {
		// The bytes must have a valid AES key length, such as the 16 bytes that generateKey
		// produces. Otherwise Cipher.init rejects the key later.
		return new SecretKeySpec(key_bytes, ALGORITHM);
	}

	/**
	 * 新規keyを作成
	 */
	public static Key generateKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
			generator.init(128);
			return generator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			// AES is a required JCA algorithm, so this checked exception is turned into an
			// unchecked one instead of being passed to callers.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encrypt(byte[] plain, Key key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_SIZE];
		// A fresh random IV on every call makes equal plaintexts encrypt to different bytes.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain);
		// copyOf puts the IV at index 0 and grows the array to full length, and arraycopy then
		// fills the body from offset 16.
		byte[] result = Arrays.copyOf(iv, IV_SIZE + body.length);
		System.arraycopy(body, 0, result, IV_SIZE, body.length);
		return result;
	}

	public static byte[] decrypt(byte[] encrypted, Key key) throws GeneralSecurityException {
		// Anything shorter than the IV cannot hold one. An input of exactly 16 bytes passes this
		// check and leaves an empty body for doFinal.
		if (encrypted.length < IV_SIZE) {
			throw new GeneralSecurityException("too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypted, 0, IV_SIZE));
		return cipher.doFinal(encrypted, IV_SIZE, encrypted.length - IV_SIZE);
	}
}
