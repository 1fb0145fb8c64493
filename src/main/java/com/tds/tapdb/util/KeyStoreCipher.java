/*
 * Encrypts and decrypts strings with an AES/CBC key stored under one alias in a key store.
 * getInstance loads the store, creates the key if it is absent, and on an exception repeats both
 * steps once. It returns null if both attempts fail. On API 23 and later the store is the Android
 * Keystore; on older versions it is a default-type store kept in the app's "crypto" file. encrypt
 * returns Base64 ciphertext joined to its IV by "[i]", and decrypt splits that string back apart.
 * Both return null on any error.
 */
package com.tds.tapdb.util;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KeyStoreCipher {

  public static final String CRYPTO_FILE = "crypto";
  public static final String KEY_ALIAS = "default_secretkey_name";
  private KeyStore keyStore;

  private static volatile KeyStoreCipher instance;

  private KeyStoreCipher(KeyStore keyStore) {
    this.keyStore = keyStore;
  }

  /**
   * Being synchronized means concurrent first calls cannot both build an instance.
   */
  public static synchronized KeyStoreCipher getInstance(Context context) {
    if (instance == null) {
      File file = new File(context.getFilesDir(), CRYPTO_FILE);
      try {
        KeyStore keyStore = loadKeyStore(file);
        ensureKey(keyStore, file);
        instance = new KeyStoreCipher(keyStore);
      } catch (Exception e) {
        LogUtil.log(e);
        try {
          KeyStore keyStore = loadKeyStore(file);
          ensureKey(keyStore, file);
          instance = new KeyStoreCipher(keyStore);
        } catch (Exception ex) {
          LogUtil.log(ex);
        }
      }
    }
    return instance;
  }

  /**
   * load a {@link KeyStore}. This will vary between platforms.
   */
  private static KeyStore loadKeyStore(File file) throws Exception {
    KeyStore keyStore;
    // On API 23 and later, load(null) opens the system keystore, so the file argument is not used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
    } else {
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // A missing file is created empty. A new or empty file leads to load(null, null), which
      // starts an empty store. A non-empty file is loaded with no password. If that load fails,
      // the error is only logged and the store is returned without the fallback load.
      if (!file.exists()) {
        if (!file.createNewFile()) {
          throw new SecurityException("创建内部存储文件失败");
        }
      } else if (file.length() > 0) {
        FileInputStream fileInputStream = null;
        try {
          //兼容
          fileInputStream = new FileInputStream(file);
          keyStore.load(fileInputStream, null);
          fileInputStream.close();
        } catch (Exception e) {
          LogUtil.log(e);
        } finally {
          if (fileInputStream != null) {
            fileInputStream.close();
          }
        }
        return keyStore;
      }
      keyStore.load(null, null);
    }

    return keyStore;
  }

  /**
   * create an AES key generator
   */
  private static KeyGenerator createKeyGenerator() throws Exception {
    KeyGenerator keyGen;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The key is generated inside the Android Keystore, fixed to CBC with PKCS7 padding and
      // usable without user authentication. This spec leaves randomized encryption on, so encrypt
      // must let the cipher pick the IV.
      keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
      keyGen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          .setUserAuthenticationRequired(false)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
          .build());
    } else {
      // Before API 23, a 128-bit AES key is drawn from a SecureRandom that is given createSeed's
      // bytes.
      keyGen = KeyGenerator.getInstance("AES");
      SecureRandom random = new SecureRandom();
      random.setSeed(createSeed());
      keyGen.init(128, random);
    }
    return keyGen;
  }

  /**
   * The seed is the wall-clock milliseconds (8 bytes), the nanoTime value (8 bytes), the pid and
   * uid (4 bytes each), and then the bytes of Build.BOARD.
   */
  private static byte[] createSeed() {
    try {
      // Pid
      int pid = android.os.Process.myPid();
      int uid = android.os.Process.myUid();

      ByteArrayOutputStream boas = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(boas);

      dos.writeLong(System.currentTimeMillis());
      dos.writeLong(System.nanoTime());
      dos.writeInt(pid);
      dos.writeInt(uid);


      dos.write(Build.BOARD.getBytes());
      return boas.toByteArray();
    } catch (IOException e) {
      throw new SecurityException("Failed to generate seed", e);
    }
  }

  /**
   * Returns null on failure. cipher.init then rejects the null key, and encrypt or decrypt returns
   * null.
   */
  private static SecretKey getSecretKey(KeyStore keyStore) {
    try {
      return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    } catch (Exception e) {
      LogUtil.log(e);
      return null;
    }
  }

  private static void ensureKey(KeyStore keyStore, File file) throws Exception {
    // A key is created only when the alias is absent, so the same key is reused on later runs and
    // earlier ciphertext stays decryptable.
    if (!keyStore.containsAlias(KEY_ALIAS)) {
      SecretKey secret = createKeyGenerator().generateKey();
      storeKey(keyStore, file, secret);
    }
  }

  private static void storeKey(KeyStore keyStore, File file, SecretKey secret)
      throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      keyStore.setKeyEntry(KEY_ALIAS, secret, null, null);
    } else {
      // Older platforms keep the key store in a file of their own.
      keyStore.setKeyEntry(KEY_ALIAS, secret, null, null);
      FileOutputStream fileOutputStream = null;
      try {
        // 兼容
        fileOutputStream = new FileOutputStream(file);
        keyStore.store(fileOutputStream, null);
        fileOutputStream.close();
      } catch (Exception e) {
        LogUtil.log(e);
      } finally {
        if (fileOutputStream != null) {
          fileOutputStream.close();
        }
      }
    }
  }

  /**
   * The payload is serialized as data + "[i]" + IV. The IV is written as Latin-1, which maps each
   * byte from 0 to 255 to one character, so a 16-byte IV becomes 16 characters and converts back
   * exactly.
   */
  public static class CipherPayload {
    String data;
    byte[] iv;

    public CipherPayload(String data, byte[] iv) {
      this.data = data;
      this.iv = iv;
    }

    /**
     * Empty text leaves both fields null. The split is at the first "[i]", which cannot occur
     * inside Base64 text. If the marker is missing, indexOf returns -1, substring throws, and
     * decrypt catches the exception.
     */
    public CipherPayload(String text) {
      if (TextUtils.isEmpty(text)) {
        return;
      }
      int idx = text.indexOf("[i]");
      data = text.substring(0, idx);
      iv = Codec.latin1ToBytes(text.substring(idx + 3));
    }

    public String getData() {
      return data;
    }

    public byte[] getIv() {
      return iv;
    }

    @Override
    public String toString() {
      return data + "[i]" + Codec.bytesToLatin1(iv);
    }
  }

  public String decrypt(String src) {
    try {
      // Extract
      CipherPayload payload = new CipherPayload(src);
      SecretKey key = getSecretKey(keyStore);

      // Decrypt
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      // The IV must be the one saved by encrypt; with a different IV, CBC decryption fails or
      // returns wrong text.
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(payload.getIv()));
      byte[] encryptedData = Base64.decode(payload.getData(), Base64.NO_WRAP);
      byte[] output = cipher.doFinal(encryptedData);
      return Codec.bytesToUtf8(output);
    } catch (Exception e) {
      LogUtil.log(e);
      return null;
    }
  }

  public String encrypt(String src) {
    try {
      SecretKey key = getSecretKey(keyStore);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      // No IV is passed here, so the cipher generates a random one, which getIV reads back into
      // the payload.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] output = cipher.doFinal(Codec.utf8ToBytes(src));
      return new CipherPayload(Base64.encodeToString(output, Base64.NO_WRAP), cipher.getIV())
          .toString();
    } catch (Exception e) {
      LogUtil.log(e);
      return null;
    }
  }

  /**
   * Latin-1 is used for the raw IV bytes and UTF-8 for the plaintext.
   */
  private static class Codec {
    public static String bytesToLatin1(byte[] bytes) {
      return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public static byte[] latin1ToBytes(String str) {
      return str.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String bytesToUtf8(byte[] bytes) {
      return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] utf8ToBytes(String str) {
      return str.getBytes(StandardCharsets.UTF_8);
    }
  }

}
