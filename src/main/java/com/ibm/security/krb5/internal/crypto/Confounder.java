/*
 * Returns size random bytes from one shared SecureRandom; size 0 gives an empty array.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

public class Confounder {

   private static final SecureRandom random = new SecureRandom();

   public static byte[] generate(int size) {
      byte[] bytes = new byte[size];
      random.nextBytes(bytes);
      return bytes;
   }
}
