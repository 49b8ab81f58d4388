/*
 * Round-trips each listed encryption type and checksum type of KrbEncChecksumPair through its byte
 * encoding. It also checks that unsupported pairs and malformed encodings fail as GSSException
 * BAD_QOP.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.ietf.jgss.GSSException;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class KrbEncChecksumPairTest {
   /**
    * Asserts that the call throws GSSException with major code BAD_QOP.
    */
   private static void assertBadQop(ThrowingRunnable call) {
      assertEquals(GSSException.BAD_QOP, assertThrows(GSSException.class, call).getMajor());
   }

   @Test
   public void validTypesEncodeAndDecodeBack() throws Exception {
      int[] encTypes = { KrbEncChecksumPair.NULL_ENC, KrbEncChecksumPair.AES128_CTS, KrbEncChecksumPair.DES3_CBC };
      for (int i = 0; i < encTypes.length; i++) {
         KrbEncChecksumPair pair = new KrbEncChecksumPair(encTypes[i], KrbEncChecksumPair.DEFAULT_CKSUM_TYPE);
         // Each encryption type is paired with the default checksum type, and each checksum type
         // below with the default encryption type, so only one side varies at a time.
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
   public void invalidTypesAndBytesAreBadQop() {
      // An unsupported combination is rejected at construction, and so is an encryption constant
      // passed as the checksum type.
      assertBadQop(() -> new KrbEncChecksumPair(KrbEncChecksumPair.DES_CBC_CRC, KrbEncChecksumPair.MD4_CKSUM));
      assertBadQop(() -> new KrbEncChecksumPair(KrbEncChecksumPair.DES3_CBC, KrbEncChecksumPair.DES3_CBC));
      // Decoding refuses null, a lone byte, and two-byte values that do not name a supported type.
      assertBadQop(() -> KrbEncChecksumPair.decodeEncType(null));
      assertBadQop(() -> KrbEncChecksumPair.decodeEncType(new byte[] { 4 }));
      assertBadQop(() -> KrbEncChecksumPair.decodeEncType(new byte[] { 4, 1 }));
      assertBadQop(() -> KrbEncChecksumPair.decodeEncType(new byte[] { 9, 0 }));
      assertBadQop(() -> KrbEncChecksumPair.decodeChecksumType(new byte[] { 5, 0 }));
   }
}
