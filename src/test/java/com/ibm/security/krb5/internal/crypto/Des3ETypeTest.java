/*
 * Checks that Des3EType throws IllegalArgumentException for four malformed calls: encrypting with
 * a 16-byte key, encrypting with a 4-byte extra array beside a 24-byte key, decrypting 19 bytes,
 * and deriving from a 16-byte key.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class Des3ETypeTest {
   @Test
   public void badInputsAreRefusedBeforeAnyCipher() {
      Des3EType des3 = new Des3EType();
      byte[] data = new byte[32];
      assertThrows(IllegalArgumentException.class, () -> des3.encrypt(data, new byte[16], 2));
      assertThrows(IllegalArgumentException.class, () -> des3.encrypt(data, new byte[24], new byte[4], 2));
      assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], new byte[24], 2));
      assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(new byte[16], 1));
   }
}
