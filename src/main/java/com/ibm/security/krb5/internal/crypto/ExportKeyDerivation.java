package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;

/**
 * The exportable key derivation of RFC 4757: the MAC of "fortybits", its zero
 * byte and the usage; for export, bytes 7 to 15 of the result are 0xAB.
 */
public class ExportKeyDerivation {

   private static final byte[] FORTY_BITS = "fortybits\0".getBytes(StandardCharsets.US_ASCII);

   public static byte[] deriveKey(Mac mac, byte[] key, int usage, boolean export)
         throws GeneralSecurityException {
      byte[] salt = new byte[FORTY_BITS.length + 4];
      System.arraycopy(FORTY_BITS, 0, salt, 0, FORTY_BITS.length);
      System.arraycopy(HmacKeyDerivation.usageBytes(usage), 0, salt, FORTY_BITS.length, 4);
      byte[] derived = HmacKeyDerivation.computeMac(mac, key, salt);
      if (export)
         Arrays.fill(derived, 7, 16, (byte) 0xAB);
      return derived;
   }
}
