/*
 * Finds, in the Subject bound to the caller's access-control context, the Kerberos items a GSS
 * credential needs: a ticket-granting ticket unless usage is ACCEPT_ONLY, and a key unless usage
 * is INITIATE_ONLY, each matched to the asked principal when one is given. The constructor does
 * all the lookup and reports NO_CRED through I18NException when a needed item is missing. The
 * getters then read the stored ticket, key, end time and accept lifetime. The name comes from the
 * ticket's client when a ticket was sought, else from the key's principal.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessController;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A Kerberos credential from the current Subject: a ticket-granting ticket
 * to initiate, a key to accept.
 */
class Krb5Credential implements GSSCredentialSpi {

   private Krb5PrincipalName name;
   private KerberosTicket ticket;
   private KerberosKey key;
   private long initEnd; // when the initiating lifetime ends, in milliseconds
   /**
    * Seconds the key may accept for, as limit leaves it; it is read only while key is set.
    */
   private int acceptLifetime;

   Krb5Credential(Krb5PrincipalName asked, int initLifetime, int acceptLifetime, int usage)
         throws GSSException {
      // Null when the caller is not running inside a Subject, for example outside Subject.doAs.
      Subject subject = Subject.getSubject(AccessController.getContext());
      if (subject == null)
         I18NException.throwGSSException(GSSException.NO_CRED, 0, "no Subject holds Kerberos credentials");
      PrincipalName principal = null;
      if (usage != GSSCredential.ACCEPT_ONLY) {
         // The loop condition ends the search at the first ticket that matches.
         for (Iterator<KerberosTicket> it = subject.getPrivateCredentials(KerberosTicket.class)
               .iterator(); ticket == null && it.hasNext();) {
            KerberosTicket candidate = it.next();
            KerberosPrincipal server = candidate.getServer();
            String tgs = "krbtgt/" + server.getRealm() + "@" + server.getRealm();
            if (server.getName().equals(tgs) && isAsked(asked, candidate.getClient()))
               ticket = candidate;
         }
         if (ticket == null)
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "no ticket-granting ticket in the Subject");
         principal = toPrincipalName(ticket.getClient());
         initEnd = ticket.getEndTime().getTime();
         // A requested lifetime can only shorten the ticket's end. For example, asking 3600
         // seconds for a ticket that ends in two hours gives now plus 3,600,000 ms; the 1000L
         // keeps the product from overflowing an int.
         if (initLifetime != GSSCredential.DEFAULT_LIFETIME)
            initEnd = Math.min(initEnd, System.currentTimeMillis() + initLifetime * 1000L);
      }
      if (usage != GSSCredential.INITIATE_ONLY) {
         for (Iterator<KerberosKey> it = subject.getPrivateCredentials(KerberosKey.class)
               .iterator(); key == null && it.hasNext();) {
            KerberosKey candidate = it.next();
            if (isAsked(asked, candidate.getPrincipal()))
               key = candidate;
         }
         if (key == null)
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "no Kerberos key in the Subject");
         // When a ticket was found, its client names the credential and the key's principal is
         // ignored.
         if (principal == null)
            principal = toPrincipalName(key.getPrincipal());
         // DEFAULT_LIFETIME becomes INDEFINITE_LIFETIME; any other request is kept as asked,
         // capped at that value.
         this.acceptLifetime = limit(acceptLifetime, GSSCredential.INDEFINITE_LIFETIME);
      }
      name = new Krb5PrincipalName(principal);
   }

   private static boolean isAsked(Krb5PrincipalName asked, KerberosPrincipal principal)
         throws GSSException {
      // A null request accepts any principal; otherwise both the components and the realm must be
      // equal.
      return asked == null || asked.getPrincipal().equals(toPrincipalName(principal));
   }

   private static PrincipalName toPrincipalName(KerberosPrincipal principal) throws GSSException {
      try {
         return new PrincipalName(principal.getName());
      } catch (KrbException e) {
         // The KrbException's return code becomes the GSS minor status, under BAD_NAME.
         I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), "{0}",
               new String[] { e.toString() });
      }
      return null;
   }

   // no more than asked; the default lifetime asks for all there is
   private static int limit(int asked, int available) {
      return asked == GSSCredential.DEFAULT_LIFETIME ? available : Math.min(asked, available);
   }

   public GSSNameSpi getName() {
      return name;
   }

   public int getInitLifetime() {
      // Integer division drops the partial second, so 1999 ms left reads as 1.
      long secondsLeft = (initEnd - System.currentTimeMillis()) / 1000;
      // A ticket already past its end gives 0 and not a negative number; a very distant end is
      // held to Integer.MAX_VALUE.
      return ticket == null ? 0 : (int) Math.max(0, Math.min(secondsLeft, Integer.MAX_VALUE));
   }

   public int getAcceptLifetime() {
      return key == null ? 0 : acceptLifetime;
   }

   public boolean isInitiatorCredential() {
      return ticket != null;
   }

   public boolean isAcceptorCredential() {
      return key != null;
   }

   public Oid getMechanism() {
      return Krb5MechFactory.getMechanismOid();
   }

   /**
    * The name, initEnd and acceptLifetime are kept, but with both items null the getters report 0
    * and false.
    */
   public void dispose() {
      ticket = null;
      key = null;
   }
}
