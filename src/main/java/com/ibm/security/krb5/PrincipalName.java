/*
 * Parses text such as "a/b@REALM" into its slash-separated components and an optional realm. It
 * rejects an empty name, an empty realm and any empty component. Two names match on components
 * alone, and they are equal only when their realms also agree. The name type does not count toward
 * equality.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;

import java.util.Arrays;

/**
 * A Kerberos principal name, comp1/comp2@REALM.
 */
public class PrincipalName {

   public static final int KRB_NT_PRINCIPAL = 1;

   private String[] components;
   private String realm;
   private int nameType;

   public PrincipalName(String name) throws KrbException {
      this(name, KRB_NT_PRINCIPAL);
   }

   public PrincipalName(String name, int type) throws KrbException {
      if (name == null || name.length() == 0) {
         throw new KrbException(Krb5.KRB_ERR_GENERIC, "empty principal name", false);
      }
      String principal = name;
      // The realm starts after the last '@', so "a@b@C" has principal "a@b" and realm "C".
      int atIndex = name.lastIndexOf('@');
      if (atIndex != -1) {
         principal = name.substring(0, atIndex);
         realm = name.substring(atIndex + 1);
         if (realm.length() == 0) {
            throw new KrbException(Krb5.KRB_ERR_GENERIC, "empty realm in " + name, false);
         }
      }
      // The limit of -1 keeps trailing empty strings, so "host/" splits to ["host", ""] and is
      // rejected below.
      components = principal.split("/", -1);
      for (int i = 0; i < components.length; i++) {
         if (components[i].length() == 0) {
            throw new KrbException(Krb5.KRB_ERR_GENERIC, "empty component in " + name, false);
         }
      }
      nameType = type;
   }

   public int getNameType() {
      return nameType;
   }

   public String getRealmString() {
      return realm;
   }

   /**
    * Realm is ignored here, so "a/b@X" matches "a/b@Y".
    */
   public boolean match(PrincipalName other) {
      return other != null && Arrays.equals(components, other.components);
   }

   public boolean equals(Object other) {
      if (!(other instanceof PrincipalName))
         return false;
      PrincipalName otherName = (PrincipalName) other;
      return match(otherName)
            && (realm == null ? otherName.realm == null : realm.equals(otherName.realm));
   }

   /**
    * Names that are equal have the same components and realm, so they build the same string; the
    * hash agrees with equals.
    */
   public int hashCode() {
      return toString().hashCode();
   }

   public String toString() {
      String name = String.join("/", components);
      return realm == null ? name : name + "@" + realm;
   }
}
