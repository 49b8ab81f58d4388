/*
 * Pairs a KDC reply's client name with its decrypted part, as public fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

public class KDCRep {

   public PrincipalName cname;
   public EncKDCRepPart encKDCRepPart;

   public KDCRep(PrincipalName cname, EncKDCRepPart encKDCRepPart) {
      this.cname = cname;
      this.encKDCRepPart = encKDCRepPart;
   }
}
