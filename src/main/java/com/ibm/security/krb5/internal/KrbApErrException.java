/*
 * Kerberos error that carries an RFC 4120 code, with its message taken from PropertyResource.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

public class KrbApErrException extends KrbException {

   private static final long serialVersionUID = 1L;

   public KrbApErrException(int code) {
      super(code, "Kerberos error " + code, false);
   }

   public KrbApErrException(int code, String message, Object[] args) {
      // The text is formatted here and then passed up, where KrbException looks it up again as a
      // key.
      super(code, PropertyResource.getGeneralInstance().getFormattedString(message, args), false);
   }
}
