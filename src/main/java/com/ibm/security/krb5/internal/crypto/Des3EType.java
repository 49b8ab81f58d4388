/*
 * Implements triple-DES encryption with an HMAC-SHA1 integrity trailer, keyed per usage number,
 * plus string-to-key and key derivation helpers. The four-argument encrypt and decrypt take a
 * 24-byte base key, derive separate encryption and integrity keys from the usage number plus a
 * type byte, and zero both derived keys when done. Encrypt lays out confounder, data and zero
 * padding, encrypts it through des3encrypt and appends an HMAC of the plaintext. Decrypt splits
 * off the HMAC, decrypts, verifies, and stores the plaintext without its confounder in an instance
 * field that decryptedData returns.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EType {
  /**
   * Set only by a successful four-argument decrypt and left untouched on failure, so it can still
   * hold an earlier result; one instance shared between threads lets their decrypts overwrite each
   * other's output.
   */
  private byte[] decrypted = null;
  
  public int eType() { return 16; }
  
  /**
   * The argument is ignored; the result of the last decrypt is returned, or null if none has
   * succeeded.
   */
  public final byte[] decryptedData(byte[] data) { return this.decrypted; }
  
  public int confounderSize() { return 8; }
  
  public int minimumPadSize() { return 0; }
  
  public int blockSize() { return BLOCK_SIZE; }
  
  public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException { return null; }
  
  public int checksumSize() { return -1; }
  
  public int checksumType() { return -1; }
  
  public int keyType() { return 16; }
  
  public int keySize() { return KEY_SIZE; }
  
  private static final int KD_USAGE_MIN = 1;
  
  /**
   * Usage numbers passed to encrypt, decrypt and deriveKey; each becomes the first four bytes of
   * the five-byte derivation constant.
   */
  public static final int KD_AS_REQ_PA_ENC_TS = 1;
  
  public static final int KD_KDC_REP_TICKET = 2;
  
  public static final int KD_AS_REP_ENCPART = 3;
  
  public static final int KD_TGS_REQ_AD_SESSKEY = 4;
  
  public static final int KD_TGS_REQ_AD_SUBKEY = 5;
  
  public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
  
  public static final int KD_TGS_REQ_AUTH = 7;
  
  public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
  
  public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
  
  public static final int KD_AP_REQ_AUTH_CKSUM = 10;
  
  public static final int KD_AP_REQ_AUTH = 11;
  
  public static final int KD_AP_REP_ENCPART = 12;
  
  public static final int KD_KRB_PRIV_ENCPART = 13;
  
  public static final int KD_KRB_CRED_ENCPART = 14;
  
  public static final int KD_KRB_SAFE_CKSUM = 15;
  
  public static final int KD_APP_DATA_ENCRYPT = 16;
  
  public static final int KD_APP_DATA_CKSUM = 17;
  
  public static final int KD_KRB_ERROR_CKSUM = 18;
  
  public static final int KD_AD_KDCISSUED_CKSUM = 19;
  
  public static final int KD_AD_MTE = 20;
  
  public static final int KD_AD_ITE = 21;
  
  public static final int KD_GSS_DES_WRAP = 22;
  
  public static final int KD_GSS_DES_MIC = 23;
  
  public static final int KD_GSS_DES_SEQ = 24;
  
  private static final int KD_USAGE_MAX = 24;
  
  /**
   * Type bytes written into the fifth byte of the derivation constant; encrypt and decrypt use the
   * encryption and integrity values to get two different keys from one usage.
   */
  public static final byte KD_CHECKSUM = -103;
  
  public static final byte KD_ENCRYPTION = -86;
  
  public static final byte KD_INTEGRITY = 85;
  
  /**
   * Three 8-byte DES keys; makeKey builds them from NFOLD_SIZE bytes, which is 3 × 7, by adding
   * one byte to each group of seven.
   */
  public static final int KEY_SIZE = 24;
  
  public static final int NFOLD_SIZE = 21;
  
  public static final int BLOCK_SIZE = 8;
  
  public static final int SHA1_DIGEST_SIZE = 20;
  
  private static final byte[] KERBEROS = new byte[0];
  /**
   * Used when the caller passes a null ivec, by encrypt, decrypt and des3encrypt alike.
   */
  private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
  
  /**
   * These overloads carry no usage number to derive keys from and hand off to the
   * unsupported-operation helper instead.
   */
  public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
    I18NException.throwUnsupportedOperationException(strings[7]);
    return null;
  }
  
  public final void decrypt(byte[] cipherText, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException { I18NException.throwUnsupportedOperationException(strings[7]); }
  
  public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
    I18NException.throwUnsupportedOperationException(strings[7]);
    return null;
  }
  
  public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException { I18NException.throwUnsupportedOperationException(strings[7]); }
  
  /**
   * A null ivec here becomes ZERO_IV in the four-argument method.
   */
  public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException { return encrypt(data, key, null, usage); }
  
  public final void decrypt(byte[] cipherText, byte[] key, int usage) throws KrbApErrException, KrbCryptoException { decrypt(cipherText, key, null, usage); }
  
  public final void decrypt(byte[] cipherText, byte[] baseKey, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug krb5Debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[3]);
      krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[9] + usage);
    } 
    
    // Rejects null data or key, a key that is not 24 bytes, and a non-null ivec that is not 8
    // bytes.
    checkInputs(cipherText, baseKey, ivec, usage);
    
    // Input must hold at least the 20-byte HMAC trailer; for example 36 bytes split into 16
    // encrypted bytes and a 20-byte checksum.
    if (cipherText.length < SHA1_DIGEST_SIZE) {
      I18NException.throwIllegalArgumentException(strings[13]);
    }
    
    if (ivec == null) {
      ivec = ZERO_IV;
    }
    
    byte[] encryptionKey = null;
    byte[] integrityKey = null;
    
    try {
      // usage number followed by the key derivation type byte
      byte[] constant = new byte[5];
      
      // For usage 3 the constant becomes 00 00 00 03 followed by the type byte set below.
      intToBytesMSBF(usage, constant);
      
      int dataLength = cipherText.length - SHA1_DIGEST_SIZE;
      byte[] encryptedData = new byte[dataLength];
      System.arraycopy(cipherText, 0, encryptedData, 0, dataLength);
      
      constant[4] = KD_ENCRYPTION;
      encryptionKey = deriveKey(baseKey, constant);
      byte[] plainText = des3encrypt(encryptedData, ivec, encryptionKey, Cipher.DECRYPT_MODE);
      
      byte[] checksum = new byte[SHA1_DIGEST_SIZE];
      System.arraycopy(cipherText, dataLength, checksum, 0, SHA1_DIGEST_SIZE);
      
      // The same buffer is reused with only the type byte changed, so the two derived keys come
      // from constants that differ in their last byte.
      constant[4] = KD_INTEGRITY;
      integrityKey = deriveKey(baseKey, constant);
      // The HMAC covers the whole decrypted plaintext, confounder and padding included, matching
      // how encrypt computes it.
      byte[] expectedChecksum = hmacSha1(plainText, integrityKey);
      if (!Arrays.equals(expectedChecksum, checksum)) {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
          Krb5Debug krb5Debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[3]);
          
          krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[11]);
          krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[10] + (new HexDumpEncoder()).encodeBuffer(checksum));
        } 
        
        // A mismatch fails with code 31 before decrypted is changed.
        throw new KrbApErrException(31);
      } 
      
      // Plaintext shorter than the 8-byte confounder fails with the same code.
      if (plainText.length < 8) {
        throw new KrbApErrException(31, strings[8], null);
      }
      
      // strip the confounder
      byte[] result = new byte[plainText.length - 8];
      System.arraycopy(plainText, 8, result, 0, result.length);
      // Zero padding added by encrypt is kept, since its length is not recorded; 5 data bytes
      // encrypt to 16 plaintext bytes and come back as 8 bytes ending in three zeros.
      this.decrypted = result;
      
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug krb5Debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[3]);
        
        krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[12]);
      }
    
    } catch (KrbCryptoException krbCryptoException) {
      throw krbCryptoException;
    } catch (Exception exception) {
      // Any other exception, such as one thrown inside the JCE, is wrapped with its toString text.
      throw new KrbCryptoException(exception.toString(), true);
    } finally {
      // Runs on success and failure; only the derived keys are zeroed, and the caller's base key
      // is left as given.
      if (encryptionKey != null) {
        Arrays.fill(encryptionKey, (byte)0);
      }
      if (integrityKey != null) {
        Arrays.fill(integrityKey, (byte)0);
      }
    }
  }
  
  public final byte[] encrypt(byte[] data, byte[] baseKey, byte[] ivec, int usage) throws KrbCryptoException {
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug krb5Debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[3]);
      krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[26] + usage);
    } 
    
    // Data may be empty; 0 data bytes give an 8-byte plaintext holding only the confounder.
    checkInputs(data, baseKey, ivec, usage);
    
    if (ivec == null) {
      ivec = ZERO_IV;
    }
    
    byte[] encryptionKey = null;
    byte[] integrityKey = null;
    
    try {
      // usage number followed by the key derivation type byte
      byte[] constant = new byte[5];
      
      intToBytesMSBF(usage, constant);
      
      constant[4] = KD_ENCRYPTION;
      encryptionKey = deriveKey(baseKey, constant);
      
      constant[4] = KD_INTEGRITY;
      integrityKey = deriveKey(baseKey, constant);
      
      int padLength = 0;
      // For 13 data bytes the remainder is 5, so 3 pad bytes are added and the plaintext is 8 + 13
      // + 3 = 24 bytes, a whole number of 8-byte blocks.
      int remainder = data.length % BLOCK_SIZE;
      if (remainder != 0) {
        padLength = BLOCK_SIZE - remainder;
      }
      
      // Eight bytes, the same count as confounderSize and the count decrypt strips.
      byte[] confounder = Confounder.generate(8);
      
      // confounder | data | zero padding
      byte[] plainText = new byte[confounder.length + data.length + padLength];
      
      System.arraycopy(confounder, 0, plainText, 0, confounder.length);
      System.arraycopy(data, 0, plainText, confounder.length, data.length);
      
      if (padLength != 0) {
        Arrays.fill(plainText, confounder.length + data.length, plainText.length, (byte)0);
      }
      
      byte[] encrypted = des3encrypt(plainText, ivec, encryptionKey, Cipher.ENCRYPT_MODE);
      
      // The HMAC is taken over the plaintext, not the ciphertext, so decrypt must decrypt before
      // it can verify.
      byte[] checksum = hmacSha1(plainText, integrityKey);
      
      // Output is ciphertext followed by the 20-byte HMAC, the layout decrypt splits apart.
      byte[] result = new byte[encrypted.length + checksum.length];
      
      System.arraycopy(encrypted, 0, result, 0, encrypted.length);
      System.arraycopy(checksum, 0, result, encrypted.length, checksum.length);
      
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug krb5Debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[3]);
        
        krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[25]);
        krb5Debug.out(Krb5Debug.CRYPTO, DES3 + (new HexDumpEncoder()).encodeBuffer(result));
      } 
      
      return result;
    }
    catch (KrbCryptoException krbCryptoException) {
      throw krbCryptoException;
    } catch (Exception exception) {
      throw new KrbCryptoException(exception.toString(), true);
    } finally {
      if (encryptionKey != null) {
        Arrays.fill(encryptionKey, (byte)0);
      }
      if (integrityKey != null) {
        Arrays.fill(integrityKey, (byte)0);
      }
    }
  }
  
  /**
   * A null ivec passes, since callers replace it with ZERO_IV afterwards.
   */
  private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage) {
    if (data == null) {
      I18NException.throwIllegalArgumentException(strings[29]);
    }
    
    if (key == null) {
      I18NException.throwIllegalArgumentException(strings[20]);
    }
    
    if (key.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(strings[24], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
    }
    
    if (ivec != null && ivec.length != BLOCK_SIZE) {
      I18NException.throwIllegalArgumentException(strings[28], new Integer[] { new Integer(BLOCK_SIZE), new Integer(ivec.length) });
    }
  }
  
  /**
   * Transformation and key algorithm names come from the strings table; a new Cipher is created on
   * every call, and any failure, including a wrong key or data length, becomes a
   * KrbCryptoException.
   */
  public static final byte[] des3encrypt(byte[] data, byte[] ivec, byte[] key, int mode) throws KrbCryptoException {
    try {
      Cipher cipher = Cipher.getInstance(strings[4]);
      
      SecretKeySpec secretKeySpec = new SecretKeySpec(key, strings[2]);
      if (ivec == null) {
        ivec = ZERO_IV;
      }
      
      IvParameterSpec ivParameterSpec = new IvParameterSpec(ivec);
      
      cipher.init(mode, secretKeySpec, ivParameterSpec, new SecureRandom());
      
      byte[] result = cipher.doFinal(data);
      
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug krb5Debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[3]);
        
        krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[6]);
      } 
      
      return result;
    } catch (Exception exception) {
      throw new KrbCryptoException(exception.toString(), true);
    } 
  }
  
  static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
    byte[] digest;
    
    try {
      Mac mac = Mac.getInstance(strings[16]);
      
      mac.init(new SecretKeySpec(key, strings[15]));
      
      mac.update(data);
      digest = mac.doFinal();
    } catch (Exception exception) {
      throw new KrbCryptoException(exception.toString(), true);
    } 
    
    // A digest of any length other than 20 bytes is reported with the actual and expected sizes.
    if (digest.length != SHA1_DIGEST_SIZE) {
      throw new KrbCryptoException(strings[14], new Integer[] { new Integer(digest.length), new Integer(SHA1_DIGEST_SIZE) });
    }
    
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug krb5Debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[3]);
      
      krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[17]);
      krb5Debug.out(Krb5Debug.CRYPTO, digest);
    } 
    
    return digest;
  }
  
  /**
   * Writes the value big-endian into the first four bytes and leaves any further bytes alone, so
   * decrypt and encrypt can fill the fifth; 0x01020304 becomes 01 02 03 04.
   */
  static final void intToBytesMSBF(int value, byte[] bytes) {
    bytes[0] = (byte)(value >>> 24);
    bytes[1] = (byte)(value >>> 16);
    bytes[2] = (byte)(value >>> 8);
    bytes[3] = (byte)value;
  }
  
  /**
   * Four-byte form used by the int overload of deriveKey.
   */
  private static final byte[] intToBytesMSBF(int value) {
    byte[] bytes = new byte[4];
    bytes[0] = (byte)(value >>> 24);
    bytes[1] = (byte)(value >>> 16);
    bytes[2] = (byte)(value >>> 8);
    bytes[3] = (byte)value;
    
    return bytes;
  }
  
  /**
   * The password is n-folded to 21 bytes, spread to a 24-byte key by makeKey, and that key is then
   * derived again with the fixed KERBEROS constant.
   */
  public static final byte[] stringToKey(String password) throws KrbCryptoException {
    if (password == null) {
      I18NException.throwIllegalArgumentException(strings[27]);
    }
    
    NFold nFold = new NFold(password);
    byte[] folded = nFold.fold(NFOLD_SIZE);
    return deriveKey(makeKey(folded), KERBEROS);
  }
  
  public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
    if (salt != null) {
      // The salt is appended to the password; a null salt leaves the password alone.
      return stringToKey(password + salt);
    }
    return stringToKey(password);
  }
  
  public static final byte[] deriveKey(byte[] baseKey, String constant) throws KrbCryptoException {
    if (constant == null) {
      I18NException.throwIllegalArgumentException(strings[0]);
    }
    
    byte[] constantBytes;
    
    try {
      // Encoded with the charset named in the strings table; if that fails, the platform default
      // charset is used instead.
      constantBytes = constant.getBytes(strings[1]);
    } catch (Exception exception) {
      constantBytes = constant.getBytes();
    } 
    
    return deriveKey(baseKey, constantBytes);
  }
  
  /**
   * An int constant becomes four bytes, which deriveKey then n-folds up to one block.
   */
  public static final byte[] deriveKey(byte[] baseKey, int constant) throws KrbCryptoException { return deriveKey(baseKey, intToBytesMSBF(constant)); }
  
  public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
    if (baseKey == null) {
      I18NException.throwIllegalArgumentException(strings[20]);
    }
    
    if (constant == null) {
      I18NException.throwIllegalArgumentException(strings[0]);
    }
    
    if (baseKey.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(strings[24], new Integer[] { new Integer(KEY_SIZE), new Integer(baseKey.length) });
    }
    
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug krb5Debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[3]);
      
      krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[23]);
      krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[22]);
      krb5Debug.out(Krb5Debug.CRYPTO, constant);
    } 
    
    byte[] block = null;
    byte[] encrypted = null;
    
    byte[] keyBits = new byte[NFOLD_SIZE];
    
    // A constant of exactly 8 bytes is used as the first block unchanged; any other length,
    // including the four-byte usage form, is n-folded to 8 bytes.
    if (constant.length == BLOCK_SIZE) {
      block = new byte[BLOCK_SIZE];
      System.arraycopy(constant, 0, block, 0, BLOCK_SIZE);
    } else {
      NFold nFold = new NFold(constant);
      block = nFold.fold(BLOCK_SIZE);
    } 
    
    // repeatedly encrypt the block until 21 key bytes are collected
    for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
      encrypted = des3encrypt(block, null, baseKey, Cipher.ENCRYPT_MODE);
      
      if (NFOLD_SIZE - i <= BLOCK_SIZE) {
        System.arraycopy(encrypted, 0, keyBits, i, NFOLD_SIZE - i);
        break;
      } 
      System.arraycopy(encrypted, 0, keyBits, i, BLOCK_SIZE);
      System.arraycopy(encrypted, 0, block, 0, BLOCK_SIZE);
    } 
    // Intermediate blocks are zeroed; keyBits itself is not.
    Arrays.fill(block, (byte)0);
    Arrays.fill(encrypted, (byte)0);
    
    // The 21 collected bytes gain three extra bytes so the result is 24 bytes long, like the base
    // key.
    byte[] derivedKey = makeKey(keyBits);
    
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug krb5Debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[3]);
      
      krb5Debug.out(Krb5Debug.CRYPTO, DES3 + strings[21]);
    } 
    
    return derivedKey;
  }
  
  // Expands 21 random bytes into a 24 byte key: every 7 bytes get an eighth byte
  // built from their low bits, then the parity is fixed.
  private static final byte[] makeKey(byte[] keyBits) {
    if (keyBits == null) {
      I18NException.throwIllegalArgumentException(strings[19]);
    }
    if (keyBits.length != NFOLD_SIZE) {
      I18NException.throwIllegalArgumentException(strings[18], new Integer[] { new Integer(keyBits.length), new Integer(NFOLD_SIZE) });
    }
    
    byte[] key = new byte[KEY_SIZE];
    
    for (int i = 0; i < 3; i++) {
      int offset = i * 7;
      
      System.arraycopy(keyBits, offset, key, i * 8, 7);
      // Bit 0 of each of the seven bytes is moved to bits 1 to 7 of the eighth; low bits
      // 1,0,0,0,0,0,1 give 0x02 | 0x80 = 0x82 before the parity step.
      key[i * 8 + 7] = (byte)((key[i * 8] & 0xFF & 0x1) << 1 | (key[i * 8 + 1] & 0xFF & 0x1) << 2 | (key[i * 8 + 2] & 0xFF & 0x1) << 3 | (key[i * 8 + 3] & 0xFF & 0x1) << 4 | (key[i * 8 + 4] & 0xFF & 0x1) << 5 | (key[i * 8 + 5] & 0xFF & 0x1) << 6 | (key[i * 8 + 6] & 0xFF & 0x1) << 7);
      
      DesParity.fixParity(key, i * 8);
    } 
    
    return key;
  }
  
  private static String DES3 = decodeString(xorChars(""));
  
  // Single character strings get their only character flipped; empty and longer ones pass unchanged.
  private static char[] xorChars(String value) {
    char[] chars = value.toCharArray();
    char[] result;
    do { result = chars;
      if (chars.length != 1)
        return result; 
      chars = result;
    } while (chars.length == 0);
    result[0] = (char)(result[0] ^ 0x5D);
    return result;
  }
  /**
   * Messages, algorithm names and debug prefixes, looked up by fixed index across the class, so
   * entries cannot be reordered without changing every user.
   */
  private static String[] strings = new String[] { decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")),
      decodeString(xorChars("")), decodeString(xorChars("")) };
  
  // XORs every character with a repeating five value key.
  private static String decodeString(char[] chars) {
    boolean check = (chars.length != 1) ? true : false;
    char[] buffer = chars;
    int index = 0;
    
    while (true) {
      if (check) {
        if (chars.length <= index) {
          return (new String(buffer)).intern();
        }
        check = false;
        
        continue;
      } 
      char[] target = buffer;
      int position = index;
      while (true) {
        char key; switch (index % 5) { case 0:
            key = 3;
            break;
          case 1:
            key = 115;
            break;
          case 2:
            key = 114;
            break;
          case 3:
            key = 19;
            break;
          default:
            key = 93;
            break;
        } 
        target[position] = (char)(key ^ target[position]);
        index++;
        if (chars.length == 0)
          break; 
        check = true;
        break;
      } 
    } 
  } }
