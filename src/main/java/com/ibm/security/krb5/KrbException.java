/*
 * Kerberos error whose message is looked up through PropertyResource, using the message argument
 * as the key.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

/**
 * A Kerberos error, with its RFC 4120 error code where one is known.
 */
public class KrbException extends Exception {

   private static final long serialVersionUID = 1L;

   private int returnCode;

   public KrbException(int returnCode, String message, boolean flag) {
      super(PropertyResource.getGeneralInstance().getString(message));
      this.returnCode = returnCode;
   }

   /**
    * The arguments fill the formatted resource text, and returnCode stays 0.
    */
   public KrbException(String className, String message, Object[] args) {
      super(PropertyResource.getGeneralInstance().getFormattedString(message, args));
   }

   /**
    * Neither this constructor nor the one above sets returnCode, so callers read 0 from them.
    */
   public KrbException(String className, String message, boolean flag) {
      super(PropertyResource.getGeneralInstance().getString(message));
   }

   public int returnCode() {
      return returnCode;
   }
}
