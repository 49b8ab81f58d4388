package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.ietf.jgss.GSSException;
import org.junit.Test;

public class KrbEncChecksumPairTest {
   interface Call {
      void run() throws Exception;
   }

   private static void assertBadQop(Call call) throws Exception {
      try {
         call.run();
         fail("accepted");
      } catch (GSSException e) {
         assertEquals(GSSException.BAD_QOP, e.getMajor());
      }
   }

   @Test
   public void validTypesEncodeAndDecodeBack() throws Exception {
      int[] encTypes = { KrbEncChecksumPair.NULL_ENC, KrbEncChecksumPair.AES128_CTS, KrbEncChecksumPair.DES3_CBC };
      for (int i = 0; i < encTypes.length; i++) {
         KrbEncChecksumPair pair = new KrbEncChecksumPair(encTypes[i], KrbEncChecksumPair.DEFAULT_CKSUM_TYPE);
         assertEquals(encTypes[i], KrbEncChecksumPair.decodeEncType(pair.encodeEncType()));
      }
      int[] cksumTypes = { KrbEncChecksumPair.CRC32_CKSUM, KrbEncChecksumPair.DES3_CKSUM,
            KrbEncChecksumPair.MD4_CKSUM, KrbEncChecksumPair.NULL_CKSUM };
      for (int i = 0; i < cksumTypes.length; i++) {
         KrbEncChecksumPair pair = new KrbEncChecksumPair(KrbEncChecksumPair.DEFAULT_ENC_TYPE, cksumTypes[i]);
         assertEquals(cksumTypes[i], KrbEncChecksumPair.decodeChecksumType(pair.encodeChecksumType()));
      }
   }

   @Test
   public void invalidTypesAndBytesAreBadQop() throws Exception {
      assertBadQop(() -> new KrbEncChecksumPair(KrbEncChecksumPair.DES_CBC_CRC, KrbEncChecksumPair.MD4_CKSUM));
      assertBadQop(() -> new KrbEncChecksumPair(KrbEncChecksumPair.DES3_CBC, KrbEncChecksumPair.DES3_CBC));
      assertBadQop(() -> KrbEncChecksumPair.decodeEncType(null));
      assertBadQop(() -> KrbEncChecksumPair.decodeEncType(new byte[] { 4 }));
      assertBadQop(() -> KrbEncChecksumPair.decodeEncType(new byte[] { 4, 1 }));
      assertBadQop(() -> KrbEncChecksumPair.decodeEncType(new byte[] { 9, 0 }));
      assertBadQop(() -> KrbEncChecksumPair.decodeChecksumType(new byte[] { 5, 0 }));
   }
}
