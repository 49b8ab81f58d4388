package com.ibm.security.krb5.internal.crypto;

public class DesParity {

   /**
    * Sets the low bit of each of the 8 key bytes from offset so that the
    * byte has odd parity.
    */
   public static void fixParity(byte[] key, int offset) {
      for (int i = offset; i < offset + 8; i++) {
         int high = key[i] & 0xFE;
         key[i] = (byte) ((Integer.bitCount(high) % 2 == 0) ? high | 1 : high);
      }
   }
}
