/*
 * Checks that KeyedChecksum's constructor throws IllegalArgumentException for a null key, and for
 * a key of type 23 combined with usage 25.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import org.junit.Test;

public class KeyedChecksumTest {

   @Test
   public void missingKeyAndBadUsageAreRefused() {
      assertThrows(IllegalArgumentException.class, () -> new KeyedChecksum(null, new byte[8], 13));
      assertThrows(IllegalArgumentException.class,
            () -> new KeyedChecksum(new EncryptionKey(new byte[16], 23), new byte[8], 25));
   }
}
