/*
 * Derives a key as the HMAC of the key usage number, in four little-endian bytes, keyed by the
 * base key. checkKeyUsage limits usage to 1 through 24; neither derivation method calls it.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key derivation by HMAC of the key usage number (RFC 4757).
 */
public class HmacKeyDerivation {

   private static final int KEY_USAGE_MIN = 1;
   private static final int KEY_USAGE_MAX = 24;

   public static void checkKeyUsage(int usage) {
      if (usage < KEY_USAGE_MIN || usage > KEY_USAGE_MAX) {
         I18NException.throwIllegalArgumentException("key usage {0} is outside {1}..{2}",
               new Integer[] { new Integer(usage), new Integer(KEY_USAGE_MIN), new Integer(KEY_USAGE_MAX) });
      }
   }

   public static byte[] deriveKey(Mac mac, byte[] key, int usage) throws GeneralSecurityException {
      return computeMac(mac, key, usageBytes(usage));
   }

   public static byte[] computeMac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
      // The Mac is initialized again on every call with a key for its own algorithm, so one Mac
      // object can serve many derivations in turn.
      mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
      return mac.doFinal(data);
   }

   /** The usage number as 4 bytes, little-endian. */
   static byte[] usageBytes(int usage) {
      // Usage 13 gives {0x0D, 0, 0, 0}.
      return new byte[] { (byte) usage, (byte) (usage >>> 8), (byte) (usage >>> 16), (byte) (usage >>> 24) };
   }
}
