/*
 * Serves the Kerberos V5 mechanism to the GSS framework: names become Krb5PrincipalName,
 * credentials become Krb5Credential, and every context request fails with UNAVAILABLE. The static
 * initializer builds the mechanism Oid once. The nested Provider publishes this class's name under
 * the framework's property prefix followed by the OID, which lets the manager map the OID to this
 * factory.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos V5 mechanism (RFC 1964): its names and credentials. It has no
 * security contexts: those need the DES3 encryption type, which cannot run
 * here.
 */
public class Krb5MechFactory implements MechanismFactory {

   /**
    * The dotted OID is used for both the Oid object and the provider property key.
    */
   private static final String MECHANISM_OID = "1.2.840.113554.1.2.2";

   /**
    * Stays null if the Oid constructor rejects the string, and getMechanismOid then returns null.
    */
   private static Oid mechanismOid;

   private static final Provider krb5Provider = new Krb5Provider();

   static {
      try {
         mechanismOid = new Oid(MECHANISM_OID);
      } catch (GSSException e) {
         // The failure is only logged under the provider category; class loading goes on.
         new Debug().out(Debug.OPTS_CAT_PROVIDER, "bad mechanism OID: " + e);
      }
   }

   public Krb5MechFactory() {
   }

   public static Provider getKrb5Provider() {
      return krb5Provider;
   }

   public static Oid getMechanismOid() {
      return mechanismOid;
   }

   public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
      return new Krb5PrincipalName(name, nameType);
   }

   public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
      return new Krb5PrincipalName(name, nameType);
   }

   public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime,
         int usage) throws GSSException {
      // The cast requires a name made by this factory, and any other GSSNameSpi throws
      // ClassCastException. A null name passes through and matches any principal in the Subject.
      return new Krb5Credential((Krb5PrincipalName) name, initLifetime, acceptLifetime, usage);
   }

   public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
         throws GSSException {
      return unavailable();
   }

   public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException {
      return unavailable();
   }

   public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext session)
         throws GSSException {
      return unavailable();
   }

   public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
      return unavailable();
   }

   /**
    * Shared by all four getMechanismContext overloads, so every way of making a context ends in
    * the same UNAVAILABLE error.
    */
   private static GSSContextSpi unavailable() throws GSSException {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            "Kerberos security contexts are not available");
      return null;
   }

   public Oid[] getNameTypes() {
      return Krb5PrincipalName.getNameTypes();
   }

   private static class Krb5Provider extends Provider {
      private static final long serialVersionUID = 1L;

      Krb5Provider() {
         super("Krb5Mechanism", 1.0, "Kerberos V5 GSS-API mechanism");
         // The key is the prefix followed by "1.2.840.113554.1.2.2", and its value is this
         // factory's class name.
         put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + MECHANISM_OID, Krb5MechFactory.class.getName());
      }
   }
}
