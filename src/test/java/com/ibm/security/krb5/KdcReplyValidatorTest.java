/*
 * Checks KdcReplyValidator.validateReply, which compares a KDC reply with the request it answers.
 * request and reply build a matching pair for alice and the EXAMPLE.COM ticket-granting service
 * from one shared NOW, so the unchanged pair passes. Each case then alters a single field of the
 * reply and expects a KrbApErrException with a given return code.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.BitSet;

import org.junit.Test;

public class KdcReplyValidatorTest {
   /**
    * Fixed once for the class, so request and reply times agree exactly.
    */
   private static final long NOW = System.currentTimeMillis();
   private static final long HOUR = 3600 * 1000L;

   private static KDCReq request(KDCOptions options, KerberosTime renewTill) throws KrbException {
      // Asks for an end time one hour after NOW, and carries renewTill only when one is given.
      return new KDCReq(new KDCReqBody(new PrincipalName("alice@EXAMPLE.COM"),
            new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), "EXAMPLE.COM", null, options, null,
            new KerberosTime(NOW + HOUR), renewTill));
   }

   private static KDCRep reply() throws KrbException {
      // Starts at NOW, ends one hour later, and has no flags and no renew time, so it matches an
      // unflagged request.
      return new KDCRep(new PrincipalName("alice@EXAMPLE.COM"),
            new EncKDCRepPart(new EncryptionKey(new byte[16], 17),
                  new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), "EXAMPLE.COM", null,
                  new BitSet(), new KerberosTime(NOW), new KerberosTime(NOW + HOUR), null));
   }

   private static void assertRefused(int code, KDCReq req, KDCRep rep) {
      assertEquals(code, assertThrows(KrbApErrException.class,
            () -> KdcReplyValidator.validateReply(req, rep)).returnCode());
   }

   @Test
   public void matchingReplyPasses() throws Exception {
      KdcReplyValidator.validateReply(request(new KDCOptions(), null), reply());
   }

   @Test
   public void changedReplyIsRefusedWithItsCode() throws Exception {
      KDCReq req = request(new KDCOptions(), null);

      KDCRep rep = reply();
      // A different service name is refused with 41.
      rep.encKDCRepPart.sname = new PrincipalName("krbtgt/OTHER.COM@EXAMPLE.COM");
      assertRefused(41, req, rep);

      rep = reply();
      // A start time an hour before NOW is refused with a code of its own, 37, rather than 41.
      rep.encKDCRepPart.starttime = new KerberosTime(NOW - HOUR);
      assertRefused(37, req, rep);

      rep = reply();
      // An end time past the hour the request asked for is refused.
      rep.encKDCRepPart.endtime = new KerberosTime(NOW + 2 * HOUR);
      assertRefused(41, req, rep);

      // Sets each of flags 1 through 5 in turn, though the request asked for none, and expects
      // every one to be refused.
      for (int flag = 1; flag <= 5; flag++) {
         rep = reply();
         rep.encKDCRepPart.flags.set(flag);
         assertRefused(41, req, rep);
      }
   }

   @Test
   public void renewableReplyMayNotRenewPastTheRequest() throws Exception {
      KDCOptions options = new KDCOptions();
      options.set(KDCOptions.RENEWABLE);
      KDCReq req = request(options, new KerberosTime(NOW + 2 * HOUR));
      KDCRep rep = reply();
      // The request asked for RENEWABLE, so the reply may carry that flag and a renew time up to
      // the requested NOW plus two hours; a renew time one hour later is refused.
      rep.encKDCRepPart.flags.set(KDCOptions.RENEWABLE);
      rep.encKDCRepPart.renewTill = new KerberosTime(NOW + 2 * HOUR);
      KdcReplyValidator.validateReply(req, rep);
      rep.encKDCRepPart.renewTill = new KerberosTime(NOW + 3 * HOUR);
      assertRefused(41, req, rep);
   }
}
