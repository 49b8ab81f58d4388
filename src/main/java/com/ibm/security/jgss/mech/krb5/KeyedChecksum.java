/*
 * Computes a keyed checksum over a byte buffer for a Kerberos key and key usage number. The
 * constructor does all the work. It checks the usage number, then derives a per-usage key from the
 * raw key bytes through one of two derivation routines chosen by the key type. It then computes a
 * MAC over the data with that derived key, using the same Mac instance for both steps. The result
 * stays in the object for getChecksum until wipeChecksum zeroes it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ExportKeyDerivation;
import com.ibm.security.krb5.internal.crypto.HmacKeyDerivation;

import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;

class KeyedChecksum {
   byte[] checksum;
   int keyType;
   private static String[] encodedStrings = new String[]{
      decodeStrings("".toCharArray()), decodeStrings("".toCharArray()), decodeStrings("".toCharArray())};

   KeyedChecksum(EncryptionKey key, byte[] data, int keyUsage) throws GSSException {
      // A null key is rejected before getBytes would be called on it.
      if (key == null) {
         I18NException.throwIllegalArgumentException(encodedStrings[1]);
      }

      byte[] keyBytes = key.getBytes();
      HmacKeyDerivation.checkKeyUsage(keyUsage);
      this.keyType = key.getKeyType();

      byte[] derivedKey;
      try {
         Mac mac = Mac.getInstance(encodedStrings[0]);
         // Key type 24 takes the export derivation path with its flag set to true; every other key
         // type uses the HMAC derivation.
         if (this.keyType == 24) {
            derivedKey = ExportKeyDerivation.deriveKey(mac, keyBytes, keyUsage, true);
         } else {
            derivedKey = HmacKeyDerivation.deriveKey(mac, keyBytes, keyUsage);
         }

         this.checksum = HmacKeyDerivation.computeMac(mac, derivedKey, data);
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, encodedStrings[2], new String[]{e.toString()});
      }

   }

   /**
    * Returns the internal array itself, not a copy, so a later wipeChecksum also zeroes what
    * callers hold.
    */
   byte[] getChecksum() {
      return this.checksum;
   }

   int getKeyType() {
      return this.keyType;
   }

   void wipeChecksum() {
      if (this.checksum != null) {
         Arrays.fill(this.checksum, (byte)0);
      }

   }

   // Unmasks an embedded string by XORing every character with a repeating five-value mask.
   private static String decodeStrings(char[] chars) {
      int i = 0;

      while (i < chars.length) {
         int mask;
         switch(i % 5) {
         case 0:
            mask = 23;
            break;
         case 1:
            mask = 91;
            break;
         case 2:
            mask = 72;
            break;
         case 3:
            mask = 31;
            break;
         default:
            mask = 83;
         }

         chars[i] = (char)(chars[i] ^ mask);
         ++i;
      }

      return new String(chars).intern();
   }
}
