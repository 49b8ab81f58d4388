package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.fail;

import org.junit.Test;

public class Des3ETypeTest {
   interface Call {
      void run() throws Exception;
   }

   private static void assertRefused(Call call) throws Exception {
      try {
         call.run();
         fail("accepted");
      } catch (IllegalArgumentException expected) {
      }
   }

   @Test
   public void badInputsAreRefusedBeforeAnyCipher() throws Exception {
      Des3EType des3 = new Des3EType();
      byte[] data = new byte[32];
      assertRefused(() -> des3.encrypt(data, new byte[16], 2));
      assertRefused(() -> des3.encrypt(data, new byte[24], new byte[4], 2));
      assertRefused(() -> des3.decrypt(new byte[19], new byte[24], 2));
      assertRefused(() -> Des3EType.deriveKey(new byte[16], 1));
   }
}
