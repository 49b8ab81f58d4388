/*
 * Exercises the manager's built-in Kerberos support: the mechanism and its name types, name
 * canonicalization and export round trips, and the refusal of bad names. It also covers
 * credentials drawn from a Subject's KerberosKey or KerberosTicket inside doAs, and the
 * useSubjectCredsOnly switch. JUnit builds a new instance per test method, so each case gets a
 * fresh GSSManagerImpl. assertMajor and doAs are shared with GSSContextImplTest; doAs unwraps
 * PrivilegedActionException so that assertMajor sees the GSSException itself.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class GSSManagerImplTest {
   /**
    * Passes the exception's text as the assertion message, so a wrong major code shows what was
    * actually thrown.
    */
   static void assertMajor(int major, ThrowingRunnable call) {
      GSSException e = assertThrows(GSSException.class, call);
      assertEquals(e.toString(), major, e.getMajor());
   }

   private final GSSManagerImpl manager;
   private final Oid krb5;

   public GSSManagerImplTest() throws GSSException {
      manager = new GSSManagerImpl();
      // The Kerberos v5 mechanism OID.
      krb5 = new Oid("1.2.840.113554.1.2.2");
   }

   @Test
   public void kerberosMechanismAndItsNameTypes() throws Exception {
      assertTrue(Arrays.asList(manager.getMechs()).contains(krb5));
      List<Oid> nameTypes = Arrays.asList(manager.getNamesForMech(krb5));
      assertTrue(nameTypes.contains(GSSName.NT_USER_NAME));
      assertTrue(nameTypes.contains(GSSName.NT_HOSTBASED_SERVICE));
      assertTrue(Arrays.asList(manager.getMechsForName(GSSName.NT_USER_NAME)).contains(krb5));
      // No mechanism takes the anonymous name type, which yields an empty array rather than an
      // error; an unknown mechanism, by contrast, is BAD_MECH.
      assertEquals(0, manager.getMechsForName(GSSName.NT_ANONYMOUS).length);
      assertMajor(GSSException.BAD_MECH, () -> manager.getNamesForMech(new Oid("1.2.3.4")));
   }

   @Test
   public void userNameCanonicalizesExportsAndReadsBack() throws Exception {
      // canonicalize turns the plain name into a Kerberos mechanism name, which is what lets
      // export succeed below.
      GSSName name = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME).canonicalize(krb5);
      assertEquals("alice@EXAMPLE.COM", name.toString());
      assertEquals(GSSName.NT_USER_NAME, name.getStringNameType());
      assertTrue(name.isMN());
      // Reading the exported bytes back gives a name equal to the original, while a different
      // principal in the same realm stays unequal.
      GSSName imported = manager.createName(name.export(), GSSName.NT_EXPORT_NAME);
      assertTrue(imported.equals(name));
      assertFalse(imported.equals(manager.createName("bob@EXAMPLE.COM", GSSName.NT_USER_NAME, krb5)));
   }

   @Test
   public void badNamesAreRefused() throws Exception {
      assertMajor(GSSException.BAD_NAME, () -> manager.createName((String) null, GSSName.NT_USER_NAME, krb5));
      // A realm separator with nothing after it is refused, just like a null string.
      assertMajor(GSSException.BAD_NAME, () -> manager.createName("alice@", GSSName.NT_USER_NAME, krb5));
      byte[] exported = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, krb5).export();
      // A truncated export is refused, and so is a short byte array the manager never exported.
      assertMajor(GSSException.BAD_NAME,
            () -> manager.createName(Arrays.copyOf(exported, exported.length - 3), GSSName.NT_EXPORT_NAME));
      assertMajor(GSSException.BAD_NAME, () -> manager.createName(new byte[] { 4, 1, 0 }, GSSName.NT_EXPORT_NAME));
      // A name that was never canonicalized to a mechanism cannot be exported.
      assertMajor(GSSException.NAME_NOT_MN, () -> manager.createName("alice", GSSName.NT_USER_NAME).export());
   }

   /**
    * Runs action as subject and rethrows the action's own exception, so callers can assert on
    * GSSException codes.
    */
   static <T> T doAs(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
      try {
         return Subject.doAs(subject, action);
      } catch (java.security.PrivilegedActionException e) {
         throw e.getException();
      }
   }

   @Test
   public void acceptingCredentialFromTheSubjectsKey() throws Exception {
      Subject subject = new Subject();
      // A private KerberosKey for exactly this service principal is what the accept credential is
      // built from.
      subject.getPrivateCredentials().add(new KerberosKey(new KerberosPrincipal("HTTP/www.example.com@EXAMPLE.COM"),
            new byte[16], 17, 1));
      GSSName service = manager.createName("HTTP/www.example.com@EXAMPLE.COM", GSSName.NT_USER_NAME);
      GSSCredential credential = doAs(subject, () -> manager.createCredential(service,
            GSSCredential.INDEFINITE_LIFETIME, krb5, GSSCredential.ACCEPT_ONLY));
      assertEquals("HTTP/www.example.com@EXAMPLE.COM", credential.getName().toString());
      assertEquals(GSSCredential.ACCEPT_ONLY, credential.getUsage());
      assertEquals(Arrays.asList(krb5), Arrays.asList(credential.getMechs()));
      GSSName other = manager.createName("HTTP/other.example.com@EXAMPLE.COM", GSSName.NT_USER_NAME);
      // The subject has no key for other.example.com, so no credential is found.
      assertMajor(GSSException.NO_CRED, () -> doAs(subject, () -> manager.createCredential(other,
            GSSCredential.INDEFINITE_LIFETIME, krb5, GSSCredential.ACCEPT_ONLY)));
   }

   @Test
   public void initiatingCredentialFromTheSubjectsTicket() throws Exception {
      long now = System.currentTimeMillis();
      Subject subject = new Subject();
      // A ticket valid from now for one hour; the credential's remaining lifetime is measured
      // against its end time.
      subject.getPrivateCredentials().add(new KerberosTicket(new byte[1], new KerberosPrincipal("alice@EXAMPLE.COM"),
            new KerberosPrincipal("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), new byte[16], 17, null, new Date(now),
            new Date(now), new Date(now + 3600 * 1000L), null, null));
      GSSCredential credential = doAs(subject, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
      assertEquals(GSSCredential.INITIATE_ONLY, credential.getUsage());
      int lifetime = credential.getRemainingLifetime();
      // Lifetime is in seconds: 3600 at the ticket's start, with up to ten seconds allowed for
      // time spent before the call.
      assertTrue(String.valueOf(lifetime), lifetime > 3590 && lifetime <= 3600);
      // A one-second sleep shows that the lifetime is worked out at each call and counts down.
      Thread.sleep(1000);
      assertTrue("the lifetime counts down", credential.getRemainingLifetime() < lifetime);
      // The subject holds a ticket but no key, so a credential that must also accept is NO_CRED.
      assertMajor(GSSException.NO_CRED, () -> doAs(subject,
            () -> manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT)));
   }

   @Test
   public void noCredentialOutsideASubject() throws Exception {
      // Called outside Subject.doAs, there is no subject to take credentials from.
      assertMajor(GSSException.NO_CRED, () -> manager.createCredential(GSSCredential.ACCEPT_ONLY));
   }

   @Test
   public void kerberosContextIsUnavailable() throws Exception {
      GSSName peer = manager.createName("HTTP/www.example.com@EXAMPLE.COM", GSSName.NT_USER_NAME);
      // The manager handles Kerberos names and credentials, but creating a Kerberos context is
      // UNAVAILABLE.
      assertMajor(GSSException.UNAVAILABLE,
            () -> manager.createContext(peer, krb5, null, GSSCredential.DEFAULT_LIFETIME));
   }

   @Test
   public void credentialsComeOnlyFromTheSubjectUnlessThePropertySaysNo() {
      // Defaults to true while the property is unset; the finally block clears the property so
      // later tests see the default again.
      assertTrue(GSSManagerImpl.useSubjectCredsOnly());
      System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
      try {
         assertFalse(GSSManagerImpl.useSubjectCredsOnly());
      } finally {
         System.clearProperty("javax.security.auth.useSubjectCredsOnly");
      }
   }
}
