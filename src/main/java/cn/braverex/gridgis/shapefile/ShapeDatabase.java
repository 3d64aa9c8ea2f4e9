/*
 * Encrypts and decrypts one file in place. en rewrites a plain file as a header followed by
 * ciphertext, and de writes the plain bytes back over it. has looks only at the marker, while
 * check rebuilds the key from the stored salt and compares that key's hash with the stored
 * verifier. en and de share the key, cipher and verifier steps, and both find the salt, verifier
 * and IV at fixed offsets derived from HEAD. Changing any size constant therefore makes existing
 * protected files unreadable. A failure before the write prints its stack trace and leaves the
 * file untouched.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.util.FileReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects a map's data file with a password, in place: a protected file is the marker, a salt,
 * the SHA-256 of the key (to check a password without decrypting), an IV and the file encrypted
 * with AES-CBC under a key made from the password by PBKDF2 (HMAC-SHA256). The map is decrypted
 * only while it is loaded. None of the methods throws.
 */
public class ShapeDatabase {

	private static final byte[] MARKER = "UCMAP-PROTECTED\n".getBytes(StandardCharsets.US_ASCII);
	/**
	 * With the 16-byte marker, HEAD is 80: the salt is at bytes 16 to 31, the verifier at 32 to
	 * 63, the IV at 64 to 79, and the ciphertext starts at 80.
	 */
	private static final int SALT = 16, VERIFIER = 32, IV = 16, HEAD = MARKER.length + SALT + VERIFIER + IV;
	/**
	 * The iteration count is not stored in the file, so changing it makes every existing protected
	 * file fail check.
	 */
	private static final int ROUNDS = 20000;

	/**
	 * @return whether the file is protected
	 */
	public static boolean has(String path) {
		byte[] head = FileReader.read(path, 0, HEAD);
		// A file shorter than HEAD, or one that cannot be read, counts as not protected even if it
		// starts with the marker.
		return head != null && head.length == HEAD && Arrays.equals(Arrays.copyOf(head, MARKER.length), MARKER);
	}

	/**
	 * @return whether the password opens the protected file; true for a file that is not
	 *         protected, which any password opens
	 */
	public static boolean check(String password, String path) {
		if (!has(path)) {
			return true;
		}
		try {
			byte[] head = FileReader.read(path, 0, HEAD);
			// A wrong password gives a different 256-bit key and so a different SHA-256, so the
			// comparison fails without decrypting anything.
			return Arrays.equals(verifier(key(password, Arrays.copyOfRange(head, MARKER.length, MARKER.length + SALT))),
					Arrays.copyOfRange(head, MARKER.length + SALT, HEAD - IV));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Gives the protected file its plain bytes back; does nothing when the file is not protected
	 * or the password is wrong.
	 */
	public static void de(String password, String path) {
		// Checking the verifier first keeps a wrong password away from decryption, where the
		// padding check would be the only guard against writing garbage over the file.
		if (!has(path) || !check(password, path)) {
			return;
		}
		try {
			byte[] file = FileReader.readAll(path);
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, key(password, Arrays.copyOfRange(file, MARKER.length, MARKER.length + SALT)),
					Arrays.copyOfRange(file, HEAD - IV, HEAD));
			// Decryption covers everything after the header, and the plain bytes replace the whole
			// file, header included.
			Files.write(new File(path).toPath(), cipher.doFinal(file, HEAD, file.length - HEAD));
		} catch (GeneralSecurityException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Protects the file with the password; does nothing when it is missing or protected already.
	 */
	public static void en(String password, String path) {
		byte[] file = FileReader.readAll(path);
		if (file == null || has(path)) {
			return;
		}
		try {
			// A fresh salt and IV on every call mean that protecting the same file twice gives
			// different bytes each time.
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT], iv = new byte[IV];
			random.nextBytes(salt);
			random.nextBytes(iv);
			byte[] key = key(password, salt);
			// PKCS5 padding always adds 1 to 16 bytes, so a 100-byte file and a 96-byte file both
			// encrypt to 112 bytes.
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(file);
			byte[] out = new byte[HEAD + encrypted.length];
			System.arraycopy(MARKER, 0, out, 0, MARKER.length);
			System.arraycopy(salt, 0, out, MARKER.length, SALT);
			System.arraycopy(verifier(key), 0, out, MARKER.length + SALT, VERIFIER);
			System.arraycopy(iv, 0, out, HEAD - IV, IV);
			System.arraycopy(encrypted, 0, out, HEAD, encrypted.length);
			Files.write(new File(path).toPath(), out);
		} catch (GeneralSecurityException | IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] key(String password, byte[] salt) throws GeneralSecurityException {
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ROUNDS, 256)).getEncoded();
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static byte[] verifier(byte[] key) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(key);
	}
}
