/*
 * Pairs raw key bytes with their encryption type number. It keeps the caller's array itself, so
 * destroy zeroes that same array for everyone who holds it.
 */
package com.ibm.security.krb5;

import java.util.Arrays;

public class EncryptionKey {

   private byte[] keyBytes;
   private int keyType;

   public EncryptionKey(byte[] keyBytes, int keyType) {
      this.keyBytes = keyBytes;
      this.keyType = keyType;
   }

   public byte[] getBytes() {
      return keyBytes;
   }

   public int getKeyType() {
      return keyType;
   }

   public void destroy() {
      Arrays.fill(keyBytes, (byte) 0);
   }
}
