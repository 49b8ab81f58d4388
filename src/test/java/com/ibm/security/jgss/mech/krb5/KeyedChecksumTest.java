package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptionKey;

import org.junit.Test;

public class KeyedChecksumTest {

   @Test
   public void missingKeyAndBadUsageAreRefused() throws Exception {
      try {
         new KeyedChecksum(null, new byte[8], 13);
         fail("no key accepted");
      } catch (IllegalArgumentException expected) {
      }
      try {
         new KeyedChecksum(new EncryptionKey(new byte[16], 23), new byte[8], 25);
         fail("key usage 25 accepted");
      } catch (IllegalArgumentException expected) {
      }
   }
}
